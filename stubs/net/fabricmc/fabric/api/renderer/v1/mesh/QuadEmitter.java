// Stand-in for Fabric API's renderer quad emitter (where a model emits its quads); Fabric API can't
// be had here, and no quads are built.
package net.fabricmc.fabric.api.renderer.v1.mesh;

public interface QuadEmitter {
}
