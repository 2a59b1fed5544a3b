// Stand-in for Fabric Loader's API (Fabric Loader can't be had here): the config folder under the
// working folder's run/ (or the fabric.gameDir setting), and which mods are loaded here: this mod,
// the loader, the game and Fabric API; the optional mods are absent.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.fabricmc.loader.api.metadata.ModMetadata;

public interface FabricLoader {
    Set<String> LOADED = Set.of("mannequin", "fabricloader", "minecraft", "java", "fabric-api", "fabric");

    static FabricLoader getInstance() {
        return () -> Path.of(System.getProperty("fabric.gameDir", "run"));
    }

    Path getGameDir();

    default Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    default boolean isModLoaded(String id) {
        return LOADED.contains(id);
    }

    /**
     * The container of a loaded mod that has a fabric.mod.json on the class path (this mod); the
     * loader, the game and Fabric API are played by the host and have none here.
     */
    default Optional<ModContainer> getModContainer(String id) {
        return isModLoaded(id) ? Optional.ofNullable(ClassPathMods.ALL.get(id)) : Optional.empty();
    }

    /** The mods described by the fabric.mod.json files on the class path, read once. */
    final class ClassPathMods {
        static final Map<String, ModContainer> ALL = read();

        private ClassPathMods() {
        }

        private static Map<String, ModContainer> read() {
            Map<String, ModContainer> mods = new HashMap<>();
            try {
                Enumeration<URL> files = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
                while (files.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        String id = json.get("id").getAsString();
                        String name = json.has("name") ? json.get("name").getAsString() : id;
                        String version = json.has("version") ? json.get("version").getAsString() : "";
                        ModMetadata metadata = new ModMetadata.Of(id, name, () -> version);
                        mods.put(id, () -> metadata);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return mods;
        }
    }
}
