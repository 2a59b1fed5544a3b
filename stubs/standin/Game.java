// Part of the stand-in host (the game can't be had here): the integrated server with one world and
// one operator player standing on a block, joined by the client (its world holds copies of the
// server's entities, its player is the server player's copy), ticked 20 times a second with a
// frame drawn after each tick.
package standin;

import java.util.List;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1132;
import net.minecraft.class_1297;
import net.minecraft.class_10185;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_299;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_3469;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_7157;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class Game {
    public final MinecraftServer server;
    public final class_3222 player;
    /** The joined client, or null when the client side is not in the build. */
    public final class_310 client;
    private final EntitySync sync;
    /** The draw context the last frame's HUD was drawn with. */
    private class_332 hud;

    Game(class_310 client) {
        this.client = client;
        class_1132 integrated = new class_1132("New World");
        server = integrated;
        class_3218 world = server.method_30002();
        world.setBlock(new class_2338(0, 64, 0), class_7923.field_41175.method_63535(class_2960.method_60655("minecraft", "stone")));
        player = new class_3222(world, "Player");
        player.setPermissionLevel(4);
        player.method_5808(0.5, 65.0, 0.5, 0.0F, 0.0F);
        world.addEntity(player);
        server.method_3760().method_14571().add(player);
        GameCommands.register(server.method_3734().method_9235());
        CommandRegistrationCallback.EVENT.invoker().register(server.method_3734().method_9235(), new class_7157(), class_2170.class_5364.field_25421);
        if (client == null) {
            Connection.join(player, null);
            sync = null;
            return;
        }
        // The client joins: its world gets the server's blocks, its player is the server player's copy.
        client.server = integrated;
        class_638 clientWorld = new class_638(client.field_1713);
        world.blocks().forEach(clientWorld::setBlock);
        clientWorld.setRegistries(world.method_30349());
        clientWorld.setTimeOfDay(world.method_8532());
        class_634 handler = new class_634(this::command);
        class_746 clientPlayer = new class_746(client, clientWorld, handler, new class_3469(), new class_299(), class_10185.field_54098, false);
        clientPlayer.method_5838(player.method_5628());
        clientPlayer.method_5826(player.method_5667());
        clientPlayer.setPermissionLevel(4);
        clientPlayer.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454(), player.method_36455());
        clientWorld.addEntity(clientPlayer);
        client.field_1687 = clientWorld;
        client.field_1724 = clientPlayer;
        client.method_1504(clientPlayer);
        sync = new EntitySync(world, clientWorld, player, clientPlayer);
        Connection.join(player, client);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, ClientPlayNetworking::send, client);
    }

    /** Runs a line typed in chat as the player's command. */
    public int command(String line) {
        return server.method_3734().method_44252(new class_2168(player), line);
    }

    /** The client leaves the server, as on quitting the world: the client's and the server's disconnect events fire. */
    public void disconnect() {
        if (client == null || client.field_1724 == null) return;
        client.method_1507(null);
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.field_1724.field_3944, client);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_3244(player), server);
    }

    /** A line typed in the client's chat: a command goes to the server through the client's connection. */
    public void chatCommand(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        if (client != null && client.field_1724 != null) {
            client.field_1724.field_3944.method_45730(command);
        } else {
            command(command);
        }
    }

    /** A server tick, then the client's tick and a frame. */
    public void tick() {
        server.tick();
        if (client == null) return;
        clientTick();
        frame();
    }

    private void clientTick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
        client.runTasks();
        if (client.field_1755 != null) client.field_1755.method_25393();
        client.method_1508();
        if (!client.paused) client.field_1713.method_3057();
        sync.tick();
        client.field_1773.method_3190(1.0F);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    /**
     * One frame: the input's events (the mouse's move turns the player), the game renderer's frame
     * (the world: its render events and the entities in view), the HUD and the open screen (nothing
     * is drawn).
     */
    public void frame() {
        Window.pollEvents();
        client.field_1729.method_1606(0.05);
        float delta = client.method_61966().method_60637(true);
        client.field_1773.method_3192(client.method_61966(), true);

        int width = client.window.method_4486();
        int height = client.window.method_4502();
        class_332 draw = new class_332(width, height);
        if (!client.field_1690.field_1842) client.field_1705.method_1753(draw, client.method_61966());
        hud = draw;
        if (client.field_1755 != null) {
            int mouseX = client.window.method_4480() == 0 ? 0 : (int) (client.field_1729.method_1603() * width / client.window.method_4480());
            int mouseY = client.window.method_4507() == 0 ? 0 : (int) (client.field_1729.method_1604() * height / client.window.method_4507());
            client.field_1755.method_25394(new class_332(width, height), mouseX, mouseY, delta);
        }
        Window.swapBuffers();
    }

    /** How many entities the last frame rendered. */
    public int renderedEntities() {
        return client.field_1769.renderedEntities();
    }

    /** The draw context the last frame's HUD was drawn with (null before the first frame). */
    public class_332 hud() {
        return hud;
    }

    /** Prints the open screen's class and size, then each of its widgets (class, x, y, width, height, label). */
    public void printScreen() {
        class_437 screen = client == null ? null : client.field_1755;
        if (screen == null) {
            System.out.println("No screen open.");
            return;
        }
        System.out.println(screen.getClass().getName() + " " + screen.field_22789 + "x" + screen.field_22790);
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_339 widget) {
                System.out.printf("  %s %d %d %d %d \"%s\"%n", widget.getClass().getName(), widget.method_46426(), widget.method_46427(),
                    widget.method_25368(), widget.method_25364(), widget.method_25369() == null ? "" : widget.method_25369().getString());
            } else {
                System.out.println("  " + child.getClass().getName());
            }
        }
    }

    public void printEntities() {
        List<class_1297> entities = List.copyOf(client != null ? client.field_1687.allEntities() : server.method_30002().allEntities());
        for (class_1297 entity : entities) {
            System.out.printf("%d %s %.2f %.2f %.2f%n", entity.method_5628(), entity.method_5864(),
                entity.method_23317(), entity.method_23318(), entity.method_23321());
        }
    }
}
