// Stand-in for Fabric API's data generator (what data providers are added to); Fabric API can't be
// had here, and the host doesn't run data generation.
package net.fabricmc.fabric.api.datagen.v1;

public class FabricDataGenerator {
}
