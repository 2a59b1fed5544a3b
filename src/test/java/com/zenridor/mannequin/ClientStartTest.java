package com.zenridor.mannequin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenridor.mannequin.client.ClientPoseState;
import com.zenridor.mannequin.entity.PoseableEntity;
import java.util.List;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;
import standin.Game;

/** The client as the launcher starts it: joined to the integrated server, copying its mannequins, drawing the HUD. */
class ClientStartTest {
    @Test
    void clientJoinsHoldsCopiesOfTheServersMannequinsAndDrawsTheHud() {
        Game game = TestGame.fresh();
        class_310 client = TestGame.client(game);
        assertSame(client, class_310.method_1551());
        assertEquals(game.player.method_5628(), client.field_1724.method_5628());

        game.command("/mannequin create 2");
        game.player.method_5808(0.5, 65.0, 0.5, 90.0F, 20.0F);
        game.tick();
        List<PoseableEntity> mannequins = TestGame.mannequins(game);
        assertEquals(2, mannequins.size());
        for (PoseableEntity server : mannequins) {
            PoseableEntity copy = TestGame.clientCopy(game, server);
            assertNotNull(copy);
            assertTrue(copy.method_73183().method_8608());
            assertEquals(server.method_73189(), copy.method_73189());
        }
        // The player turned on the server: the client's player follows and sees one of the two.
        assertEquals(90.0F, client.field_1724.method_36454());
        assertEquals(1, game.renderedEntities());

        ClientPoseState.toggleSelectedEntity(TestGame.clientCopy(game, mannequins.get(0)), 0);
        game.tick();
        assertTrue(game.hud().drawnText().contains("Current mode:"), game.hud().drawnText().toString());

        // A mannequin removed on the server leaves the client world, and the selection with it.
        mannequins.get(0).method_31472();
        game.tick();
        assertNull(TestGame.clientCopy(game, mannequins.get(0)));
        assertEquals(0, ClientPoseState.getSelectedEntityCount());
    }
}
