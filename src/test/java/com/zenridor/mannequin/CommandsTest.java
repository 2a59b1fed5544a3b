/*
 * Types each /mannequin command through the registered dispatcher and checks the returned count,
 * the last chat line, and the mannequins left in the world. Positions are compared with the centre
 * of the standing block at 0, 64, 0, which is 0.5 on both horizontal axes. Several tests make
 * mannequins first and then lock, delete or compare them. The last test reads the payloads that
 * went out over the connection, in the order they were sent.
 */
package com.zenridor.mannequin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenridor.mannequin.entity.PoseableEntity;
import com.zenridor.mannequin.network.packet.ModTogglePayload;
import java.util.Comparator;
import java.util.List;
import net.minecraft.class_8710;
import org.junit.jupiter.api.Test;
import standin.Connection;
import standin.Game;

/** The /mannequin commands, typed as the player through the registered dispatcher. */
class CommandsTest {
    /**
     * A fresh game for each test instance; each test begins from the world that TestGame.fresh
     * sets up.
     */
    private final Game game = TestGame.fresh();

    /**
     * Sorts by method_23317 so that tests which create a row can tell the two ends apart whatever
     * order the world lists them in.
     */
    private List<PoseableEntity> byX() {
        return TestGame.mannequins(game).stream().sorted(Comparator.comparingDouble(PoseableEntity::method_23317)).toList();
    }

    @Test
    void createCountFillsANearSquareGridAroundTheStandingBlock() {
        // The dispatcher's return value is the number created, which is why a refused command
        // shows up elsewhere as 0.
        assertEquals(3, game.command("/mannequin create 3"));
        assertEquals("[chat] Mannequin: created 3 mannequins from standing block 0, 64, 0.", TestGame.lastMessage(game));
        // Three mannequins fill a 2 by 2 grid, so the first cell is 0.8 below the centre 0.5 on
        // both horizontal axes, which gives -0.3; the height is block top 65 plus 0.01.
        List<PoseableEntity> all = TestGame.mannequins(game);
        assertEquals(3, all.size());
        // 2 x 2 grid, spacing 1.6, centred on (0.5, 65.01, 0.5); the first cell is at -0.8 in X and Z.
        assertEquals(-0.3, all.get(0).method_23317(), 1e-6);
        assertEquals(65.01, all.get(0).method_23318(), 1e-6);
        assertEquals(-0.3, all.get(0).method_23321(), 1e-6);
    }

    @Test
    void createWithSpacingGridAndCircle() {
        // Two mannequins at spacing 4 form one row centred on 0.5, at 0.5 - 2 = -1.5 and 0.5 + 2 =
        // 2.5.
        game.command("/mannequin create 2 4");
        List<PoseableEntity> row = byX();
        assertEquals(-1.5, row.get(0).method_23317(), 1e-6);
        assertEquals(2.5, row.get(1).method_23317(), 1e-6);

        TestGame.fresh();
        // A grid of 3 by 2 gives 6 mannequins, so the returned count is the cell count rather than
        // a separate count argument.
        assertEquals(6, game.command("/mannequin create grid 3 2"));
        assertEquals(6, TestGame.mannequins(game).size());

        TestGame.fresh();
        // Four mannequins on a circle of radius 2 should all sit exactly 2 from the block centre
        // (0.5, 0.5), which hypot measures.
        assertEquals(4, game.command("/mannequin create circle 4 2"));
        assertTrue(TestGame.mannequins(game).stream()
            .allMatch(m -> Math.abs(Math.hypot(m.method_23317() - 0.5, m.method_23321() - 0.5) - 2.0) < 1e-6));
        TestGame.fresh();
        // A circle of one mannequin is not pushed out to the radius of 5; it stays on the centre
        // at 0.5.
        game.command("/mannequin create circle 1 5");
        assertEquals(0.5, TestGame.mannequins(game).get(0).method_23317(), 1e-6);
    }

    @Test
    void valuesOutOfTheArgumentsBoundsAreRefused() {
        // Count 0, count 20000, spacing 9 and a 129-wide grid each return 0, and the emptiness
        // check afterwards shows that none of them spawned anything.
        assertEquals(0, game.command("/mannequin create 0"));
        assertEquals(0, game.command("/mannequin create 20000"));
        assertEquals(0, game.command("/mannequin create 2 9"));
        assertEquals(0, game.command("/mannequin create grid 129 1"));
        assertTrue(TestGame.mannequins(game).isEmpty());
    }

    @Test
    void editingCommandsNeedTheGameMasterPermission() {
        // At level 0 the dispatcher rejects the command as unknown rather than answering with a
        // permission message.
        game.player.setPermissionLevel(0);
        assertEquals(0, game.command("/mannequin create 1"));
        assertTrue(TestGame.lastMessage(game).contains("Unknown or incomplete command"));
        assertTrue(TestGame.mannequins(game).isEmpty());
    }

    @Test
    void deleteRemovesTheNearestUnlessItIsLocked() {
        // The two mannequins sit at -1.5 and 2.5; the test takes the one sorted first as the
        // nearest to the player.
        game.command("/mannequin create 2 4");
        PoseableEntity far = byX().get(1);
        PoseableEntity near = byX().get(0);
        near.setNpcLocked(true);
        // A locked nearest mannequin blocks the delete; the command does not go on to the next
        // nearest one.
        assertEquals(0, game.command("/mannequin delete"));
        assertEquals("[chat] Mannequin: nearest mannequin is locked. Unlock it first.", TestGame.lastMessage(game));
        near.setNpcLocked(false);
        assertEquals(1, game.command("/mannequin delete"));
        assertTrue(near.method_31481());
        assertFalse(far.method_31481());
        // With a radius of 1 the remaining mannequin, at 2.5, is outside the search, so nothing is
        // deleted.
        assertEquals(0, game.command("/mannequin delete 1"));
        assertEquals("[chat] Mannequin: no mannequin found within 1 blocks.", TestGame.lastMessage(game));
    }

    @Test
    void deleteAllSkipsLockedOnesAndDeleteIdTakesOne() {
        game.command("/mannequin create 4");
        TestGame.mannequins(game).get(0).setNpcLocked(true);
        // Of four mannequins, one is locked: deleting all reports the skip in the second-to-last
        // message and the three deletions in the last one.
        game.command("/mannequin delete all");
        List<String> messages = game.player.receivedMessages();
        assertEquals("[chat] Mannequin: skipped 1 locked mannequin.", messages.get(messages.size() - 2));
        assertEquals("[chat] Mannequin: deleted 3 mannequins.", TestGame.lastMessage(game));
        PoseableEntity locked = TestGame.mannequins(game).get(0);
        // Deleting by entity id also honours the lock, returning 0 until the lock is cleared.
        assertEquals(0, game.command("/mannequin delete id " + locked.method_5628()));
        locked.setNpcLocked(false);
        assertEquals(1, game.command("/mannequin delete id " + locked.method_5628()));
        assertTrue(TestGame.mannequins(game).isEmpty());
    }

    @Test
    void lockTogglesTheNearest() {
        game.command("/mannequin create 1");
        PoseableEntity mannequin = TestGame.mannequins(game).get(0);
        // Lock has no on or off argument; each call flips the nearest mannequin's state.
        game.command("/mannequin lock");
        assertTrue(mannequin.isNpcLocked());
        game.command("/mannequin lock");
        assertFalse(mannequin.isNpcLocked());
    }

    @Test
    void disableEnableAndConfigSendTheTogglePayloadToThePlayer() {
        game.command("/mannequin disable");
        assertEquals("[chat] Mannequin: mod disabled", TestGame.lastMessage(game));
        game.command("/mannequin enable");
        assertEquals("[chat] Mannequin: mod enabled", TestGame.lastMessage(game));
        game.command("/mannequin config");
        // Every payload the player received is a ModTogglePayload; disable, enable and config send
        // the bytes 1, 0 and 2 in that order.
        List<Byte> sent = Connection.received().stream().map(p -> ((ModTogglePayload) p).disabled()).toList();
        assertEquals(List.of((byte) 1, (byte) 0, (byte) 2), sent);
        assertTrue(Connection.received().stream().map(class_8710::method_56479).allMatch(ModTogglePayload.ID::equals));
    }
}
