// Stand-in for the game's command source: who runs a command, where, with which permission, and
// where its feedback goes; the game can't be had here.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;

public class class_2168 {
    private final class_3222 player;
    private final class_3218 world;
    /**
     * Only holds coordinates; the game's version extends Vec3i, adding offset methods.
     */
    private final class_243 position;
    private final class_12099.Predicate permissions;

    public class_2168(class_3222 player) {
        this(player, player.method_51469(), player.method_73189(), player.method_75004());
    }

    public class_2168(class_3222 player, class_3218 world, class_243 position, class_12099.Predicate permissions) {
        this.player = player;
        this.world = world;
        this.position = position;
        this.permissions = permissions;
    }

    public class_3218 method_9225() { return world; }

    public class_243 method_9222() { return position; }

    public class_12099.Predicate method_75037() { return permissions; }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /**
     * broadcastToOps is ignored; the game also relays such feedback to operators.
     */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        send(feedback.get().getString());
    }

    /**
     * Sent as plain text; the game colours errors red.
     */
    public void method_9213(class_2561 message) {
        send(message.getString());
    }

    private void send(String text) {
        if (player != null) {
            player.method_7353(class_2561.method_43470(text), false);
        } else {
            System.out.println(text);
        }
    }
}
