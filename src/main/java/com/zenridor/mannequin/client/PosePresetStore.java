/*
 * Reads and writes pose presets as JSON with Gson. The library is one JSON array in the config
 * folder, read by load and rewritten whole by save. Single presets go to and from files, and can
 * be fetched over HTTP. Every read path ends in fromJson, which drops entries lacking a name or
 * pose and fills defaults for missing scale, translation and equipment. Every write path goes
 * through toJson, which adds a metadata object only when one is passed.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.Mannequin;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Saved pose presets: the library in the config folder, and single presets as .mannequin JSON
 * files, which also carry optional metadata when shared.
 */
@Environment(EnvType.CLIENT)
public final class PosePresetStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE_PATH = FabricLoader.getInstance().getConfigDir().resolve("mannequin_pose_presets.json");
    private static final String EXTENSION = ".mannequin";

    @Environment(EnvType.CLIENT)
    public record PosePreset(String name, int modelType, float scale, float[] pose, float[] translation, String skinReference,
                             boolean npcSneaking, boolean npcHurtOverlay, boolean npcBreathing, boolean noShadow,
                             Map<String, String> equipment, int skinModelOverride) {
        /**
         * Leaves skinModelOverride at 0 for callers that do not set it.
         */
        public PosePreset(String name, int modelType, float scale, float[] pose, float[] translation, String skinReference,
                          boolean npcSneaking, boolean npcHurtOverlay, boolean npcBreathing, boolean noShadow, Map<String, String> equipment) {
            this(name, modelType, scale, pose, translation, skinReference, npcSneaking, npcHurtOverlay, npcBreathing, noShadow, equipment, 0);
        }
    }

    /**
     * Written only by exportPresetJson when given; PosePreset has no matching component, so
     * fromJson never reads it back.
     */
    @Environment(EnvType.CLIENT)
    public record PosePresetMetadata(String createdAt, String updatedAt, String playerName, Boolean onlineMode) {
    }

    private PosePresetStore() {
    }

    /**
     * A missing file gives an empty list. A parse error is logged, and the presets read before the
     * failing element are still returned. Entries that fromJson rejects are skipped without a log.
     */
    public static List<PosePreset> load() {
        List<PosePreset> presets = new ArrayList<>();
        if (!Files.exists(FILE_PATH)) {
            return presets;
        }
        try {
            for (JsonElement element : JsonParser.parseString(Files.readString(FILE_PATH)).getAsJsonArray()) {
                PosePreset preset = fromJson(element.getAsJsonObject());
                if (preset != null) {
                    presets.add(preset);
                }
            }
        } catch (Exception e) {
            Mannequin.LOGGER.warn("Failed to read pose presets {}", FILE_PATH, e);
        }
        return presets;
    }

    /**
     * Replaces the whole file each time and creates the config folder if needed. An I/O failure is
     * only logged, so the caller is not told.
     */
    public static void save(List<PosePreset> presets) {
        List<JsonObject> out = new ArrayList<>();
        for (PosePreset preset : presets) {
            out.add(toJson(preset, null));
        }
        try {
            Files.createDirectories(FILE_PATH.getParent());
            Files.writeString(FILE_PATH, GSON.toJson(out));
        } catch (IOException e) {
            Mannequin.LOGGER.warn("Failed to save pose presets {}", FILE_PATH, e);
        }
    }

    public static String normalizeName(String raw) {
        return raw == null ? "" : raw.trim();
    }

    /**
     * The check is case-insensitive, so "Pose.MANNEQUIN" is kept as it is, while "pose" becomes
     * "pose.mannequin".
     */
    public static Path ensureMannequinExtension(Path path) {
        String fileName = path.getFileName().toString();
        return fileName.toLowerCase(Locale.ROOT).endsWith(EXTENSION) ? path : path.resolveSibling(fileName + EXTENSION);
    }

    /**
     * A bare file name has no parent, so no folder is created. Metadata is never written here.
     */
    public static void exportPreset(PosePreset preset, Path out) throws IOException {
        if (out.getParent() != null) {
            Files.createDirectories(out.getParent());
        }
        Files.writeString(out, exportPresetJson(preset, null));
    }

    public static String exportPresetJson(PosePreset preset, PosePresetMetadata metadata) {
        return GSON.toJson(toJson(preset, metadata));
    }

    /**
     * Null when the file holds no preset.
     */
    public static PosePreset importPreset(Path in) throws IOException {
        return parsePreset(Files.readString(in));
    }

    /**
     * Reads a preset from a link: either the preset itself or a share record whose "preset" field
     * holds the preset as a JSON string.
     */
    public static PosePreset importPresetUrl(String url) throws IOException, InterruptedException {
        // The timeout covers the whole request. The default client does not follow redirects, so a
        // 301 reaches the status check and fails it.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url.trim())).timeout(Duration.ofSeconds(15)).GET().build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // Integer division keeps only the status class: 204 gives 2 and passes, while 404 gives 4
        // and throws "HTTP 404".
        if (response.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + response.statusCode());
        }
        JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
        // A malformed inner string yields null through parsePreset. A response body that is not a
        // JSON object throws instead.
        if (root.has("preset") && root.get("preset").isJsonPrimitive()) {
            return parsePreset(root.get("preset").getAsString());
        }
        return fromJson(root);
    }

    /**
     * A null array or an index out of range reads as 0, e.g. index 2 of an empty translation gives
     * 0.
     */
    public static float valueAt(float[] values, int index) {
        return values != null && index >= 0 && index < values.length ? values[index] : 0.0F;
    }

    /**
     * Any runtime failure, such as bad syntax or a root that is not an object, becomes null
     * instead of an exception.
     */
    private static PosePreset parsePreset(String json) {
        try {
            return fromJson(JsonParser.parseString(json).getAsJsonObject());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject toJson(PosePreset preset, PosePresetMetadata metadata) {
        JsonObject obj = GSON.toJsonTree(preset).getAsJsonObject();
        if (metadata != null) {
            obj.add("metadata", GSON.toJsonTree(metadata));
        }
        return obj;
    }

    private static PosePreset fromJson(JsonObject obj) {
        PosePreset raw = GSON.fromJson(obj, PosePreset.class);
        if (raw == null || raw.name() == null || raw.pose() == null) {
            return null;
        }
        // Gson leaves a missing primitive at 0, so the key's presence decides, and an absent scale
        // defaults to 1.
        float scale = obj.has("scale") ? raw.scale() : 1.0F;
        float[] translation = raw.translation() == null ? new float[0] : raw.translation();
        // The copy is a mutable, insertion-ordered map even when the JSON omits equipment.
        Map<String, String> equipment = raw.equipment() == null ? new LinkedHashMap<>() : new LinkedHashMap<>(raw.equipment());
        return new PosePreset(normalizeName(raw.name()), raw.modelType(), scale, raw.pose(), translation, raw.skinReference(),
            raw.npcSneaking(), raw.npcHurtOverlay(), raw.npcBreathing(), raw.noShadow(), equipment, raw.skinModelOverride());
    }
}
