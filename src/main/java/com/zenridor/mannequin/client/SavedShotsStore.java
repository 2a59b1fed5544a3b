/*
 * Persists a list of saved camera shots as pretty-printed JSON in the Fabric config directory and
 * keeps one optional PNG preview per shot in a sibling folder. load reads and cleans entries field
 * by field, while save writes the list as given. Each shot carries a scope key built from the
 * current singleplayer level or multiplayer server, and scopeMatches compares keys after
 * re-sanitizing both sides. Preview files are addressed only through sanitizePreviewId, so every
 * preview method resolves a file named "<id>.png" directly inside the preview directory, or does
 * nothing when the id cleans to empty.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.render.compat.RenderDebug;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_642;

@Environment(EnvType.CLIENT)
public final class SavedShotsStore {

    /**
     * One stored shot: position, yaw, pitch, tilt and a field of view in degrees, plus the id of
     * its preview PNG and the scope key of the world it belongs to.
     */
    @Environment(EnvType.CLIENT)
    public record SavedShot(String name, double x, double y, double z, float yaw, float pitch, int fov, String previewId, float tilt, String scopeKey) {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Gson needs this captured generic type to deserialize into SavedShot records rather than
     * untyped maps.
     */
    private static final Type LIST_TYPE = new TypeToken<List<SavedShot>>() {}.getType();

    private static final Path FILE_PATH = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("mannequin_saved_shots.json");

    private static final Path PREVIEW_DIR_PATH = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("mannequin_shot_previews");

    private SavedShotsStore() {}

    /**
     * A missing file, null JSON content, malformed JSON or an IOException each yield an empty
     * mutable list. Null entries and entries with blank names are dropped.
     */
    public static List<SavedShot> load() {
        if (!Files.exists(FILE_PATH)) {
            return new ArrayList<>();
        }

        try {
            String json = Files.readString(FILE_PATH);
            // Gson returns null for empty or literal null JSON content, which the next check turns
            // into an empty list.
            List<SavedShot> raw = GSON.fromJson(json, LIST_TYPE);
            if (raw == null) {
                return new ArrayList<>();
            }

            List<SavedShot> cleaned = new ArrayList<>();
            for (SavedShot shot : raw) {
                if (shot == null) {
                    continue;
                }

                String name = normalizeName(shot.name());
                if (name.isEmpty()) {
                    continue;
                }

                // Each field is rebuilt through its sanitizer, so values written by hand into the
                // file (NaN coordinates, fov 500, ids with slashes) come back in range.
                cleaned.add(new SavedShot(
                        name,
                        sanitizeDouble(shot.x()),
                        sanitizeDouble(shot.y()),
                        sanitizeDouble(shot.z()),
                        sanitizeYaw(shot.yaw()),
                        sanitizePitch(shot.pitch()),
                        sanitizeFov(shot.fov()),
                            sanitizePreviewId(shot.previewId()),
                            sanitizeFloat(shot.tilt()),
                            sanitizeScopeKey(shot.scopeKey())
                ));
            }

            return cleaned;
        } catch (IOException | JsonParseException ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * Writes the list exactly as passed, without the cleanup load applies; an IOException is only
     * logged, so the caller cannot tell the save failed.
     */
    public static void save(List<SavedShot> shots) {
        try {
            Files.createDirectories(FILE_PATH.getParent());
            Files.writeString(FILE_PATH, GSON.toJson(shots, LIST_TYPE));
        } catch (IOException e) {
            Mannequin.LOGGER.warn("Failed to save shots list", e);
        }
    }

    public static String normalizeName(String raw) {
        return raw == null ? "" : raw.trim();
    }

    /**
     * Clamps to 1..180, e.g. 0 becomes 1 and 200 becomes 180.
     */
    public static int sanitizeFov(int value) {
        return Math.max(1, Math.min(180, value));
    }

    /**
     * Keeps only ASCII letters, digits, '-' and '_' and drops everything else, so "ab/../c.png"
     * becomes "abc.png" minus the dots, i.e. "abcpng"; the result never contains a path separator
     * or dot.
     */
    public static String sanitizePreviewId(String raw) {
        if (raw == null) {
            return "";
        }

        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return "";
        }

        StringBuilder cleaned = new StringBuilder(trimmed.length());
        for (int i = 0; i < trimmed.length(); i++) {
            char ch = trimmed.charAt(i);
            if ((ch >= 'a' && ch <= 'z')
                    || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9')
                    || ch == '-'
                    || ch == '_') {
                cleaned.append(ch);
            }
        }
        return cleaned.toString();
    }

    /**
     * Lowercases, keeps a-z and 0-9, keeps ':' and maps every other character to '_', collapsing
     * runs of separators into the first one and never emitting a leading separator. Example: "
     * My.World--2: " trims to "My.World--2:", builds "my_world_2:", and the trailing ':' is
     * stripped to give "my_world_2".
     */
    public static String sanitizeScopeKey(String raw) {
        if (raw == null) {
            return "";
        }

        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return "";
        }

        StringBuilder cleaned = new StringBuilder(trimmed.length());
        boolean previousWasSeparator = false;
        for (int i = 0; i < trimmed.length(); i++) {
            char lower = Character.toLowerCase(trimmed.charAt(i));
            if ((lower >= 'a' && lower <= 'z') || (lower >= '0' && lower <= '9')) {
                cleaned.append(lower);
                previousWasSeparator = false;
                continue;
            }

            if (lower == ':') {
                // A ':' right after another separator is dropped, so "a_:b" yields "a_b" rather
                // than keeping the colon.
                if (!previousWasSeparator && cleaned.length() > 0) {
                    cleaned.append(':');
                    previousWasSeparator = true;
                }
                continue;
            }

            if (lower == '-' || lower == '_' || lower == '.') {
                if (!previousWasSeparator && cleaned.length() > 0) {
                    cleaned.append('_');
                    previousWasSeparator = true;
                }
                continue;
            }

            if (!previousWasSeparator && cleaned.length() > 0) {
                cleaned.append('_');
                previousWasSeparator = true;
            }
        }

        // Trailing ':' and '_' are cut so keys differing only by trailing punctuation compare
        // equal.
        int end = cleaned.length();
        while (end > 0) {
            char ch = cleaned.charAt(end - 1);
            if (ch == ':' || ch == '_') {
                end--;
            } else {
                break;
            }
        }

        return end <= 0 ? "" : cleaned.substring(0, end);
    }

    /**
     * Returns "" when there is no client or field_1687 is null, so shots saved then get a blank
     * scope key.
     */
    public static String getCurrentScopeKey(class_310 client) {
        if (client == null || client.field_1687 == null) {
            return "";
        }

        // When method_1542 is true the key is "singleplayer:<level name>", using "" for the name
        // if the server or its method_27728 value is null, which leaves just "singleplayer".
        if (client.method_1542()) {
            class_1132 server = client.method_1576();
            String levelName = server == null || server.method_27728() == null ? "" : server.method_27728().method_150();
            return buildScopeKey("singleplayer", levelName);
        }

        class_642 serverInfo = client.method_1558();
        if (serverInfo == null) {
            return "";
        }

        // Falls back to field_3752 when field_3761 is blank; the key becomes "realm:..." or
        // "server:...", e.g. "server" with "My Server" gives "server:my_server".
        String identifier = normalizeName(serverInfo.field_3761);
        if (identifier.isEmpty()) {
            identifier = normalizeName(serverInfo.field_3752);
        }
        return buildScopeKey(serverInfo.method_52811() ? "realm" : "server", identifier);
    }

    /**
     * Both keys are sanitized again, so stored keys that predate sanitization still compare; an
     * empty current key matches nothing, and a shot with a blank key never matches a non-empty
     * one.
     */
    public static boolean scopeMatches(SavedShot shot, String currentScopeKey) {
        if (shot == null) {
            return false;
        }

        String normalizedScope = sanitizeScopeKey(currentScopeKey);
        return !normalizedScope.isEmpty() && normalizedScope.equals(sanitizeScopeKey(shot.scopeKey()));
    }

    public static Path getPreviewDirectoryPath() {
        return PREVIEW_DIR_PATH;
    }

    public static boolean hasPreviewId(String previewId) {
        return !sanitizePreviewId(previewId).isEmpty();
    }

    /**
     * Produces "shot_" followed by 32 hex digits, which passes sanitizePreviewId unchanged.
     */
    public static String createPreviewId() {
        return "shot_" + UUID.randomUUID().toString().replace("-", "");
    }

    public static Path getPreviewPath(String previewId) {
        String sanitized = sanitizePreviewId(previewId);
        return sanitized.isEmpty() ? null : PREVIEW_DIR_PATH.resolve(sanitized + ".png");
    }

    public static boolean previewExists(String previewId) {
        Path previewPath = getPreviewPath(previewId);
        return previewPath != null && Files.exists(previewPath);
    }

    /**
     * Returns false for an id that cleans to empty or a null image; true only after method_4314
     * completes without an IOException.
     */
    public static boolean savePreview(String previewId, class_1011 img) {
        Path previewPath = getPreviewPath(previewId);
        if (previewPath == null || img == null) {
            return false;
        }

        try {
            ensurePreviewDirectory();
            img.method_4314(previewPath);
            RenderDebug.log("shot-preview-save", "previewId={} path={} image={}x{}",
                    previewId,
                    previewPath,
                    img.method_4307(),
                    img.method_4323());
            return true;
        } catch (IOException ignored) {
            RenderDebug.warn("shot-preview-save-fail", "previewId={} path={}", previewId, previewPath);
            return false;
        }
    }

    /**
     * Fails when the source file is missing; an existing target file is overwritten.
     */
    public static boolean copyPreview(String sourcePreviewId, String targetPreviewId) {
        Path sourcePath = getPreviewPath(sourcePreviewId);
        Path targetPath = getPreviewPath(targetPreviewId);
        if (sourcePath == null || targetPath == null || !Files.exists(sourcePath)) {
            return false;
        }

        try {
            ensurePreviewDirectory();
            Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * A missing file is not an error; other IOExceptions are logged and swallowed.
     */
    public static void deletePreview(String previewId) {
        Path previewPath = getPreviewPath(previewId);
        if (previewPath == null) {
            return;
        }

        try {
            Files.deleteIfExists(previewPath);
        } catch (IOException e) {
            Mannequin.LOGGER.warn("Failed to delete preview file", e);
        }
    }

    private static double sanitizeDouble(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    private static float sanitizeFloat(float value) {
        return Float.isFinite(value) ? value : 0.0f;
    }

    /**
     * Non-finite yaw becomes 0 before going through class_3532.method_15393.
     */
    private static float sanitizeYaw(float value) {
        return class_3532.method_15393(sanitizeFloat(value));
    }

    /**
     * Non-finite pitch becomes 0 before being passed to class_3532.method_15363 with bounds -90
     * and 90.
     */
    private static float sanitizePitch(float value) {
        return class_3532.method_15363(sanitizeFloat(value), -90.0f, 90.0f);
    }

    /**
     * Joins with ':' only when both parts are non-empty after sanitizing; otherwise the non-empty
     * part alone is returned, or "" if both are empty.
     */
    private static String buildScopeKey(String type, String identifier) {
        String normalizedType = sanitizeScopeKey(type);
        String normalizedIdentifier = sanitizeScopeKey(identifier);
        if (normalizedType.isEmpty()) {
            return normalizedIdentifier;
        }
        if (normalizedIdentifier.isEmpty()) {
            return normalizedType;
        }
        return normalizedType + ":" + normalizedIdentifier;
    }

    private static void ensurePreviewDirectory() throws IOException {
        Files.createDirectories(PREVIEW_DIR_PATH);
    }
}
