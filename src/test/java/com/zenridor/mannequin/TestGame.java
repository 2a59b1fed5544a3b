package com.zenridor.mannequin;

import com.zenridor.mannequin.entity.PoseableEntity;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import standin.Game;
import standin.Launcher;

/** The game as the launcher starts it (entrypoints from fabric.mod.json), once per test run. */
final class TestGame {
    private TestGame() {
    }

    private static boolean cleared;

    static Game game() {
        try {
            if (!cleared) {
                // Files a previous run wrote (shots, presets, window state...) would leak into this one.
                cleared = true;
                Path dir = FabricLoader.getInstance().getGameDir();
                if (Files.exists(dir)) {
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
                    }
                }
            }
            Game game = Launcher.boot();
            game.player.setPermissionLevel(4);
            game.player.method_5808(0.5, 65.0, 0.5, 0.0F, 0.0F);
            return game;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A fresh start: no mannequins in the world (nor, after a tick, in the client's), no open screen,
     * no messages or payloads left from before.
     */
    static Game fresh() {
        Game game = game();
        for (class_1297 e : world(game).allEntities()) {
            if (e instanceof PoseableEntity) e.method_31472();
        }
        if (game.client != null) {
            game.client.method_1507(null);
            game.tick();
            game.client.field_1724.receivedMessages().clear();
        }
        game.player.receivedMessages().clear();
        standin.Connection.received().clear();
        return game;
    }

    /** The joined client (also class_310.method_1551()). */
    static class_310 client(Game game) {
        return game.client;
    }

    /** The client world's copy of a server entity (same id), as of the last tick; null if it has none. */
    @SuppressWarnings("unchecked")
    static <T extends class_1297> T clientCopy(Game game, class_1297 serverEntity) {
        return (T) game.client.field_1687.method_8469(serverEntity.method_5628());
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
