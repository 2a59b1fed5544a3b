package com.zenridor.mannequin;

import com.zenridor.mannequin.entity.PoseableEntity;
import java.util.List;
import net.minecraft.class_1297;
import net.minecraft.class_3218;
import standin.Game;
import standin.Launcher;

/** The game as the launcher starts it (entrypoints from fabric.mod.json), once per test run. */
final class TestGame {
    private TestGame() {
    }

    static Game game() {
        try {
            Game game = Launcher.boot();
            game.player.setPermissionLevel(4);
            game.player.method_5808(0.5, 65.0, 0.5, 0.0F, 0.0F);
            return game;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh start: no mannequins in the world and no messages or payloads left from before. */
    static Game fresh() {
        Game game = game();
        for (class_1297 e : world(game).allEntities()) {
            if (e instanceof PoseableEntity) e.method_31472();
        }
        game.player.receivedMessages().clear();
        standin.Connection.received().clear();
        return game;
    }

    static class_3218 world(Game game) {
        return game.server.method_30002();
    }

    static List<PoseableEntity> mannequins(Game game) {
        return world(game).allEntities().stream()
            .filter(e -> e instanceof PoseableEntity).map(e -> (PoseableEntity) e).toList();
    }

    static String lastMessage(Game game) {
        List<String> messages = game.player.receivedMessages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }
}
