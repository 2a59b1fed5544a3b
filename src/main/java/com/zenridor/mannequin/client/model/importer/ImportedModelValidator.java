/*
 * Rejects a deserialized model before use: wrong format version, too many nodes, meshes or
 * textures, mesh arrays that are missing or not in threes, totals over the vertex and index caps,
 * or no meshes at all; the first failure is thrown as an IOException.
 */
package com.zenridor.mannequin.client.model.importer;

import java.io.IOException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ImportedModelValidator {
    private static final int MAX_NODES = 2048;
    private static final int MAX_MESHES = 4096;
    private static final int MAX_VERTICES = 500000;
    private static final int MAX_INDICES = 1500000;
    private static final int MAX_TEXTURES = 256;

    private ImportedModelValidator() {
    }

    public static void validate(CanonicalModel model) throws IOException {
        if (model == null) {
            throw new IOException("Missing model");
        }
        if (model.formatVersion != 1) {
            throw new IOException("Unsupported custom model package version " + model.formatVersion);
        }
        if (model.nodes.size() > MAX_NODES || model.meshes.size() > MAX_MESHES || model.textures.size() > MAX_TEXTURES) {
            throw new IOException("Custom model package exceeds safety limits");
        }
        // Totals run across all meshes and are checked after each one, so two meshes of 300000
        // vertices pass the first and fail at the second with 600000. The index cap counts index
        // entries, not triangles.
        int vertices = 0;
        int indices = 0;
        for (CanonicalModel.Mesh mesh : model.meshes) {
            if (mesh.positions == null || mesh.indices == null || mesh.positions.length % 3 != 0 || mesh.indices.length % 3 != 0) {
                throw new IOException("Invalid mesh geometry");
            }
            vertices += mesh.positions.length / 3;
            indices += mesh.indices.length;
            if (vertices > MAX_VERTICES || indices > MAX_INDICES) {
                throw new IOException("Custom model geometry exceeds safety limits");
            }
        }
        if (model.meshes.isEmpty()) {
            throw new IOException("Custom model contains no renderable meshes");
        }
    }
}
