/*
 * Holds an imported model in a format-neutral shape: a tree of nodes linked by parentId, meshes of
 * flat vertex arrays tied to nodes by id, materials, textures and animation names. The public
 * fields and their initial values are what Gson writes to and reads from a package's
 * manifest.json, so a field missing from the JSON keeps the default declared here.
 * ImportedModelValidator checks the version, the counts and the mesh array shapes before a read
 * model is returned.
 */
package com.zenridor.mannequin.client.model.importer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class CanonicalModel {
    /**
     * Written into importerVersion of each new model; formatVersion is separate, and the validator
     * accepts only a formatVersion of 1.
     */
    public static final int CURRENT_IMPORTER_VERSION = 11;

    public int formatVersion = 1;
    public int importerVersion = CURRENT_IMPORTER_VERSION;
    public String displayName = "Custom Model";
    public CustomModelSourceFormat sourceFormat = CustomModelSourceFormat.BLOCKBENCH;
    public String sourceFileName = "";
    public String contentHash = "";
    /**
     * Default unit space, in which 16 source pixels make one block.
     */
    public Units units = new Units("BLOCKBENCH_PIXELS", 16.0F);
    public Bounds bounds = new Bounds();
    public List<Node> nodes = new ArrayList<>();
    public List<Mesh> meshes = new ArrayList<>();
    public List<Material> materials = new ArrayList<>();
    public List<Texture> textures = new ArrayList<>();
    public List<AnimationInfo> animations = new ArrayList<>();

    @Environment(EnvType.CLIENT)
    public record Units(String space, float pixelsPerBlock) {
    }

    @Environment(EnvType.CLIENT)
    public static final class Bounds {
        public float minX;
        public float minY;
        public float minZ;
        public float maxX;
        public float maxY;
        public float maxZ;
    }

    @Environment(EnvType.CLIENT)
    public static final class Node {
        public String id = "";
        public String name = "";
        public String partId = "";
        /**
         * Has no default, unlike the other ids, so a node without a parent keeps it null.
         */
        public String parentId;
        public float[] translation = {0.0F, 0.0F, 0.0F};
        public float[] pivot = {0.0F, 0.0F, 0.0F};
        /**
         * Quaternion stored as x, y, z, w, the order rotationQuaternion hands to Quaternionf; the
         * default is the identity rotation.
         */
        public float[] rotation = {0.0F, 0.0F, 0.0F, 1.0F};
        public float[] eulerDegrees = {0.0F, 0.0F, 0.0F};
        public float[] scale = {1.0F, 1.0F, 1.0F};
        public String partType = "GROUP";
        public boolean visible = true;
        public List<String> meshIds = new ArrayList<>();

        /**
         * Each call builds a new vector from the first three array entries, so changing the result
         * leaves the node untouched.
         */
        public Vector3f translationVector() {
            return new Vector3f(this.translation[0], this.translation[1], this.translation[2]);
        }

        public Quaternionf rotationQuaternion() {
            return new Quaternionf(this.rotation[0], this.rotation[1], this.rotation[2], this.rotation[3]);
        }
    }

    @Environment(EnvType.CLIENT)
    public static final class Mesh {
        public String id = "";
        public String nodeId = "";
        public String partId = "";
        public String sourceKind = "mesh";
        public int materialId;
        public boolean doubleSided;
        /**
         * Flat arrays: positions holds x, y, z per vertex and indices holds three entries per
         * triangle, lengths the validator requires to be multiples of three.
         */
        public float[] positions = new float[0];
        public float[] normals = new float[0];
        public float[] uv0 = new float[0];
        public int[] indices = new int[0];
        public int[] faceIds = new int[0];
    }

    @Environment(EnvType.CLIENT)
    public static final class Material {
        public String id = "";
        public String baseColorTextureId = "";
        public float[] baseColorFactor = {1.0F, 1.0F, 1.0F, 1.0F};
        public String alphaMode = "MASK";
        public float alphaCutoff = 0.1F;
        public boolean doubleSided = true;
        public String emissiveTextureId = "";
        public float[] emissiveFactor = {0.0F, 0.0F, 0.0F};
    }

    @Environment(EnvType.CLIENT)
    public static final class Texture {
        public String id = "";
        public String path = "";
        public int uvWidth = 16;
        public int uvHeight = 16;
    }

    @Environment(EnvType.CLIENT)
    public record AnimationInfo(String id, String name) {
    }

    /**
     * Pairs a texture id with its PNG bytes; the constructor keeps the array it is given rather
     * than a copy.
     */
    @Environment(EnvType.CLIENT)
    public static final class TexturePayload {
        public final String id;
        public final byte[] pngBytes;

        public TexturePayload(String id, byte[] pngBytes) {
            this.id = id;
            this.pngBytes = pngBytes;
        }
    }
}
