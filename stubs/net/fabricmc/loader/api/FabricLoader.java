// Stand-in for Fabric Loader's API (Fabric Loader can't be had here): the config folder under the
// working folder's run/ (or the fabric.gameDir setting), and which mods are loaded here: this mod,
// the loader, the game and Fabric API; the optional mods are absent.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;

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
}
