/*
 * Checks the client side a player sees at start-up. It creates one mannequin by command, selects
 * its client copy, and expects the HUD to draw the mode hint after one tick. It then calls
 * method_31472 on the server-side entity and expects, after a tick, that the client selection has
 * emptied.
 */
package com.zenridor.mannequin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenridor.mannequin.client.ClientPoseState;
import com.zenridor.mannequin.entity.PoseableEntity;
import org.junit.jupiter.api.Test;
import standin.Game;

/** What the client entrypoint sets up, as the launcher starts the client: its HUD callback and client tick. */
class ClientStartTest {
    @Test
    void aSelectionShowsTheModeHintOnTheHudAndAMannequinRemovedOnTheServerLeavesIt() {
        Game game = TestGame.fresh();
        game.command("/mannequin create 1");
        game.tick();
        PoseableEntity mannequin = TestGame.mannequins(game).get(0);

        // Selects the client's copy of the mannequin, not the server entity, with part index 0;
        // the HUD text only appears once the following tick draws it.
        ClientPoseState.toggleSelectedEntity(TestGame.clientCopy(game, mannequin), 0);
        game.tick();
        assertTrue(game.hud().drawnText().contains("Current mode:"), game.hud().drawnText().toString());

        // Works on the server entity, so the selection count of zero after the next tick has to
        // come from the client reacting to what the server sent.
        mannequin.method_31472();
        game.tick();
        assertEquals(0, ClientPoseState.getSelectedEntityCount());
    }
}
