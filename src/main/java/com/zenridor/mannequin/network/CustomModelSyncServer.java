/*
 * Stores custom models with ids of 1000 and up on the server. Clients upload a model in chunks,
 * which collect per sender and id in a PendingUpload until every index has arrived. The finished
 * upload is assembled, kept in STORED_MODELS, written to a file under the config directory, and
 * recorded in a text index of id, owner and name. initialize must run first: it reloads the index
 * and files and registers a disconnect hook that drops that player's unfinished uploads. A request
 * sends a stored model back to one player in chunks. A delete, allowed when the owner is blank or
 * is the sender, removes the files, resets entities using the model and notifies every player.
 */
package com.zenridor.mannequin.network;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;
import com.zenridor.mannequin.network.packet.CustomModelDeletePayload;
import com.zenridor.mannequin.network.packet.CustomModelSyncChunkPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_12099;
import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class CustomModelSyncServer {
    /**
     * Uploads and deletes reject ids below this value.
     */
    private static final int CUSTOM_MODEL_MIN_ID = 1000;
    /**
     * Outgoing models are split into pieces of this size (24 KiB); incoming chunks may be up to
     * 1024 bytes larger.
     */
    public static final int CHUNK_SIZE = 24576;
    public static final int MAX_MODEL_BYTES = 64 * 1024 * 1024;
    /**
     * Ceiling division: 67108864 / 24576 is 2730 with 16384 left over, so the limit is 2731
     * chunks.
     */
    public static final int MAX_CHUNKS = (MAX_MODEL_BYTES + CHUNK_SIZE - 1) / CHUNK_SIZE;

    private static final Path SYNC_DIR = FabricLoader.getInstance().getConfigDir()
            .resolve("mannequin_synced_models");
    private static final Path NAMES_PATH = SYNC_DIR.resolve("index.txt");

    /**
     * Keyed by model id, so a finished upload replaces any earlier model with the same id.
     */
    private static final Map<Integer, StoredModel> STORED_MODELS = new ConcurrentHashMap<>();
    /**
     * Keys have the form "senderUuid:modelId"; the disconnect hook matches them by prefix and
     * delete matches them by suffix.
     */
    private static final Map<String, PendingUpload> PENDING_UPLOADS = new ConcurrentHashMap<>();

    private record StoredModel(int modelId, String ownerUuid, String displayName, byte[] modelData) {}

    private static final class PendingUpload {
        final int modelId;
        final String displayName;
        final int totalChunks;
        final byte[][] chunks;
        int received;

        PendingUpload(int modelId, String displayName, int totalChunks) {
            this.modelId = modelId;
            this.displayName = displayName;
            this.totalChunks = totalChunks;
            this.chunks = new byte[totalChunks][];
        }

        /**
         * received counts a slot only the first time it is filled, so a resent chunk replaces its
         * data without counting twice. For example, with 3 chunks, receiving indexes 0, 0, 1, 2
         * gives received = 3.
         */
        void put(int index, byte[] data) {
            if (chunks[index] == null) {
                received++;
            }
            chunks[index] = data;
        }

        boolean isComplete() {
            return received >= totalChunks;
        }

        /**
         * The first pass returns null on any missing slot or once the running total passes
         * MAX_MODEL_BYTES. Only then is the output allocated and filled in index order.
         */
        byte[] assemble() {
            int total = 0;
            for (byte[] chunk : chunks) {
                if (chunk == null) return null;
                total += chunk.length;
                if (total > MAX_MODEL_BYTES) return null;
            }
            byte[] out = new byte[total];
            int cursor = 0;
            for (byte[] chunk : chunks) {
                System.arraycopy(chunk, 0, out, cursor, chunk.length);
                cursor += chunk.length;
            }
            return out;
        }
    }

    private CustomModelSyncServer() {}

    /**
     * Stored models are loaded before the hook is registered, so requests made after this point
     * can find them.
     */
    public static void initialize() {
        loadStoredModels();
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // This prefix matches the keys built in handleUploadChunk, so only this player's
            // pending uploads are removed.
            String prefix = handler.method_32311().method_5845() + ":";
            PENDING_UPLOADS.keySet().removeIf(key -> key.startsWith(prefix));
        });
    }

    public static void handleUploadChunk(class_3222 sender, int modelId, String displayName, int chunkIndex, int totalChunks, byte[] chunkData) {
        if (sender == null || sender.method_51469().method_8503() == null) return;
        if (!sender.method_75004().hasPermission(class_12099.field_63210)) return;
        if (modelId < CUSTOM_MODEL_MIN_ID || totalChunks <= 0 || totalChunks > MAX_CHUNKS) return;
        if (chunkIndex < 0 || chunkIndex >= totalChunks) return;
        // The upper bound is CHUNK_SIZE + 1024 = 25600 bytes.
        if (chunkData == null || chunkData.length == 0 || chunkData.length > CHUNK_SIZE + 1024) return;
        if (isOwnedByOther(STORED_MODELS.get(modelId), sender.method_5845())) return;

        String safeName = sanitizeDisplayName(displayName);
        String key = sender.method_5845() + ":" + modelId;
        // Only the first chunk of an upload sets the display name. A chunk that gives a different
        // totalChunks discards the collected chunks and starts a fresh upload.
        PendingUpload pending = PENDING_UPLOADS.compute(key, (k, existing) -> {
            if (existing == null || existing.totalChunks != totalChunks || existing.modelId != modelId) {
                return new PendingUpload(modelId, safeName, totalChunks);
            }
            return existing;
        });
        pending.put(chunkIndex, chunkData);

        if (!pending.isComplete()) return;
        // The entry is removed before assembly, so an upload that fails the checks below is
        // discarded and must be sent again from the start.
        PENDING_UPLOADS.remove(key);

        byte[] assembled = pending.assemble();
        if (assembled == null || assembled.length == 0 || assembled.length > MAX_MODEL_BYTES) return;
        // Ownership is checked again because another player may have stored this id while the
        // chunks were arriving.
        if (isOwnedByOther(STORED_MODELS.get(modelId), sender.method_5845())) return;

        StoredModel stored = new StoredModel(modelId, sender.method_5845(), pending.displayName, assembled);
        STORED_MODELS.put(modelId, stored);
        // The file is written and the index rewritten; a failure is only logged, and the in-memory
        // model stays.
        saveStoredModel(stored);
    }

    public static void handleModelDelete(class_3222 sender, int modelId) {
        if (sender == null || sender.method_51469().method_8503() == null) return;
        if (!sender.method_75004().hasPermission(class_12099.field_63210)) return;
        if (modelId < CUSTOM_MODEL_MIN_ID) return;
        StoredModel stored = STORED_MODELS.get(modelId);
        if (stored == null) return;
        String ownerUuid = stored.ownerUuid();
        // A null or blank owner lets any permitted player delete the model.
        if (ownerUuid != null && !ownerUuid.isBlank() && !ownerUuid.equals(sender.method_5845())) return;

        STORED_MODELS.remove(modelId);
        // The leading colon keeps a delete of 1000 from matching a key ending in ":11000".
        PENDING_UPLOADS.keySet().removeIf(key -> key.endsWith(":" + modelId));
        deleteStoredFiles(modelId);
        saveNamesIndex();
        clearModelFromLoadedEntities(sender, modelId);
        // Every player in the server's player list is told, not only the sender.
        broadcastModelDelete(sender.method_51469().method_8503().method_3760().method_14571(), modelId);
    }

    /**
     * There is no permission or id-range check here; any player may request any stored id.
     */
    public static void handleModelRequest(class_3222 requester, int modelId) {
        if (requester == null || requester.method_51469().method_8503() == null) return;
        StoredModel stored = STORED_MODELS.get(modelId);
        if (stored == null) return;
        sendModelToPlayer(requester, stored);
    }

    private static void sendModelToPlayer(class_3222 player, StoredModel stored) {
        byte[] data = stored.modelData();
        // Ceiling division: 50000 bytes gives (50000 + 24575) / 24576 = 3 chunks, sized 24576,
        // 24576 and 848.
        int totalChunks = (data.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
        for (int i = 0; i < totalChunks; i++) {
            int offset = i * CHUNK_SIZE;
            int len = Math.min(CHUNK_SIZE, data.length - offset);
            byte[] chunk = new byte[len];
            System.arraycopy(data, offset, chunk, 0, len);
            ServerPlayNetworking.send(player, new CustomModelSyncChunkPayload(stored.modelId(), stored.displayName(), i, totalChunks, chunk));
        }
    }

    /**
     * Only ids listed in the index are loaded; model files without an index entry are ignored. If
     * the directory cannot be created, the map stays empty.
     */
    private static void loadStoredModels() {
        STORED_MODELS.clear();
        try {
            Files.createDirectories(SYNC_DIR);
        } catch (IOException ignored) {
            return;
        }

        Map<Integer, StoredName> namesById = new HashMap<>();
        // A failure while reading the file stops parsing, but index entries already read are still
        // loaded below.
        if (Files.exists(NAMES_PATH)) {
            try {
                for (String line : Files.readAllLines(NAMES_PATH)) {
                    // Index lines have the form id|owner|name, and the split limit of 3 keeps any
                    // '|' inside the name. A two-field line is read as id|name with an empty
                    // owner. A line whose id cannot be parsed is skipped.
                    String[] parts = line.split("\\|", 3);
                    if (parts.length < 2) continue;
                    int id;
                    try {
                        id = Integer.parseInt(parts[0].trim());
                    } catch (NumberFormatException e) {
                        Mannequin.LOGGER.warn("Failed to parse model name entry", e);
                        continue;
                    }
                    if (parts.length == 2) {
                        namesById.put(id, new StoredName("", parts[1]));
                    } else {
                        namesById.put(id, new StoredName(parts[1], parts[2]));
                    }
                }
            } catch (Exception e) {
                Mannequin.LOGGER.warn("Failed to parse model name entry", e);
            }
        }

        for (var entry : namesById.entrySet()) {
            int modelId = entry.getKey();
            Path modelPath = modelPath(modelId);
            // The .mannequinmodel file is preferred; the .bbmodel name is the fallback.
            if (!Files.exists(modelPath)) {
                modelPath = legacyModelPath(modelId);
                if (!Files.exists(modelPath)) continue;
            }

            try {
                byte[] data = Files.readAllBytes(modelPath);
                // Empty or oversized files are skipped, matching the limits applied to uploads.
                if (data.length == 0 || data.length > MAX_MODEL_BYTES) continue;
                StoredName storedName = entry.getValue();
                // Names are sanitized again on load, so an edited index cannot bring back control
                // characters or names over 120 characters.
                STORED_MODELS.put(modelId, new StoredModel(modelId, storedName.ownerUuid(), sanitizeDisplayName(storedName.displayName()), data));
            } catch (Exception e) {
                Mannequin.LOGGER.warn("Failed to read stored model", e);
            }
        }
    }

    private static void saveStoredModel(StoredModel stored) {
        try {
            Files.createDirectories(SYNC_DIR);
            // If the model file cannot be written, the exception skips the index rewrite.
            Files.write(modelPath(stored.modelId()), stored.modelData());
            saveNamesIndex();
        } catch (Exception e) {
            Mannequin.LOGGER.warn("Failed to save stored model", e);
        }
    }

    /**
     * Rewrites the whole index from STORED_MODELS, writing a null owner as empty. Control
     * characters were already removed from names, so a name cannot add extra lines, and a '|' in a
     * name survives because loading splits at most twice.
     */
    private static void saveNamesIndex() {
        StringBuilder sb = new StringBuilder();
        for (StoredModel model : STORED_MODELS.values()) {
            sb.append(model.modelId()).append('|').append(model.ownerUuid() == null ? "" : model.ownerUuid()).append('|').append(model.displayName()).append('\n');
        }
        try {
            Files.writeString(NAMES_PATH, sb.toString());
        } catch (Exception e) {
            Mannequin.LOGGER.warn("Failed to save names index", e);
        }
    }

    private static Path modelPath(int modelId) {
        return SYNC_DIR.resolve(modelId + ".mannequinmodel");
    }

    private static Path legacyModelPath(int modelId) {
        return SYNC_DIR.resolve(modelId + ".bbmodel");
    }

    private static void broadcastModelDelete(Iterable<class_3222> players, int modelId) {
        for (class_3222 player : players) {
            ServerPlayNetworking.send(player, new CustomModelDeletePayload(modelId));
        }
    }

    /**
     * Entities of every server world that use the deleted id get the player model type, variant 0
     * and no hidden parts.
     */
    private static void clearModelFromLoadedEntities(class_3222 sender, int modelId) {
        for (class_3218 world : sender.method_51469().method_8503().method_3738()) {
            for (class_1297 raw : world.method_27909()) {
                if (!(raw instanceof PoseableEntity npc)) continue;
                if (npc.getNpcModelType() != modelId) continue;

                npc.setHiddenPartsRaw("");
                npc.setNpcVariant(0);
                npc.setNpcModelType(NpcModelType.PLAYER.id());
            }
        }
    }

    private static void deleteStoredFiles(int modelId) {
        try {
            // Both file names are removed because loading accepts either one.
            Files.deleteIfExists(modelPath(modelId));
            Files.deleteIfExists(legacyModelPath(modelId));
        } catch (Exception e) {
            Mannequin.LOGGER.warn("Failed to delete stored custom model {}", modelId, e);
        }
    }

    private record StoredName(String ownerUuid, String displayName) {}

    /**
     * A null or blank owner is treated as unowned, so any permitted player may overwrite that
     * model.
     */
    private static boolean isOwnedByOther(StoredModel stored, String senderUuid) {
        if (stored == null) return false;
        String ownerUuid = stored.ownerUuid();
        return ownerUuid != null && !ownerUuid.isBlank() && !ownerUuid.equals(senderUuid);
    }

    private static String sanitizeDisplayName(String name) {
        if (name == null || name.isBlank()) return "Custom Model";
        // Example: "  My\tModel\n" becomes "  My Model " and then "My Model" after trim. Names
        // left empty fall back to "Custom Model", and names are cut to 120 characters.
        String cleaned = name.replaceAll("\\p{Cntrl}", " ").trim();
        if (cleaned.isEmpty()) return "Custom Model";
        if (cleaned.length() > 120) {
            cleaned = cleaned.substring(0, 120);
        }
        return cleaned;
    }
}
