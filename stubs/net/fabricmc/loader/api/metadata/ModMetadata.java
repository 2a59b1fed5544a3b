// Stand-in for Fabric Loader's mod metadata (id, name and version from fabric.mod.json); Fabric
// Loader can't be had here.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();

    String getName();

    Version getVersion();

    /** Metadata holding the values it is given. */
    record Of(String getId, String getName, Version getVersion) implements ModMetadata {
    }
}
