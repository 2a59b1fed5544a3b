// The stand-in host's launcher, playing Fabric Loader and the game (neither can be had here): it
// reads fabric.mod.json from the class path, runs the mods' main entrypoints, creates the client
// (with its window) and runs the client entrypoints, starts the integrated server with one player
// and joins the client to it, then runs the game loop (20 ticks a second, a frame after each) and
// reads lines from standard input: /commands (typed in chat), 'entities', 'screen', 'quit'.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.concurrent.LinkedBlockingQueue;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_310;

public final class Launcher {
    private static Game game;

    private Launcher() {
    }

    /**
     * Once per process: runs the main entrypoints, creates the client (window, renderers, managers),
     * runs the client entrypoints, loads the entity renderers, then starts the integrated server and
     * joins the client to it.
     */
    public static synchronized Game boot() throws Exception {
        if (game != null) return game;
        java.util.List<String> mains = new java.util.ArrayList<>();
        java.util.List<String> clients = new java.util.ArrayList<>();
        Enumeration<URL> mods = Launcher.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints == null) continue;
                mains.addAll(entrypoint(entrypoints, "main"));
                clients.addAll(entrypoint(entrypoints, "client"));
            }
        }
        for (String name : mains) {
            ((ModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitialize();
        }
        java.util.List<Class<?>> clientTypes = new java.util.ArrayList<>();
        for (String name : clients) {
            try {
                clientTypes.add(Class.forName(name));
            } catch (ClassNotFoundException e) {
                System.out.println("Client entrypoint " + name + " is not in the build; running the server side alone.");
            }
        }
        class_310 client = null;
        if (!clientTypes.isEmpty()) {
            client = ClientSetup.create();
            for (Class<?> type : clientTypes) {
                type.getMethod("onInitializeClient").invoke(type.getDeclaredConstructor().newInstance());
            }
            client.entityRenderDispatcher = EntityRenderers.build(client);
        }
        game = new Game(client);
        return game;
    }

    private static java.util.List<String> entrypoint(JsonObject entrypoints, String key) {
        java.util.List<String> names = new java.util.ArrayList<>();
        if (entrypoints.has(key)) {
            for (JsonElement e : entrypoints.getAsJsonArray(key)) {
                names.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
            }
        }
        return names;
    }

    public static void main(String[] args) throws Exception {
        Game game = boot();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("quit");
        }, "stdin");
        input.setDaemon(true);
        input.start();
        System.out.println("Ready. Type /commands, 'entities', 'screen' or 'quit'.");
        long next = System.nanoTime();
        while (true) {
            // One line a tick, so each line sees what the ones before it did.
            String line = lines.poll();
            if (line != null) {
                line = line.trim();
                if (line.equals("quit")) {
                    System.out.println("Stopping.");
                    game.disconnect();
                    System.exit(0);
                } else if (line.startsWith("/")) {
                    game.chatCommand(line);
                } else if (line.equals("entities")) {
                    game.printEntities();
                } else if (line.equals("screen")) {
                    game.printScreen();
                } else if (!line.isEmpty()) {
                    System.out.println("Unknown input: " + line);
                }
            }
            if (Window.shouldClose()) {
                System.out.println("The window was closed. Stopping.");
                game.disconnect();
                System.exit(0);
            }
            game.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }
}
