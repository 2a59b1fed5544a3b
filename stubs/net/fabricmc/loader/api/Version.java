// Stand-in for Fabric Loader's mod version; Fabric Loader can't be had here.
package net.fabricmc.loader.api;

public interface Version {
    /** The version as written in the mod's fabric.mod.json. */
    String getFriendlyString();
}
