// Part of the stand-in host (the game can't be had here): the integrated server with one world and
// one operator player standing on a block, joined by the client, ticked 20 times a second.
package standin;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7157;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class Game {
    public final MinecraftServer server = new MinecraftServer();
    public final class_3222 player;

    Game() {
        class_3218 world = server.method_30002();
        world.setBlock(new class_2338(0, 64, 0), class_7923.field_41175.method_63535(class_2960.method_60655("minecraft", "stone")));
        player = new class_3222(world, "Player");
        player.setPermissionLevel(4);
        player.method_5808(0.5, 65.0, 0.5, 0.0F, 0.0F);
        world.addEntity(player);
        server.method_3760().method_14571().add(player);
        CommandRegistrationCallback.EVENT.invoker().register(server.method_3734().method_9235(), new class_7157(), class_2170.class_5364.field_25421);
        Connection.join(player);
    }

    /** Runs a line typed in chat as the player's command. */
    public int command(String line) {
        return server.method_3734().method_44252(new class_2168(player), line);
    }

    public void tick() {
        server.tick();
    }

    public void printEntities() {
        for (class_1297 entity : server.method_30002().allEntities()) {
            System.out.printf("%d %s %.2f %.2f %.2f%n", entity.method_5628(), entity.method_5864(),
                entity.method_23317(), entity.method_23318(), entity.method_23321());
        }
    }
}
