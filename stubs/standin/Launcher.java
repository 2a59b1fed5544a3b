// The stand-in host's launcher, playing Fabric Loader and the game (neither can be had here): it
// reads fabric.mod.json from the class path, runs the mods' entrypoints, starts the integrated
// server with one player, then runs the game loop and reads commands from standard input.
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

public final class Launcher {
    private static Game game;

    private Launcher() {
    }

    /** Runs the entrypoints and starts the server, once per process. */
    public static synchronized Game boot() throws Exception {
        if (game != null) return game;
        Enumeration<URL> mods = Launcher.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints == null) continue;
                for (String name : entrypoint(entrypoints, "main")) {
                    ((ModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitialize();
                }
                for (String name : entrypoint(entrypoints, "client")) {
                    Class<?> type;
                    try {
                        type = Class.forName(name);
                    } catch (ClassNotFoundException e) {
                        System.out.println("Client entrypoint " + name + " is not in the build; running the server side alone.");
                        continue;
                    }
                    type.getMethod("onInitializeClient").invoke(type.getDeclaredConstructor().newInstance());
                }
            }
        }
        game = new Game();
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
            String line;
            while ((line = lines.poll()) != null) {
                line = line.trim();
                if (line.equals("quit")) {
                    System.out.println("Stopping.");
                    System.exit(0);
                } else if (line.startsWith("/")) {
                    game.command(line);
                } else if (line.equals("entities")) {
                    game.printEntities();
                } else if (line.equals("screen")) {
                    System.out.println("No screen: the client side is not in the build yet.");
                } else if (!line.isEmpty()) {
                    System.out.println("Unknown input: " + line);
                }
            }
            game.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }
}
