// Stand-in for Fabric API's data generation entrypoint (the "fabric-datagen" entrypoint of
// fabric.mod.json); Fabric API can't be had here, and the host doesn't run data generation.
package net.fabricmc.fabric.api.datagen.v1;

public interface DataGeneratorEntrypoint {
    void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator);
}
