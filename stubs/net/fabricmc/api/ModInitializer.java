// Stand-in for Fabric Loader's main entrypoint type (Fabric Loader can't be had here).
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
