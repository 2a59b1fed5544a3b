/*
 * Sends a custom model to the server in upload chunks and checks what it writes under the config
 * directory, both the model file and a line in index.txt. It then asks for the model back and
 * joins the sync chunks it receives. Finally it deletes the model while a mannequin wears it. The
 * second test checks that uploads from a player below operator level, or with a model id of 999,
 * leave no file.
 */
package com.zenridor.mannequin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;
import com.zenridor.mannequin.network.CustomModelSyncServer;
import com.zenridor.mannequin.network.packet.CustomModelDeletePayload;
import com.zenridor.mannequin.network.packet.CustomModelRequestPayload;
import com.zenridor.mannequin.network.packet.CustomModelSyncChunkPayload;
import com.zenridor.mannequin.network.packet.CustomModelUploadChunkPayload;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import standin.Connection;
import standin.Game;

/** Custom models uploaded in chunks, stored on disk, sent back on request and deleted. */
class CustomModelSyncTest {
    /**
     * Used as the id of every uploaded model in the first test; uploads with 999 are ignored, so
     * this value has to fall in the accepted range.
     */
    private static final int MODEL_ID = 4321;
    private final Game game = TestGame.fresh();
    /**
     * The server keeps uploaded models here, one file per id named id.mannequinmodel, next to
     * index.txt.
     */
    private final Path dir = FabricLoader.getInstance().getConfigDir().resolve("mannequin_synced_models");

    private void upload(byte[] model) {
        // Rounds up, so a model of CHUNK_SIZE + 100 bytes travels as 2 chunks, the second one 100
        // bytes long.
        int chunks = (model.length + CustomModelSyncServer.CHUNK_SIZE - 1) / CustomModelSyncServer.CHUNK_SIZE;
        for (int i = 0; i < chunks; i++) {
            byte[] chunk = Arrays.copyOfRange(model, i * CustomModelSyncServer.CHUNK_SIZE,
                Math.min(model.length, (i + 1) * CustomModelSyncServer.CHUNK_SIZE));
            // Each chunk carries its index and the total, so the server can tell when the last
            // piece of the model has arrived.
            ClientPlayNetworking.send(new CustomModelUploadChunkPayload(MODEL_ID, "Statue", i, chunks, chunk));
        }
        // A single tick after all the sends lets the server handle the queued chunks before the
        // test looks at the disk.
        game.tick();
    }

    @Test
    void uploadStoresTheModelRequestSendsItBackAndDeleteRemovesIt() throws Exception {
        byte[] model = new byte[CustomModelSyncServer.CHUNK_SIZE + 100];
        // Multiplying by 31 makes neighbouring bytes differ, so chunks joined in the wrong order
        // would not compare equal.
        for (int i = 0; i < model.length; i++) model[i] = (byte) (i * 31);
        upload(model);
        assertArrayEquals(model, Files.readAllBytes(dir.resolve(MODEL_ID + ".mannequinmodel")));
        // The index line joins the id, the uploader's method_5845 value and the model name with
        // vertical bars.
        assertTrue(Files.readString(dir.resolve("index.txt")).contains(MODEL_ID + "|" + game.player.method_5845() + "|Statue"));

        ClientPlayNetworking.send(new CustomModelRequestPayload(MODEL_ID));
        game.tick();
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        // Every payload received here is taken to be a sync chunk; the bytes are joined in the
        // order they arrived.
        for (Object payload : Connection.received()) {
            CustomModelSyncChunkPayload chunk = (CustomModelSyncChunkPayload) payload;
            assertEquals(2, chunk.totalChunks());
            back.write(chunk.chunkData());
        }
        assertArrayEquals(model, back.toByteArray());

        game.command("/mannequin create 1");
        PoseableEntity wearer = TestGame.mannequins(game).get(0);
        // Gives a mannequin the custom model first, so the delete has a wearer it must reset.
        wearer.setNpcModelType(MODEL_ID);
        // Cleared so that the first payload received after the delete is the one the server sends
        // back for it.
        Connection.received().clear();
        ClientPlayNetworking.send(new CustomModelDeletePayload(MODEL_ID));
        game.tick();
        assertFalse(Files.exists(dir.resolve(MODEL_ID + ".mannequinmodel")));
        // Deleting the model moves its wearer back to the player model.
        assertEquals(NpcModelType.PLAYER.id(), wearer.getNpcModelType());
        assertEquals(MODEL_ID, ((CustomModelDeletePayload) Connection.received().get(0)).modelId());
    }

    @Test
    void uploadsBelowTheCustomIdRangeOrFromNonOperatorsAreIgnored() {
        game.player.setPermissionLevel(0);
        // Below operator level every chunk is ignored, so no model file appears.
        upload(new byte[] {1, 2, 3});
        assertFalse(Files.exists(dir.resolve(MODEL_ID + ".mannequinmodel")));
        game.player.setPermissionLevel(4);
        // At level 4 the upload is allowed, but an id of 999 is still refused.
        ClientPlayNetworking.send(new CustomModelUploadChunkPayload(999, "Low", 0, 1, new byte[] {1}));
        game.tick();
        assertFalse(Files.exists(dir.resolve("999.mannequinmodel")));
    }
}
