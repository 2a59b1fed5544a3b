/*
 * Keeps the client side of custom model transfer with the server for ids of 1000 and up: it
 * uploads local model files in chunks, asks once for models it lacks, and rebuilds models the
 * server sends in chunks before handing them to the registry. Three shared concurrent collections
 * hold the state: ids already uploaded or received, ids already requested, and partial downloads
 * keyed by id. Deletes and session resets clear all three. Registry changes driven by incoming
 * payloads are queued through the client's execute method.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.network.CustomModelSyncServer;
import com.zenridor.mannequin.network.packet.CustomModelDeletePayload;
import com.zenridor.mannequin.network.packet.CustomModelRequestPayload;
import com.zenridor.mannequin.network.packet.CustomModelSyncChunkPayload;
import com.zenridor.mannequin.network.packet.CustomModelUploadChunkPayload;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class CustomModelSyncClient {
    /**
     * Every entry point ignores ids below this value.
     */
    private static final int CUSTOM_MODEL_MIN_ID = 1000;
    /**
     * The id is added before any chunk is sent, so the set acts as a claim that stops a second
     * call from sending the same model again.
     */
    private static final Set<Integer> UPLOADED_MODEL_IDS = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> REQUESTED_MODEL_IDS = ConcurrentHashMap.newKeySet();
    private static final Map<Integer, PendingDownload> DOWNLOADS = new ConcurrentHashMap<>();

    private CustomModelSyncClient() {
    }

    public static void ensureModelUploaded(int modelId) {
        // Set.add returns false when the id is already present, so repeated or concurrent calls
        // send the model only once.
        if (modelId < CUSTOM_MODEL_MIN_ID || !UPLOADED_MODEL_IDS.add(modelId)) {
            return;
        }

        CustomEntityModelRegistry registry = CustomEntityModelRegistry.getInstance();
        byte[] data = registry.getModelFileBytes(modelId);
        // Models larger than 64 MiB are not transferred
        if (data == null || data.length == 0 || data.length > CustomModelSyncServer.MAX_MODEL_BYTES) {
            // Dropping the claim lets a later call try again once the registry has usable bytes.
            UPLOADED_MODEL_IDS.remove(modelId);
            return;
        }

        String displayName = registry.getDisplayName(modelId);
        int chunkSize = CustomModelSyncServer.CHUNK_SIZE;
        // Ceiling division, so a short final chunk still counts; with a chunk size of 1000, 2500
        // bytes give 3 chunks of 1000, 1000 and 500.
        int totalChunks = (data.length + chunkSize - 1) / chunkSize;
        for (int i = 0; i < totalChunks; i++) {
            int offset = i * chunkSize;
            int len = Math.min(chunkSize, data.length - offset);
            byte[] chunk = new byte[len];
            System.arraycopy(data, offset, chunk, 0, len);
            ClientPlayNetworking.send(new CustomModelUploadChunkPayload(
                modelId,
                displayName == null ? "Custom Model" : displayName,
                i,
                totalChunks,
                chunk
            ));
        }
    }

    public static void requestModelIfMissing(int modelId) {
        if (modelId < CUSTOM_MODEL_MIN_ID) {
            return;
        }
        CustomEntityModelRegistry registry = CustomEntityModelRegistry.getInstance();
        if (registry.isCustomModel(modelId)) {
            return;
        }
        // Only the first request for an id is sent; the id stays in the set until the model
        // arrives, is deleted, or the state is reset.
        if (REQUESTED_MODEL_IDS.add(modelId)) {
            ClientPlayNetworking.send(new CustomModelRequestPayload(modelId));
        }
    }

    public static void notifyModelDeleted(int modelId) {
        if (modelId < CUSTOM_MODEL_MIN_ID) {
            return;
        }

        // Local bookkeeping is cleared before the server is told, so the same id can later be
        // uploaded or requested again.
        UPLOADED_MODEL_IDS.remove(modelId);
        REQUESTED_MODEL_IDS.remove(modelId);
        DOWNLOADS.remove(modelId);
        ClientPlayNetworking.send(new CustomModelDeletePayload(modelId));
    }

    public static void onModelDeleted(CustomModelDeletePayload payload) {
        if (payload == null || payload.modelId() < CUSTOM_MODEL_MIN_ID) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }

        // Clearing the tracking state and removing the synced model are queued together on the
        // client's executor.
        client.execute(() -> {
            UPLOADED_MODEL_IDS.remove(payload.modelId());
            REQUESTED_MODEL_IDS.remove(payload.modelId());
            DOWNLOADS.remove(payload.modelId());
            CustomEntityModelRegistry.getInstance().removeSyncedModel(payload.modelId());
        });
    }

    public static void onSyncChunk(CustomModelSyncChunkPayload payload) {
        if (payload == null || payload.modelId() < CUSTOM_MODEL_MIN_ID) {
            return;
        }

        int totalChunks = payload.totalChunks();
        int index = payload.chunkIndex();
        // Bad headers are dropped before a PendingDownload allocates an array of totalChunks
        // slots.
        if (totalChunks <= 0 || totalChunks > CustomModelSyncServer.MAX_CHUNKS || index < 0 || index >= totalChunks) {
            return;
        }

        // compute creates or reuses the entry atomically; a chunk with a different totalChunks
        // discards the partial download and starts again with the new count.
        PendingDownload pending = DOWNLOADS.compute(payload.modelId(), (id, existing) -> {
            if (existing == null || existing.totalChunks != totalChunks) {
                return new PendingDownload(payload.modelId(), payload.displayName(), totalChunks);
            }
            return existing;
        });

        pending.putChunk(index, payload.chunkData());
        if (!pending.isComplete()) {
            return;
        }

        // The entry is removed before assembly, so any later chunk for this id starts a fresh
        // download.
        DOWNLOADS.remove(payload.modelId());
        byte[] assembled = pending.assemble();
        // The size limit is checked again because the total comes from the received chunks, not
        // from a single length.
        if (assembled == null || assembled.length == 0 || assembled.length > CustomModelSyncServer.MAX_MODEL_BYTES) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }

        // After import, the id is marked uploaded so this client never sends the model back, and
        // its request mark is cleared.
        client.execute(() -> {
            CustomEntityModelRegistry registry = CustomEntityModelRegistry.getInstance();
            registry.initializeIfNeeded(client);
            registry.importModelBytesFromNetwork(pending.modelId, pending.displayName, assembled);
            UPLOADED_MODEL_IDS.add(pending.modelId);
            REQUESTED_MODEL_IDS.remove(pending.modelId);
        });
    }

    /**
     * Empties all three tracking collections and the registry's synced models, so later calls
     * behave as if nothing had been sent or received.
     */
    public static void resetSessionState() {
        UPLOADED_MODEL_IDS.clear();
        REQUESTED_MODEL_IDS.clear();
        DOWNLOADS.clear();
        CustomEntityModelRegistry.getInstance().clearSyncedModels();
    }

    @Environment(EnvType.CLIENT)
    private static final class PendingDownload {
        final int modelId;
        final String displayName;
        final int totalChunks;
        final byte[][] chunks;
        int received;

        PendingDownload(int modelId, String displayName, int totalChunks) {
            this.modelId = modelId;
            this.displayName = displayName;
            this.totalChunks = totalChunks;
            this.chunks = new byte[totalChunks][];
        }

        void putChunk(int chunkIndex, byte[] data) {
            // A repeated chunk overwrites its slot but is counted only the first time, so received
            // never exceeds totalChunks.
            if (chunks[chunkIndex] == null) {
                received++;
            }
            chunks[chunkIndex] = data;
        }

        boolean isComplete() {
            return received >= totalChunks;
        }

        /**
         * Returns null if any slot is empty; otherwise joins the chunks in index order, sizing the
         * output from their lengths.
         */
        byte[] assemble() {
            int total = 0;
            for (byte[] chunk : chunks) {
                if (chunk == null) {
                    return null;
                }
                total += chunk.length;
            }

            byte[] out = new byte[total];
            int offset = 0;
            for (byte[] chunk : chunks) {
                System.arraycopy(chunk, 0, out, offset, chunk.length);
                offset += chunk.length;
            }
            return out;
        }
    }
}
