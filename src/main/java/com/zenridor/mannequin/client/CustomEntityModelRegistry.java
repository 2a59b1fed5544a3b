/*
 * Keeps the client's table of user-imported and server-synced custom entity models, allocated ids
 * from 1000 to 9999, and turns model files into runtime models with a PoseRig. Imports go through
 * CustomModelImportService into a .mannequinmodel package, which MannequinModelPackageReader reads
 * back. registerCanonicalRuntime then builds the rig, uploads the textures and records the model
 * in modelsById, idsBySourcePath and customOrder. A separate Blockbench JSON parser (parseBbmodel
 * and its helpers) builds a class_630 tree directly, converting coordinates, face sides, box and
 * per-face UVs and a packed texture atlas. Local models are listed in an index file and renamed
 * ones in a names file; the first initializeIfNeeded restores both, while synced models live only
 * in their own cache directory and are resolved through modelIdAliases like local ones.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.model.importer.CanonicalModel;
import com.zenridor.mannequin.client.model.importer.CustomModelImportOptions;
import com.zenridor.mannequin.client.model.importer.CustomModelImportResult;
import com.zenridor.mannequin.client.model.importer.CustomModelImportService;
import com.zenridor.mannequin.client.model.importer.CustomModelSourceFormat;
import com.zenridor.mannequin.client.model.importer.MannequinModelPackage;
import com.zenridor.mannequin.client.model.importer.MannequinModelPackageReader;
import com.zenridor.mannequin.client.model.runtime.CustomMeshPoseModel;
import com.zenridor.mannequin.client.rig.AutoRigExtractor;
import com.zenridor.mannequin.client.rig.CustomModelPoseRig;
import com.zenridor.mannequin.client.rig.PoseRig;
import com.zenridor.mannequin.client.rig.PoseRigs;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5605;
import net.minecraft.class_5607;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Every public method is synchronized on the single INSTANCE, and the private helpers are only
 * reached from them, so the maps and the order list below are changed under that one lock.
 */
@Environment(EnvType.CLIENT)
public final class CustomEntityModelRegistry {
    /**
     * Depth given to an extent that is flat, so a zero-thickness plane still becomes a box;
     * alignFlatAxis decides where the 0.05-unit slab sits relative to the original plane.
     */
    private static final float FLAT_AXIS_THICKNESS = 0.05f;
    /**
     * Tolerance reused for three checks: whether a cuboid extent counts as flat, whether a face UV
     * rectangle has zero width or height, and how closely a quad vector must match a direction's
     * unit vector.
     */
    private static final float FACE_UV_EPSILON = 0.0001f;

    /**
     * Row returned by listModelEntries, built only for local, non-synced models, in customOrder
     * order.
     */
    @Environment(EnvType.CLIENT)
    public record ModelListEntry(int modelId, String displayName) {
    }

    /**
     * Result of a successful import: the id the model ended up under, which may be an id already
     * mapped to the same path, and the display name after any override.
     */
    @Environment(EnvType.CLIENT)
    public record ImportResult(int modelId, String displayName) {
    }

    /**
     * Intermediate tree built from the Blockbench outliner before conversion to class_630. A group
     * node has children and no element; a cube node has its element and no children. Origin and
     * rotation are still raw file values, in Blockbench units and degrees.
     */
    @Environment(EnvType.CLIENT)
    private static final class BbNode {
        String name;
        float[] origin;
        float[] rotation;
        JsonObject element;
        List<BbNode> children = new ArrayList<>();
    }

    /**
     * Gives unique child keys within one parent: normalizePartName cleans the name, and repeats
     * get a counter suffix, so three parts named "arm" become "arm", "arm_1" and "arm_2". A fresh
     * allocator is made per parent, so names only need to be unique among siblings.
     */
    @Environment(EnvType.CLIENT)
    private static final class NameAllocator {
        private final Map<String, Integer> seen = new HashMap<>();

        String next(String raw) {
            String base = normalizePartName(raw);
            int n = seen.getOrDefault(base, 0);
            seen.put(base, n + 1);
            if (n == 0) {
                return base;
            }
            return base + "_" + n;
        }
    }

    /**
     * Pretty-printing Gson shared by saveIndex, saveNames and loadNames.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Captured generic type so loadNames can read the names file as a Map<String, String> keyed by
     * path.
     */
    private static final Type NAME_MAP_TYPE = new TypeToken<Map<String, String>>() {
    }.getType();
    /**
     * Directory for locally imported packages, one <modelId>.mannequinmodel per model (see
     * packagePath), and for index.json.
     */
    private static final Path PACKAGE_DIR = FabricLoader.getInstance().getConfigDir().resolve("mannequin_custom_models");
    private static final Path INDEX_PATH = PACKAGE_DIR.resolve("index.json");
    /**
     * Older index location; readIndex reads it only when index.json is absent, and reading it
     * marks the index as migrated so loadPersisted writes the entries out to INDEX_PATH.
     */
    private static final Path LEGACY_INDEX_PATH = FabricLoader.getInstance().getConfigDir().resolve("mannequin_custom_entities.json");
    /**
     * Holds display names that differ from the imported name, keyed by package or source path.
     */
    private static final Path NAMES_INDEX_PATH = FabricLoader.getInstance().getConfigDir().resolve("mannequin_custom_entity_names.json");
    /**
     * Cache for models received through importModelBytesFromNetwork; clearSyncedModels empties it
     * of regular files.
     */
    private static final Path SYNC_CACHE_DIR = FabricLoader.getInstance().getConfigDir().resolve("mannequin_synced_models_client");
    /**
     * Texture id used when a model has no decodable texture; removeModelRuntime does not pass it
     * to method_4615 since every such model shares it.
     */
    private static final class_2960 FALLBACK_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");
    /**
     * Inclusive id range for custom models. Allocation draws from these 9000 values, and the
     * import paths reject ids below the base.
     */
    private static final int CUSTOM_MODEL_BASE_ID = 1000;
    private static final int CUSTOM_MODEL_MAX_ID = 9999;

    private static final CustomEntityModelRegistry INSTANCE = new CustomEntityModelRegistry();

    /**
     * One persisted index row: the model id and the file path (package preferred) it is reloaded
     * from.
     */
    @Environment(EnvType.CLIENT)
    private record StoredIndexEntry(int modelId, String path) {
    }

    /**
     * readIndex output: entries to reload, old-id to new-id redirects for entries whose stored id
     * had to be replaced, and whether the file on disk should be rewritten in the current form.
     */
    @Environment(EnvType.CLIENT)
    private record LoadedIndex(List<StoredIndexEntry> entries, Map<Integer, Integer> aliases, boolean migrated) {
    }

    /**
     * Where one source texture sits in the packed atlas, in atlas pixels, plus the UV space the
     * face UVs for that texture are written in; mapAtlasU and mapAtlasV scale from the latter into
     * the former.
     */
    @Environment(EnvType.CLIENT)
    private record TextureAtlasRegion(int atlasX, int atlasY, int atlasWidth, int atlasHeight, int uvWidth, int uvHeight) {
    }

    /**
     * Packed atlas image with its full size, each alias key mapped to its region, and the key
     * faces fall back to when they name no texture.
     */
    @Environment(EnvType.CLIENT)
    private record ParsedTextureAtlas(
            class_1011 texture,
            int textureWidth,
            int textureHeight,
            Map<String, TextureAtlasRegion> regions,
            String defaultTextureKey
    ) {
    }

    /**
     * Decoded texture waiting to be packed. index is the entry's position in the JSON textures
     * array, counted also over entries that were skipped, so numeric face texture references still
     * point at the right image.
     */
    @Environment(EnvType.CLIENT)
    private record TextureSource(
            JsonObject texture,
            class_1011 image,
            int index,
            int uvWidth,
            int uvHeight,
            boolean useAsDefault
    ) {
    }

    /**
     * Per-face UV rectangle in the texture's own UV space, with a rotation already folded to 0,
     * 90, 180 or 270 and the texture key to look up in the atlas.
     */
    @Environment(EnvType.CLIENT)
    private record FaceUv(float u1, float v1, float u2, float v2, int rotation, String textureKey) {
    }

    /**
     * Result of parseBbmodel: the root class_630, the atlas image (or null) with the size UVs were
     * divided by, and flags for rig extraction and Bedrock face handling.
     */
    @Environment(EnvType.CLIENT)
    private record ParsedModel(String displayName, class_630 rootPart, class_1011 texture, int textureWidth, int textureHeight,
                               boolean useBlockbenchRig, boolean bedrockFaceConvention) {
    }

    /**
     * Everything kept for one registered model. Canonical imports fill meshModel and leave model
     * null; importModelFileInternal does the opposite. displayName is the only non-final field,
     * changed by renameModel, restoreDefaultName and loadNames.
     */
    @Environment(EnvType.CLIENT)
    private static final class RuntimeCustomModel {
        final int modelId;
        /**
         * Name at import time; saveNames stores a name only when displayName differs from it, and
         * restoreDefaultName returns to it.
         */
        final String originalDisplayName;
        String displayName;
        final String sourcePath;
        /**
         * The .mannequinmodel file for this model; saveIndex and getModelFileBytes prefer it over
         * sourcePath when it exists on disk.
         */
        final String packagePath;
        final PoseRig rig;
        final PoseableMappedModel model;
        final CustomMeshPoseModel meshModel;
        final class_2960 textureId;
        final float baseScale;
        /**
         * True for models received from the network; they are left out of the list, the index and
         * the names file, and renameModel, restoreDefaultName and deleteModel ignore them.
         */
        final boolean synced;
        /**
         * Every texture id uploaded for this model, handed to method_4615 together on removal;
         * textureId is usually one of them.
         */
        final List<class_2960> textureIds = new ArrayList<>();

        RuntimeCustomModel(
                int modelId,
                String displayName,
                String sourcePath,
                String packagePath,
                PoseRig rig,
                PoseableMappedModel model,
                CustomMeshPoseModel meshModel,
                class_2960 textureId,
                float baseScale,
                boolean synced
        ) {
            this.modelId = modelId;
            this.originalDisplayName = displayName;
            this.displayName = displayName;
            this.sourcePath = sourcePath;
            this.packagePath = packagePath;
            this.rig = rig;
            this.model = model;
            this.meshModel = meshModel;
            this.textureId = textureId;
            this.baseScale = baseScale;
            this.synced = synced;
        }
    }

    /**
     * Registered models by resolved id; a LinkedHashMap, so iteration follows first registration.
     */
    private final Map<Integer, RuntimeCustomModel> modelsById = new LinkedHashMap<>();
    /**
     * Normalized absolute path string to id, filled with both the source and the package path, so
     * re-importing either file reuses the same id and loadNames can match names saved under either
     * key.
     */
    private final Map<String, Integer> idsBySourcePath = new HashMap<>();
    /**
     * Redirects from replaced ids to current ones, followed by resolveModelId; filled from
     * readIndex migrations during loadPersisted.
     */
    private final Map<Integer, Integer> modelIdAliases = new HashMap<>();
    /**
     * List and save order. setCustomOrderPosition keeps each id in it at most once, though readers
     * still skip repeats.
     */
    private final List<Integer> customOrder = new ArrayList<>();
    private final CustomModelImportService importService = new CustomModelImportService();
    /**
     * Set by the first initializeIfNeeded that has a client.
     */
    private boolean initialized = false;

    private CustomEntityModelRegistry() {
    }

    public static CustomEntityModelRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Loads persisted models once. A null client leaves the flag unset so a later call can still
     * load; the flag is set before loading, so a load that fails partway is not repeated.
     */
    public synchronized void initializeIfNeeded(class_310 client) {
        if (initialized || client == null) {
            return;
        }
        initialized = true;
        loadPersisted(client);
    }

    /**
     * Imports a locally chosen file and puts it at the front of the list. Names ending in
     * .mannequinmodel load as packages as they are; anything else is converted with the default
     * options for the format CustomModelSourceFormat.fromPath picks. Null comes back for no
     * client, no path, an unknown extension or a failed import.
     */
    public synchronized ImportResult importModelFile(Path modelFile, boolean persist) {
        class_310 client = class_310.method_1551();
        initializeIfNeeded(client);
        if (client == null || modelFile == null) {
            return null;
        }
        if (modelFile.getFileName() != null && modelFile.getFileName().toString().endsWith(".mannequinmodel")) {
            return importModelPackageFile(client, modelFile, persist, true, null, null);
        }
        CustomModelSourceFormat format = CustomModelSourceFormat.fromPath(modelFile);
        if (format == null) {
            Mannequin.LOGGER.warn("Unsupported custom model file type {}", modelFile);
            return null;
        }
        return importCanonicalModelFile(client, modelFile, format, CustomModelImportOptions.defaults(format), persist, true, null, null);
    }

    /**
     * Same as the one-argument form but with the caller's format and options, where null options
     * mean the format defaults. There is no package-extension check here, so the given format
     * decides how the file is read.
     */
    public synchronized ImportResult importModelFile(
            Path modelFile,
            CustomModelSourceFormat format,
            CustomModelImportOptions options,
            boolean persist
    ) {
        class_310 client = class_310.method_1551();
        initializeIfNeeded(client);
        if (client == null || modelFile == null || format == null) {
            return null;
        }
        return importCanonicalModelFile(
                client,
                modelFile,
                format,
                options == null ? CustomModelImportOptions.defaults(format) : options,
                persist,
                true,
                null,
                null
        );
    }

    /**
     * True when the id, after following aliases, is registered, whether synced or local.
     */
    public synchronized boolean isCustomModel(int modelId) {
        return modelsById.containsKey(resolveModelId(modelId));
    }

    public synchronized boolean isSyncedModel(int modelId) {
        RuntimeCustomModel model = modelsById.get(resolveModelId(modelId));
        return model != null && model.synced;
    }

    /**
     * Unlike the plain getters, this loads persisted data first, so the aliases from the index
     * exist before an old id is translated; with no client it resolves against whatever is already
     * loaded.
     */
    public synchronized int resolveModelIdForCompatibility(int modelId) {
        class_310 client = class_310.method_1551();
        if (!initialized && client != null) {
            initializeIfNeeded(client);
        }
        return resolveModelId(modelId);
    }

    public synchronized String getDisplayName(int modelId) {
        RuntimeCustomModel model = modelsById.get(resolveModelId(modelId));
        return model == null ? null : model.displayName;
    }

    /**
     * -1 marks an unknown id; both registration paths store 1.0 for known models.
     */
    public synchronized float getBaseScale(int modelId) {
        RuntimeCustomModel model = modelsById.get(resolveModelId(modelId));
        return model == null ? -1.0f : model.baseScale;
    }

    public synchronized PoseableMappedModel getMappedModel(int modelId) {
        RuntimeCustomModel model = modelsById.get(resolveModelId(modelId));
        return model == null ? null : model.model;
    }

    public synchronized CustomMeshPoseModel getMeshModel(int modelId) {
        RuntimeCustomModel model = modelsById.get(resolveModelId(modelId));
        return model == null ? null : model.meshModel;
    }

    public synchronized class_2960 getTextureId(int modelId) {
        RuntimeCustomModel model = modelsById.get(resolveModelId(modelId));
        return model == null ? null : model.textureId;
    }

    /**
     * Returns the bytes to send for a model: the package if it exists on disk, otherwise the
     * original source file. Any read error yields null instead of an exception.
     */
    public synchronized byte[] getModelFileBytes(int modelId) {
        RuntimeCustomModel model = modelsById.get(resolveModelId(modelId));
        if (model == null) {
            return null;
        }
        try {
            if (model.packagePath != null && !model.packagePath.isBlank() && Files.exists(Path.of(model.packagePath))) {
                return Files.readAllBytes(Path.of(model.packagePath));
            }
            if (model.sourcePath == null || model.sourcePath.isBlank()) {
                return null;
            }
            return Files.readAllBytes(Path.of(model.sourcePath));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Registers a model sent by the server under the server's id. A local, non-synced model
     * already found at that id wins and is returned unchanged, while a synced one is replaced. ZIP
     * data is taken as a ready package stored as <id>.mannequinmodel in the sync cache; anything
     * else is written as <id>.bbmodel and converted as Blockbench. Neither path saves the index or
     * moves the model to the front.
     */
    public synchronized ImportResult importModelBytesFromNetwork(int modelId, String displayName, byte[] modelBytes) {
        class_310 client = class_310.method_1551();
        initializeIfNeeded(client);
        if (client == null || modelBytes == null || modelBytes.length == 0 || modelId < CUSTOM_MODEL_BASE_ID) {
            return null;
        }
        // The lookup follows aliases, but the cache file names and the registration below use the
        // id exactly as received.
        RuntimeCustomModel existing = modelsById.get(resolveModelId(modelId));
        if (existing != null && !existing.synced) {
            return new ImportResult(existing.modelId, existing.displayName);
        }
        try {
            Files.createDirectories(SYNC_CACHE_DIR);
            Path packagePath = SYNC_CACHE_DIR.resolve(modelId + ".mannequinmodel");
            if (isZip(modelBytes)) {
                return importCanonicalPackageBytes(client, modelId, displayName, modelBytes, packagePath, true);
            }

            Path cachePath = SYNC_CACHE_DIR.resolve(modelId + ".bbmodel");
            Files.write(cachePath, modelBytes);
            return importCanonicalModelFile(
                    client,
                    cachePath,
                    CustomModelSourceFormat.BLOCKBENCH,
                    CustomModelImportOptions.defaults(CustomModelSourceFormat.BLOCKBENCH),
                    false,
                    false,
                    modelId,
                    displayName,
                    true
            );
        } catch (Exception e) {
            Mannequin.LOGGER.warn("Failed to import synced custom model {}", modelId, e);
            return null;
        }
    }

    /**
     * Builds the picker list in customOrder order, skipping synced models and any repeated ids.
     */
    public synchronized List<ModelListEntry> listModelEntries() {
        initializeIfNeeded(class_310.method_1551());
        List<ModelListEntry> out = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (int modelId : customOrder) {
            if (!seen.add(modelId)) {
                continue;
            }
            RuntimeCustomModel model = modelsById.get(modelId);
            if (model != null && !model.synced) {
                out.add(new ModelListEntry(model.modelId, model.displayName));
            }
        }
        return out;
    }

    /**
     * Rebuilds local models from the index, appending them in index order. Package entries load
     * directly; other files are re-converted with default options. Aliases are registered after
     * every entry, names are applied only once idsBySourcePath is filled, and a migrated index is
     * written back last.
     */
    private void loadPersisted(class_310 client) {
        LoadedIndex index = readIndex();
        for (StoredIndexEntry entry : index.entries()) {
            if (entry == null || entry.path() == null || entry.path().isBlank()) {
                continue;
            }
            // Ids below the base become null so the import chooses one; readIndex normally has
            // already replaced such ids.
            Integer fixedId = entry.modelId() >= CUSTOM_MODEL_BASE_ID ? entry.modelId() : null;
            Path path = Path.of(entry.path());
            if (path.getFileName() != null && path.getFileName().toString().endsWith(".mannequinmodel")) {
                importModelPackageFile(client, path, false, false, fixedId, null);
                continue;
            }
            CustomModelSourceFormat format = CustomModelSourceFormat.fromPath(path);
            if (format == null) {
                continue;
            }
            importCanonicalModelFile(
                    client,
                    path,
                    format,
                    CustomModelImportOptions.defaults(format),
                    false,
                    false,
                    fixedId,
                    null
            );
        }
        // Old ids from the index are mapped to their replacements only now, after all entries have
        // their final ids.
        for (Map.Entry<Integer, Integer> alias : index.aliases().entrySet()) {
            registerModelAlias(alias.getKey(), alias.getValue());
        }
        loadNames();
        // Writes the current index form to INDEX_PATH when readIndex changed ids, dropped items or
        // read the legacy file.
        if (index.migrated()) {
            saveIndex();
        }
    }

    /**
     * Non-synced shorthand used by local imports and index loading.
     */
    private ImportResult importCanonicalModelFile(
            class_310 client,
            Path sourcePath,
            CustomModelSourceFormat format,
            CustomModelImportOptions options,
            boolean persist,
            boolean prepend,
            Integer fixedModelId,
            String displayNameOverride
    ) {
        return importCanonicalModelFile(client, sourcePath, format, options, persist, prepend, fixedModelId, displayNameOverride, false);
    }

    /**
     * Converts a source file to a package and registers it. Synced imports write into the sync
     * cache and local ones into PACKAGE_DIR. The model comes from the import result, but the
     * textures come from the package that is read back from that path right afterwards.
     */
    private ImportResult importCanonicalModelFile(
            class_310 client,
            Path sourcePath,
            CustomModelSourceFormat format,
            CustomModelImportOptions options,
            boolean persist,
            boolean prepend,
            Integer fixedModelId,
            String displayNameOverride,
            boolean synced
    ) {
        String normalizedPath = normalizePath(sourcePath);
        if (normalizedPath == null) {
            return null;
        }
        // The id is the fixed one if given, else the one already mapped to this path, else a
        // random one. The random default is computed even when the path is known, but
        // allocateRandomModelId fills a fresh copy of the used ids, so nothing is reserved.
        int modelId = fixedModelId != null ? fixedModelId : idsBySourcePath.getOrDefault(normalizedPath, allocateRandomModelId());
        if (modelId < CUSTOM_MODEL_BASE_ID) {
            return null;
        }
        Path packagePath = synced ? SYNC_CACHE_DIR.resolve(modelId + ".mannequinmodel") : packagePath(modelId);
        try {
            CustomModelImportResult result = importService.importFile(Path.of(normalizedPath), format, options, packagePath);
            MannequinModelPackage pkg = MannequinModelPackageReader.read(packagePath);
            return registerCanonicalRuntime(
                    client,
                    modelId,
                    displayNameOverride,
                    normalizedPath,
                    packagePath.toString(),
                    result.model(),
                    pkg.textures(),
                    persist,
                    prepend,
                    synced
            );
        } catch (Exception e) {
            // Any conversion or read failure is logged with the path and reported as null.
            Mannequin.LOGGER.warn("Failed to import custom model {}", sourcePath, e);
            return null;
        }
    }

    /**
     * Loads an existing .mannequinmodel in place: the package file is both source and package
     * path, so deleteModel removes it only if it lies under PACKAGE_DIR. Packages from older
     * importers are upgraded before registration.
     */
    private ImportResult importModelPackageFile(
            class_310 client,
            Path packagePath,
            boolean persist,
            boolean prepend,
            Integer fixedModelId,
            String displayNameOverride
    ) {
        String normalizedPath = normalizePath(packagePath);
        if (normalizedPath == null) {
            return null;
        }
        int modelId = fixedModelId != null ? fixedModelId : idsBySourcePath.getOrDefault(normalizedPath, allocateRandomModelId());
        if (modelId < CUSTOM_MODEL_BASE_ID) {
            return null;
        }
        try {
            MannequinModelPackage pkg = MannequinModelPackageReader.read(Path.of(normalizedPath));
            pkg = upgradeCanonicalPackageIfNeeded(Path.of(normalizedPath), pkg);
            return registerCanonicalRuntime(
                    client,
                    modelId,
                    displayNameOverride,
                    normalizedPath,
                    normalizedPath,
                    pkg.model(),
                    pkg.textures(),
                    persist,
                    prepend
            );
        } catch (Exception e) {
            Mannequin.LOGGER.warn("Failed to load custom model package {}", packagePath, e);
            return null;
        }
    }

    /**
     * Writes the received package bytes to packagePath through importService, reads them back,
     * upgrades them if old and registers with the cache file as both paths. I/O errors propagate
     * to the catch in importModelBytesFromNetwork.
     */
    private ImportResult importCanonicalPackageBytes(
            class_310 client,
            int modelId,
            String displayName,
            byte[] packageBytes,
            Path packagePath,
            boolean synced
    ) throws IOException {
        importService.importPackageBytes(packageBytes, packagePath);
        MannequinModelPackage pkg = MannequinModelPackageReader.read(packagePath);
        pkg = upgradeCanonicalPackageIfNeeded(packagePath, pkg);
        return registerCanonicalRuntime(
                client,
                modelId,
                displayName,
                packagePath.toString(),
                packagePath.toString(),
                pkg.model(),
                pkg.textures(),
                false,
                false,
                synced
        );
    }

    /**
     * Rebuilds packages made by importer versions below 11 from the Blockbench source bytes they
     * embed, overwriting the same file and reading it again. A null package or model, a current
     * version, missing source bytes or a non-Blockbench source returns the package untouched.
     */
    private MannequinModelPackage upgradeCanonicalPackageIfNeeded(Path packagePath, MannequinModelPackage pkg) throws IOException {
        if (pkg == null || pkg.model() == null || pkg.model().importerVersion >= 11) {
            return pkg;
        }
        if (pkg.sourceBytes() == null || pkg.sourceBytes().length == 0 || pkg.model().sourceFormat != CustomModelSourceFormat.BLOCKBENCH) {
            return pkg;
        }
        importService.reimportBlockbenchSource(
                pkg.sourceBytes(),
                pkg.model().sourceFileName,
                packagePath,
                packagePath,
                pkg.textures()
        );
        return MannequinModelPackageReader.read(packagePath);
    }

    /**
     * Non-synced shorthand for registerCanonicalRuntime.
     */
    private ImportResult registerCanonicalRuntime(
            class_310 client,
            int modelId,
            String displayNameOverride,
            String sourcePath,
            String packagePath,
            CanonicalModel model,
            Map<String, byte[]> textures,
            boolean persist,
            boolean prepend
    ) {
        return registerCanonicalRuntime(client, modelId, displayNameOverride, sourcePath, packagePath, model, textures, persist, prepend, false);
    }

    /**
     * Shared final step for canonical models. The rig is registered with PoseRigs under the id
     * before the mesh model is built, and the textures are uploaded under their package keys. An
     * entry already stored under the same id is overwritten in modelsById, and both path strings
     * are pointed at the id.
     */
    private ImportResult registerCanonicalRuntime(
            class_310 client,
            int modelId,
            String displayNameOverride,
            String sourcePath,
            String packagePath,
            CanonicalModel model,
            Map<String, byte[]> textures,
            boolean persist,
            boolean prepend,
            boolean synced
    ) {
        PoseRig rig = new CustomModelPoseRig(model);
        PoseRigs.registerModelRig(modelId, rig);

        class_630 playerRoot = class_5607.method_32110(class_591.method_32028(class_5605.field_27715, false), 64, 64)
                .method_32109();
        Map<String, class_2960> textureIds = registerTextures(client, modelId, textures);
        CustomMeshPoseModel meshModel = new CustomMeshPoseModel(playerRoot, model, rig, textureIds);
        RuntimeCustomModel runtime = new RuntimeCustomModel(
                modelId,
                displayNameOverride == null || displayNameOverride.isBlank() ? model.displayName : displayNameOverride,
                sourcePath,
                packagePath,
                rig,
                null,
                meshModel,
                textureIds.values().stream().findFirst().orElse(FALLBACK_TEXTURE),
                1.0f,
                synced
        );
        runtime.textureIds.addAll(textureIds.values());
        modelsById.put(modelId, runtime);
        idsBySourcePath.put(sourcePath, modelId);
        if (packagePath != null && !packagePath.isBlank()) {
            idsBySourcePath.put(packagePath, modelId);
        }
        // Local imports pass prepend true and land first; index loading and network imports
        // append.
        setCustomOrderPosition(modelId, prepend);
        if (persist) {
            saveIndex();
        }
        return new ImportResult(modelId, runtime.displayName);
    }

    /**
     * Registration path that parses a .bbmodel straight into a class_630 tree instead of a
     * canonical package. It reuses an id already mapped to the path, then a fixed id already
     * registered after aliasing, then the fixed id itself, then a random one. Unreadable files,
     * parse errors and missing files give null.
     */
    private ImportResult importModelFileInternal(
            class_310 client,
            Path sourcePath,
            boolean persist,
            boolean prepend,
            Integer fixedModelId,
            String displayNameOverride
    ) {
        String normalizedPath = normalizePath(sourcePath);
        if (normalizedPath == null) {
            return null;
        }
        Integer existingId = idsBySourcePath.get(normalizedPath);
        if (existingId == null && fixedModelId != null) {
            int resolvedFixedId = resolveModelId(fixedModelId);
            if (modelsById.containsKey(resolvedFixedId)) {
                existingId = resolvedFixedId;
            }
        }

        RuntimeCustomModel existingModel = existingId == null ? null : modelsById.get(existingId);
        boolean replacingExisting = existingModel != null;
        int modelId;
        if (replacingExisting) {
            modelId = existingId;
        } else if (fixedModelId != null) {
            modelId = fixedModelId;
        } else {
            modelId = allocateRandomModelId();
        }

        if (modelId < CUSTOM_MODEL_BASE_ID) {
            return null;
        }

        ParsedModel parsed;
        try {
            parsed = parseBbmodel(Path.of(normalizedPath));
        } catch (Exception ignored) {
            return null;
        }
        if (parsed == null) {
            return null;
        }

        class_630 playerRoot = class_5607.method_32110(class_591.method_32028(class_5605.field_27715, false), 64, 64)
                .method_32109();
        // ParsedModel decides between the Blockbench and the generic rig extractor from the
        // project type and its groups.
        PoseRig rig = parsed.useBlockbenchRig()
                ? AutoRigExtractor.extractBlockbench(parsed.rootPart())
                : AutoRigExtractor.extractGeneric(parsed.rootPart());
        PoseRigs.registerModelRig(modelId, rig);
        PoseableMappedModel mappedModel = new PoseableMappedModel(playerRoot, parsed.rootPart(), rig, 16.0f, true, true);
        class_2960 textureId = registerTexture(client, modelId, normalizedPath, parsed.texture());

        // When replacing, the earlier source path is kept: if the model at the fixed id came from
        // old.bbmodel and the new file is new.bbmodel, sourcePath stays old.bbmodel while both
        // strings map to the id.
        String runtimeSourcePath = replacingExisting
                && existingModel.sourcePath != null
                && !existingModel.sourcePath.isBlank()
                ? existingModel.sourcePath
                : normalizedPath;
        RuntimeCustomModel runtime = new RuntimeCustomModel(
                modelId,
                displayNameOverride == null || displayNameOverride.isBlank() ? parsed.displayName() : displayNameOverride,
                runtimeSourcePath,
                packagePath(modelId).toString(),
                rig,
                mappedModel,
                null,
                textureId,
                1.0f,
                false
        );
        modelsById.put(modelId, runtime);
        if (runtimeSourcePath != null && !runtimeSourcePath.isBlank()) {
            idsBySourcePath.put(runtimeSourcePath, modelId);
        }
        idsBySourcePath.put(normalizedPath, modelId);
        setCustomOrderPosition(modelId, prepend);

        if (persist) {
            saveIndex();
        }
        return new ImportResult(modelId, runtime.displayName);
    }

    /**
     * Uploads one decoded image as mannequin:dynamic/custom_entity_<id>_<hex hash of the source
     * path>; a null image leaves the model on FALLBACK_TEXTURE. The image goes to
     * uploadTextureOnRenderThread, which takes over closing it.
     */
    private class_2960 registerTexture(class_310 client, int modelId, String sourcePath, class_1011 image) {
        if (image == null) {
            return FALLBACK_TEXTURE;
        }
        String hash = Integer.toHexString(sourcePath.hashCode());
        String dynamicName = "custom_entity_" + modelId + "_" + hash;
        class_2960 id = class_2960.method_60655("mannequin", "dynamic/" + dynamicName);
        uploadTextureOnRenderThread(client, id, dynamicName, image);
        return id;
    }

    /**
     * Decodes each package texture and uploads it as mannequin:dynamic/custom_entity_<id>_<key>,
     * keeping the package's key order so the first success can act as primary. Entries with no key
     * or no bytes are skipped, and a texture that fails to decode is logged and left out, so the
     * result can be smaller than the input.
     */
    private Map<String, class_2960> registerTextures(class_310 client, int modelId, Map<String, byte[]> textures) {
        Map<String, class_2960> out = new LinkedHashMap<>();
        if (textures == null || textures.isEmpty()) {
            return out;
        }
        for (Map.Entry<String, byte[]> entry : textures.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().length == 0) {
                continue;
            }
            class_1011 image = null;
            try (InputStream in = new ByteArrayInputStream(entry.getValue())) {
                image = class_1011.method_4309(in);
                String dynamicName = "custom_entity_" + modelId + "_" + entry.getKey();
                class_2960 id = class_2960.method_60655("mannequin", "dynamic/" + dynamicName);
                uploadTextureOnRenderThread(client, id, dynamicName, image);
                out.put(entry.getKey(), id);
                // Ownership of the image has passed to the upload task; clearing the local stops
                // the finally block from closing an image that may still be waiting to be
                // uploaded.
                image = null;
            } catch (Exception e) {
                Mannequin.LOGGER.warn("Failed to register custom model texture {}", entry.getKey(), e);
            } finally {
                if (image != null) {
                    image.close();
                }
            }
        }
        return out;
    }

    /**
     * Creates the class_1043 and passes it with the id to client.method_1531().method_4616 on the
     * render thread: directly when already there, otherwise through client.execute. The image is
     * closed here if any argument is missing, and on a failed upload either the texture or the raw
     * image is closed, not both.
     */
    private void uploadTextureOnRenderThread(class_310 client, class_2960 id, String dynamicName, class_1011 image) {
        if (client == null || id == null || dynamicName == null || image == null) {
            if (image != null) {
                image.close();
            }
            return;
        }
        Runnable upload = () -> {
            class_1043 texture = null;
            try {
                texture = new class_1043(() -> dynamicName, image);
                client.method_1531().method_4616(id, texture);
            } catch (Exception e) {
                Mannequin.LOGGER.warn("Failed to upload custom model texture {}", id, e);
                if (texture != null) {
                    texture.close();
                } else {
                    image.close();
                }
            }
        };
        if (RenderSystem.isOnRenderThread()) {
            upload.run();
        } else {
            client.execute(upload);
        }
    }

    /**
     * Local package file for an id, e.g. 4821 gives PACKAGE_DIR/4821.mannequinmodel.
     */
    private static Path packagePath(int modelId) {
        return PACKAGE_DIR.resolve(modelId + ".mannequinmodel");
    }

    /**
     * Checks for the four-byte ZIP local file header signature "PK\3\4"; arrays shorter than four
     * bytes are not ZIP.
     */
    private static boolean isZip(byte[] bytes) {
        return bytes != null
                && bytes.length >= 4
                && bytes[0] == 'P'
                && bytes[1] == 'K'
                && bytes[2] == 3
                && bytes[3] == 4;
    }

    /**
     * Turns a Blockbench JSON file into a ParsedModel. The JSON is first patched in place by
     * applyBbmodelCompatibility, so later reads see one layout. The project resolution, 64 by 64
     * by default, sets the UV space, the textures are packed into one atlas and the outliner
     * becomes a BbNode tree. Each top-level node becomes a child of an empty root part; a missing
     * file gives null, while malformed JSON throws.
     */
    private ParsedModel parseBbmodel(Path modelPath) throws IOException {
        if (!Files.exists(modelPath)) {
            return null;
        }
        JsonObject root = JsonParser.parseString(Files.readString(modelPath)).getAsJsonObject();
        applyBbmodelCompatibility(root);
        boolean bedrockFaceConvention = isBedrockCoordinates(root);
        // Bedrock projects and projects with groups use the Blockbench rig extractor.
        boolean useBlockbenchRig = bedrockFaceConvention || hasBlockbenchGroups(root);
        boolean defaultBoxUv = getProjectDefaultBoxUv(root);
        int textureWidth = 64;
        int textureHeight = 64;
        JsonObject resolution = getObject(root, "resolution");
        if (resolution != null) {
            // A width of 31.6 rounds to 32, and zero or negative values are raised to 1 so later
            // divisions by the texture size stay finite.
            textureWidth = Math.max(1, Math.round(getFloat(resolution, "width", 64.0f)));
            textureHeight = Math.max(1, Math.round(getFloat(resolution, "height", 64.0f)));
        }

        ParsedTextureAtlas textureAtlas = decodeTextureAtlas(root, modelPath, textureWidth, textureHeight);
        class_1011 texture = textureAtlas == null ? null : textureAtlas.texture();
        // When any texture decoded, UVs are later divided by the atlas size, the sum of the image
        // widths by the tallest height, instead of the project resolution.
        int mappedTextureWidth = textureAtlas == null ? textureWidth : textureAtlas.textureWidth();
        int mappedTextureHeight = textureAtlas == null ? textureHeight : textureAtlas.textureHeight();

        Map<String, JsonObject> elementsByUuid = mapElements(root);
        Map<String, JsonObject> groupsByUuid = mapGroupsByUuid(root);
        List<BbNode> topNodes = parseOutliner(root, elementsByUuid, groupsByUuid);
        // Without an outliner, or when it yields no nodes, every visible element becomes a flat
        // top-level part; part_N is used only for elements with no name of their own.
        if (topNodes.isEmpty()) {
            int autoIndex = 1;
            for (JsonObject element : elementsByUuid.values()) {
                BbNode node = elementToNode(element, "part_" + autoIndex++);
                if (node != null) {
                    topNodes.add(node);
                }
            }
        }

        Map<String, class_630> rootChildren = new LinkedHashMap<>();
        NameAllocator allocator = new NameAllocator();
        int unnamedIndex = 1;
        for (BbNode node : topNodes) {
            if (node == null) {
                continue;
            }
            String key = allocator.next(node.name != null ? node.name : "part_" + unnamedIndex++);
            // Top-level parts are positioned against a zero parent origin, so their offsets equal
            // their converted absolute origins.
            rootChildren.put(key, buildModelPart(node, mappedTextureWidth, mappedTextureHeight, new float[]{0.0f, 0.0f, 0.0f}, true, bedrockFaceConvention, textureAtlas, defaultBoxUv));
        }

        class_630 renderRoot = new class_630(new ArrayList<>(), rootChildren);
        // The first non-blank of name, model_identifier, geometry_name and the file name without
        // extension becomes the display name.
        String displayName = firstNonBlank(
                getString(root, "name", ""),
                getString(root, "model_identifier", ""),
                getString(root, "geometry_name", ""),
                stripExtension(modelPath.getFileName().toString())
        );
        return new ParsedModel(displayName, renderRoot, texture, mappedTextureWidth, mappedTextureHeight, useBlockbenchRig, bedrockFaceConvention);
    }

    /**
     * Shorthand with Blockbench model space on, Java face directions, no atlas and box UV as the
     * default.
     */
    private class_630 buildModelPart(BbNode node, int textureWidth, int textureHeight) {
        return buildModelPart(node, textureWidth, textureHeight, new float[]{0.0f, 0.0f, 0.0f}, true, false, null, true);
    }

    /**
     * Recursively converts a node into a class_630. Origins are absolute in the file, so each part
     * sits at its converted origin minus its parent's, and children receive this node's converted
     * origin as their parent origin. A group at (4, 30, -2) under the root sits at (-4, -6, -2); a
     * child at (4, 20, -2) converts to (-4, 4, -2) and sits at (0, 10, 0) relative to it.
     * Rotations are converted and then changed from degrees to radians.
     */
    private class_630 buildModelPart(
            BbNode node,
            int textureWidth,
            int textureHeight,
            float[] parentOrigin,
            boolean blockbenchModelSpace,
            boolean bedrockFaceConvention,
            ParsedTextureAtlas textureAtlas,
            boolean defaultBoxUv
    ) {
        // The default (0, 24, 0) converts to (0, 0, 0), the model-space origin.
        float[] absoluteOriginRaw = node.origin == null ? new float[]{0.0f, 24.0f, 0.0f} : node.origin;
        float[] absoluteOrigin = convertOrigin(absoluteOriginRaw, blockbenchModelSpace);

        List<class_630.class_628> cuboids = new ArrayList<>();
        if (node.element != null) {
            // The cuboid takes the raw origin as its pivot so its corners end up relative to this
            // part's position.
            class_630.class_628 cuboid = buildCuboid(node.element, absoluteOriginRaw, textureWidth, textureHeight, blockbenchModelSpace, bedrockFaceConvention, textureAtlas, defaultBoxUv);
            if (cuboid != null) {
                cuboids.add(cuboid);
            }
        }

        Map<String, class_630> children = new LinkedHashMap<>();
        NameAllocator allocator = new NameAllocator();
        int unnamedIndex = 1;
        for (BbNode child : node.children) {
            if (child == null) {
                continue;
            }
            String key = allocator.next(child.name != null ? child.name : "part_" + unnamedIndex++);
            children.put(key, buildModelPart(child, textureWidth, textureHeight, absoluteOrigin, blockbenchModelSpace, bedrockFaceConvention, textureAtlas, defaultBoxUv));
        }

        class_630 part = new class_630(cuboids, children);
        float[] rotationRaw = node.rotation == null ? new float[]{0.0f, 0.0f, 0.0f} : node.rotation;
        float[] rotation = convertRotation(rotationRaw, blockbenchModelSpace);
        part.method_2851(
                absoluteOrigin[0] - parentOrigin[0],
                absoluteOrigin[1] - parentOrigin[1],
                absoluteOrigin[2] - parentOrigin[2]
        );
        part.method_33425(
                (float) Math.toRadians(rotation[0]),
                (float) Math.toRadians(rotation[1]),
                (float) Math.toRadians(rotation[2])
        );
        return part;
    }

    /**
     * Builds one cuboid from an element's from and to corners, relative to the converted pivot.
     * Corners are converted before sorting, because mirroring X and flipping Y swap which corner
     * is smaller. For from (-4, 24, -2), to (4, 32, 2) and pivot (0, 24, 0), the converted corners
     * are (4, 0, -2) and (-4, -8, 2), giving minimum (-4, -8, -2) and size 8 by 8 by 4. Returns
     * null when a corner is missing, every face is hidden or all extents are zero.
     */
    private class_630.class_628 buildCuboid(
            JsonObject element,
            float[] pivotRaw,
            int textureWidth,
            int textureHeight,
            boolean blockbenchModelSpace,
            boolean bedrockFaceConvention,
            ParsedTextureAtlas textureAtlas,
            boolean defaultBoxUv
    ) {
        float[] fromRaw = getVec3(element, "from", null);
        float[] toRaw = getVec3(element, "to", null);
        if (fromRaw == null || toRaw == null) {
            return null;
        }
        float[] from = convertPoint(fromRaw, blockbenchModelSpace);
        float[] to = convertPoint(toRaw, blockbenchModelSpace);
        float[] pivot = convertPoint(pivotRaw != null ? pivotRaw : new float[]{0.0f, 24.0f, 0.0f}, blockbenchModelSpace);

        float minX = Math.min(from[0], to[0]);
        float minY = Math.min(from[1], to[1]);
        float minZ = Math.min(from[2], to[2]);
        float sizeX = Math.abs(to[0] - from[0]);
        float sizeY = Math.abs(to[1] - from[1]);
        float sizeZ = Math.abs(to[2] - from[2]);
        // Sides are resolved before sizes are adjusted because alignFlatAxis needs them to place
        // flat slabs.
        EnumSet<class_2350> includedSides = resolveCuboidSides(element, bedrockFaceConvention);
        if (includedSides.isEmpty()) {
            return null;
        }
        boolean flatX = sizeX < FACE_UV_EPSILON;
        boolean flatY = sizeY < FACE_UV_EPSILON;
        boolean flatZ = sizeZ < FACE_UV_EPSILON;
        if (flatX && flatY && flatZ) {
            return null;
        }
        if (flatX) {
            sizeX = FLAT_AXIS_THICKNESS;
            minX = alignFlatAxis(minX, sizeX, includedSides, class_2350.field_11039, class_2350.field_11034);
        }
        if (flatY) {
            sizeY = FLAT_AXIS_THICKNESS;
            minY = alignFlatAxis(minY, sizeY, includedSides, class_2350.field_11033, class_2350.field_11036);
        }
        if (flatZ) {
            sizeZ = FLAT_AXIS_THICKNESS;
            minZ = alignFlatAxis(minZ, sizeZ, includedSides, class_2350.field_11043, class_2350.field_11035);
        }

        // inflate grows the box equally on all three axes; mirror_uv and box_uv are read per
        // element, with box_uv falling back to the project setting.
        float inflate = getFloat(element, "inflate", 0.0f);
        boolean mirror = getBoolean(element, "mirror_uv", false);
        boolean boxUv = getBoolean(element, "box_uv", defaultBoxUv);
        int[] uv = getUvOrigin(element, boxUv, sizeX, sizeY, sizeZ);

        float x = minX - pivot[0];
        float y = minY - pivot[1];
        float z = minZ - pivot[2];

        class_630.class_628 cuboid = new class_630.class_628(uv[0], uv[1], x, y, z, sizeX, sizeY, sizeZ, inflate, inflate, inflate, mirror, textureWidth, textureHeight, includedSides);
        // Box UV layout comes from the uv origin alone; only non-box elements get their face UVs
        // overwritten.
        if (!boxUv) {
            applyPerFaceUvIfPresent(element, cuboid, textureWidth, textureHeight, textureAtlas, bedrockFaceConvention);
        }
        return cuboid;
    }

    /**
     * meta.box_uv takes precedence over a root-level box_uv; with neither, projects are treated as
     * box UV.
     */
    private static boolean getProjectDefaultBoxUv(JsonObject root) {
        if (root == null) {
            return true;
        }
        JsonObject meta = getObject(root, "meta");
        if (meta != null && meta.has("box_uv")) {
            return getBoolean(meta, "box_uv", true);
        }
        return getBoolean(root, "box_uv", true);
    }

    /**
     * Bedrock is detected by a meta.model_format containing "bedrock" in any letter case, or by a
     * root bedrock_animation_mode key whatever the format says.
     */
    private static boolean isBedrockCoordinates(JsonObject root) {
        if (root == null) {
            return false;
        }
        JsonObject meta = getObject(root, "meta");
        String modelFormat = getString(meta, "model_format", "");
        if (modelFormat != null) {
            String fmt = modelFormat.trim().toLowerCase(Locale.ROOT);
            if (fmt.contains("bedrock")) {
                return true;
            }
        }
        return root.has("bedrock_animation_mode");
    }

    /**
     * A non-empty root groups array means the file carries group data, which sends it to the
     * Blockbench rig extractor.
     */
    private static boolean hasBlockbenchGroups(JsonObject root) {
        JsonArray groups = getArray(root, "groups");
        return groups != null && !groups.isEmpty();
    }

    /**
     * Rewrites older or Bedrock-style project JSON in place so the rest of the parser reads one
     * layout: cubes become elements and geometry_name becomes model_identifier, then two
     * version-gated fixes follow. The version comes from meta.format_version, else meta.format. A
     * missing version parses to no parts and compares as lower than both thresholds, so such files
     * get both fixes.
     */
    private void applyBbmodelCompatibility(JsonObject root) {
        if (root == null) {
            return;
        }
        JsonObject meta = getObject(root, "meta");
        String formatVersion = firstNonBlank(getString(meta, "format_version", ""), getString(meta, "format", ""));

        if (!root.has("elements")) {
            JsonArray cubes = getArray(root, "cubes");
            if (cubes != null) {
                // The same array object is added under elements, so later edits through either key
                // change both.
                root.add("elements", cubes);
            }
        }

        if (!root.has("model_identifier")) {
            String geometryName = getString(root, "geometry_name", "");
            if (!geometryName.isBlank()) {
                root.addProperty("model_identifier", geometryName);
            }
        }

        // Box UV files older than format 4.5: elements with shade disabled get mirror_uv.
        if (meta != null && getBoolean(meta, "box_uv", false) && (compareFormatVersion(formatVersion, "4.5") < 0)) {
            JsonArray elements = getArray(root, "elements");
            if (elements != null) {
                for (JsonElement rawElement : elements) {
                    if (!rawElement.isJsonObject()) {
                        continue;
                    }
                    JsonObject element = rawElement.getAsJsonObject();
                    if (!getBoolean(element, "shade", true) && !element.has("mirror_uv")) {
                        element.addProperty("mirror_uv", true);
                    }
                }
            }
        }

        // Files older than format 3.2 get the outliner Z rotation sign inverted.
        if (compareFormatVersion(formatVersion, "3.2") < 0) {
            JsonArray outliner = getArray(root, "outliner");
            if (outliner != null) {
                invertLegacyOutlinerZRotation(outliner);
            }
        }
    }

    /**
     * Walks the outliner recursively and negates the Z rotation of each object node, whether
     * rotation is an [x, y, z] array or an {x, y, z} object; bare uuid strings have nothing to
     * change. The JSON is edited in place, so applying it twice would cancel out.
     */
    private void invertLegacyOutlinerZRotation(JsonArray list) {
        for (JsonElement child : list) {
            if (!child.isJsonObject()) {
                continue;
            }
            JsonObject node = child.getAsJsonObject();
            JsonElement rotationRaw = node.get("rotation");
            if (rotationRaw != null && !rotationRaw.isJsonNull()) {
                if (rotationRaw.isJsonArray()) {
                    JsonArray rotation = rotationRaw.getAsJsonArray();
                    if (rotation.size() >= 3) {
                        float z = getArrayFloat(rotation, 2, 0.0f);
                        rotation.set(2, new JsonPrimitive(-z));
                    }
                } else if (rotationRaw.isJsonObject()) {
                    JsonObject rotation = rotationRaw.getAsJsonObject();
                    if (rotation.has("z")) {
                        float z = getFloat(rotation, "z", 0.0f);
                        rotation.addProperty("z", -z);
                    }
                }
            }

            JsonElement childrenRaw = node.get("children");
            if (childrenRaw != null && childrenRaw.isJsonArray()) {
                invertLegacyOutlinerZRotation(childrenRaw.getAsJsonArray());
            }
        }
    }

    /**
     * Compares versions part by part as numbers, padding the shorter one with zeros: "4.10" is
     * newer than "4.5", and "4.5" equals "4.5.0". The sign of the result follows Integer.compare.
     */
    private static int compareFormatVersion(String left, String right) {
        int[] leftParts = parseVersionParts(left);
        int[] rightParts = parseVersionParts(right);
        int len = Math.max(leftParts.length, rightParts.length);
        for (int i = 0; i < len; i++) {
            int leftValue = i < leftParts.length ? leftParts[i] : 0;
            int rightValue = i < rightParts.length ? rightParts[i] : 0;
            if (leftValue != rightValue) {
                return Integer.compare(leftValue, rightValue);
            }
        }
        return 0;
    }

    /**
     * Splits on each run of non-digits, so "v3.2-beta" gives [3, 2], with the empty token before
     * the digits skipped. Null or blank input gives an empty array.
     */
    private static int[] parseVersionParts(String version) {
        if (version == null || version.isBlank()) {
            return new int[0];
        }
        String[] tokens = version.trim().split("[^0-9]+");
        List<Integer> parts = new ArrayList<>();
        for (String token : tokens) {
            if (token == null || token.isBlank()) {
                continue;
            }
            try {
                parts.add(Integer.parseInt(token));
            } catch (NumberFormatException ignored) {
                // Skip segments too large for an int.
            }
        }
        int[] out = new int[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            out[i] = parts.get(i);
        }
        return out;
    }

    /**
     * Example: (4, 30, -2) becomes (-4, -6, -2). With model space off the point is copied
     * unchanged, and a null input gives the origin.
     */
    private static float[] convertPoint(float[] src, boolean blockbenchModelSpace) {
        if (src == null) {
            return new float[]{0.0f, 0.0f, 0.0f};
        }
        if (!blockbenchModelSpace) {
            return new float[]{src[0], src[1], src[2]};
        }
        // Mirror X and flip Y around 24; Z stays as-is.
        return new float[]{-src[0], 24.0f - src[1], src[2]};
    }

    /**
     * Origins use the same mapping as points, so pivots and corners stay in one space.
     */
    private static float[] convertOrigin(float[] src, boolean blockbenchModelSpace) {
        return convertPoint(src, blockbenchModelSpace);
    }

    /**
     * Negating X and Y is a half-turn about an axis parallel to Z, which reverses the sense of
     * rotations about X and Y and leaves Z rotations as they are.
     */
    private static float[] convertRotation(float[] src, boolean blockbenchModelSpace) {
        if (src == null) {
            return new float[]{0.0f, 0.0f, 0.0f};
        }
        if (!blockbenchModelSpace) {
            return new float[]{src[0], src[1], src[2]};
        }
        // Negate X and Y rotation; Z rotation stays as-is.
        return new float[]{-src[0], -src[1], src[2]};
    }

    /**
     * Places the slab that replaces a zero-thickness extent. With both or neither of the axis's
     * sides visible it is centred on the plane; with one visible side it extends away from that
     * side, so the visible face stays on the plane. For plane 3 and thickness 0.05: centred gives
     * a minimum of 2.975, only positive gives 2.95 so the box ends at 3, only negative gives 3 so
     * it starts there.
     */
    private float alignFlatAxis(
            float plane,
            float thickness,
            Set<class_2350> includedSides,
            class_2350 negativeSide,
            class_2350 positiveSide
    ) {
        boolean includeNegative = includedSides.contains(negativeSide);
        boolean includePositive = includedSides.contains(positiveSide);
        if (includeNegative == includePositive) {
            return plane - thickness * 0.5f;
        }
        return includePositive ? plane - thickness : plane;
    }

    /**
     * Maps an element's faces to the sides the cuboid keeps. No faces object, or one without any
     * of the six standard keys, keeps all sides; otherwise only faces that pass isRenderableFace
     * are kept. An empty result makes buildCuboid drop the element.
     */
    private EnumSet<class_2350> resolveCuboidSides(JsonObject element, boolean bedrockFaceConvention) {
        EnumSet<class_2350> sides = EnumSet.allOf(class_2350.class);
        JsonObject faces = getObject(element, "faces");
        if (faces == null) {
            return sides;
        }

        String[] keys = {"north", "south", "east", "west", "up", "down"};
        boolean hasExplicitFaces = false;
        for (String key : keys) {
            if (faces.has(key)) {
                hasExplicitFaces = true;
                break;
            }
        }
        if (!hasExplicitFaces) {
            return sides;
        }

        sides.clear();
        for (String key : keys) {
            class_2350 direction = directionFromFaceKey(key, bedrockFaceConvention);
            if (direction == null) {
                continue;
            }
            JsonElement rawFace = faces.get(key);
            if (isRenderableFace(rawFace)) {
                sides.add(direction);
            }
        }
        return sides;
    }

    /**
     * Unknown keys give null and are skipped by callers.
     */
    private class_2350 directionFromFaceKey(String key, boolean bedrockFaceConvention) {
        if (key == null) {
            return null;
        }
        return switch (key) {
            case "north" -> class_2350.field_11043;
            case "south" -> class_2350.field_11035;
            // The Bedrock convention swaps east/west and up/down.
            case "east"  -> bedrockFaceConvention ? class_2350.field_11039 : class_2350.field_11034;
            case "west"  -> bedrockFaceConvention ? class_2350.field_11034 : class_2350.field_11039;
            case "up"    -> bedrockFaceConvention ? class_2350.field_11033 : class_2350.field_11036;
            case "down"  -> bedrockFaceConvention ? class_2350.field_11036 : class_2350.field_11033;
            default      -> null;
        };
    }

    /**
     * A face is drawn unless it is missing or JSON null, has enabled false, has a texture of null,
     * false, "null" or "none" in any letter case, or has a UV rectangle with no width or height. A
     * non-object value such as true counts as visible, and any other texture value, numbers
     * included, keeps the face.
     */
    private boolean isRenderableFace(JsonElement rawFace) {
        if (rawFace == null || rawFace.isJsonNull()) {
            return false;
        }
        if (!rawFace.isJsonObject()) {
            return true;
        }
        JsonObject face = rawFace.getAsJsonObject();
        if (!getBoolean(face, "enabled", true)) {
            return false;
        }
        if (!face.has("texture")) {
            return !isDegenerateFaceUv(face);
        }
        JsonElement texture = face.get("texture");
        if (texture == null || texture.isJsonNull()) {
            return false;
        }
        if (texture.isJsonPrimitive()) {
            JsonPrimitive primitive = texture.getAsJsonPrimitive();
            if (primitive.isBoolean() && !primitive.getAsBoolean()) {
                return false;
            }
            if (primitive.isString()) {
                String value = primitive.getAsString();
                if ("null".equalsIgnoreCase(value) || "none".equalsIgnoreCase(value)) {
                    return false;
                }
            }
        }
        return !isDegenerateFaceUv(face);
    }

    /**
     * Fewer than four UV numbers is not treated as degenerate. Otherwise [4, 4, 4, 12] is
     * degenerate because its width is zero, while [4, 4, 12, 12] is not.
     */
    private boolean isDegenerateFaceUv(JsonObject face) {
        if (face == null) {
            return false;
        }
        JsonArray uv = getArray(face, "uv");
        if (uv == null || uv.size() < 4) {
            return false;
        }
        float u1 = getArrayFloat(uv, 0, 0.0f);
        float v1 = getArrayFloat(uv, 1, 0.0f);
        float u2 = getArrayFloat(uv, 2, u1);
        float v2 = getArrayFloat(uv, 3, v1);
        return Math.abs(u2 - u1) <= FACE_UV_EPSILON || Math.abs(v2 - v1) <= FACE_UV_EPSILON;
    }

    /**
     * Picks the texture offset for the cuboid: an explicit uv_offset wins, then for box UV an
     * origin inferred from the face rectangles, then the top-left corner of the first face with a
     * uv, checked north, south, east, west, up, down. The last resort is (0, 0), and values are
     * rounded to whole pixels.
     */
    private int[] getUvOrigin(JsonObject element, boolean boxUv, float sizeX, float sizeY, float sizeZ) {
        JsonArray uvOffset = getArray(element, "uv_offset");
        if (uvOffset != null && uvOffset.size() >= 2) {
            return new int[]{
                    Math.round(getArrayFloat(uvOffset, 0, 0.0f)),
                    Math.round(getArrayFloat(uvOffset, 1, 0.0f))
            };
        }

        JsonObject faces = getObject(element, "faces");
        if (faces != null) {
            if (boxUv) {
                int[] inferred = inferBoxUvOrigin(faces, Math.round(sizeX), Math.round(sizeY), Math.round(sizeZ));
                if (inferred != null) {
                    return inferred;
                }
            }

            for (String faceName : new String[]{"north", "south", "east", "west", "up", "down"}) {
                JsonObject face = getObject(faces, faceName);
                JsonArray uv = face == null ? null : getArray(face, "uv");
                if (uv != null && uv.size() >= 2) {
                    float u1 = getArrayFloat(uv, 0, 0.0f);
                    float v1 = getArrayFloat(uv, 1, 0.0f);
                    float u2 = getArrayFloat(uv, 2, u1);
                    float v2 = getArrayFloat(uv, 3, v1);
                    return new int[]{Math.round(Math.min(u1, u2)), Math.round(Math.min(v1, v2))};
                }
            }
        }

        return new int[]{0, 0};
    }

    /**
     * Works back from each face's UV rectangle to the box UV origin that would put it there, using
     * sizes rounded to integers, and returns the origin most faces agree on. For a box 8 wide, 8
     * tall and 4 deep at origin (16, 0), north is at (20, 4), south (32, 4), east (16, 4), west
     * (28, 4), up (20, 0) and down (28, 0); each offset maps back to (16, 0). Null when no face
     * gives a non-negative candidate.
     */
    private int[] inferBoxUvOrigin(JsonObject faces, int sizeX, int sizeY, int sizeZ) {
        if (faces == null) {
            return null;
        }

        Map<String, Integer> counts = new LinkedHashMap<>();
        int[] best = null;

        best = collectBoxUvCandidate(counts, best, getFaceRect(faces, "north"), -sizeZ, -sizeZ);
        best = collectBoxUvCandidate(counts, best, getFaceRect(faces, "south"), -(sizeZ + sizeX + sizeZ), -sizeZ);
        best = collectBoxUvCandidate(counts, best, getFaceRect(faces, "east"), 0, -sizeZ);
        best = collectBoxUvCandidate(counts, best, getFaceRect(faces, "west"), -(sizeZ + sizeX), -sizeZ);
        best = collectBoxUvCandidate(counts, best, getFaceRect(faces, "up"), -sizeZ, 0);
        best = collectBoxUvCandidate(counts, best, getFaceRect(faces, "down"), -(sizeZ + sizeX), 0);

        return best;
    }

    /**
     * Records one vote and returns the leading candidate. Candidates with a negative coordinate
     * are dropped, and a candidate replaces the best only with strictly more votes, so on a tie
     * the face checked earlier, north first, wins.
     */
    private int[] collectBoxUvCandidate(Map<String, Integer> counts, int[] best, int[] rect, int offsetU, int offsetV) {
        if (rect == null) {
            return best;
        }

        int candidateU = rect[0] + offsetU;
        int candidateV = rect[1] + offsetV;
        if (candidateU < 0 || candidateV < 0) {
            return best;
        }

        String key = candidateU + ":" + candidateV;
        int count = counts.getOrDefault(key, 0) + 1;
        counts.put(key, count);

        if (best != null) {
            int bestCount = counts.get(best[0] + ":" + best[1]);
            if (count <= bestCount) {
                return best;
            }
        }

        return new int[]{candidateU, candidateV};
    }

    /**
     * Top-left corner of a face's UV rectangle, rounded; needs four numbers and does not care in
     * which order the corners are given.
     */
    private int[] getFaceRect(JsonObject faces, String key) {
        JsonObject face = getObject(faces, key);
        JsonArray uv = face == null ? null : getArray(face, "uv");
        if (uv == null || uv.size() < 4) {
            return null;
        }

        float u1 = getArrayFloat(uv, 0, 0.0f);
        float v1 = getArrayFloat(uv, 1, 0.0f);
        float u2 = getArrayFloat(uv, 2, u1);
        float v2 = getArrayFloat(uv, 3, v1);
        return new int[]{Math.round(Math.min(u1, u2)), Math.round(Math.min(v1, v2))};
    }

    /**
     * Overwrites the texture coordinates of a freshly built cuboid's quads from the element's
     * per-face uv entries. Faces are keyed by direction through directionFromFaceKey, and each
     * quad is matched to a direction by the vector from comp_3185, within FACE_UV_EPSILON per
     * component. Quads without a match, and faces that are hidden or lack four UV numbers, keep
     * the coordinates the constructor gave them.
     */
    private void applyPerFaceUvIfPresent(
            JsonObject element,
            class_630.class_628 cuboid,
            float textureWidth,
            float textureHeight,
            ParsedTextureAtlas textureAtlas,
            boolean bedrockFaceConvention
    ) {
        JsonObject faces = getObject(element, "faces");
        if (faces == null || cuboid == null || cuboid.field_3649 == null) {
            return;
        }

        Map<class_2350, FaceUv> faceUvs = new HashMap<>();
        // Faces that name no texture use the atlas default key.
        String defaultTextureKey = textureAtlas == null ? null : textureAtlas.defaultTextureKey();
        putFaceUv(faceUvs, faces, "north", bedrockFaceConvention, defaultTextureKey);
        putFaceUv(faceUvs, faces, "south", bedrockFaceConvention, defaultTextureKey);
        putFaceUv(faceUvs, faces, "west", bedrockFaceConvention, defaultTextureKey);
        putFaceUv(faceUvs, faces, "east", bedrockFaceConvention, defaultTextureKey);
        putFaceUv(faceUvs, faces, "up", bedrockFaceConvention, defaultTextureKey);
        putFaceUv(faceUvs, faces, "down", bedrockFaceConvention, defaultTextureKey);

        if (faceUvs.isEmpty()) {
            return;
        }

        for (int i = 0; i < cuboid.field_3649.length; i++) {
            class_630.class_593 quad = cuboid.field_3649[i];
            if (quad == null) {
                continue;
            }

            class_2350 direction = directionFromVector(quad.comp_3185());
            if (direction == null) {
                continue;
            }

            FaceUv uv = faceUvs.get(direction);
            if (uv == null) {
                continue;
            }

            remapQuadVertices(quad.comp_3184(), uv, textureWidth, textureHeight, textureAtlas);
        }
    }

    /**
     * Records one face's UV rectangle under its direction, skipping hidden faces and those without
     * four numbers. The Bedrock offset is added before folding, so a Bedrock up face with rotation
     * 270 ends at 90, and a rotation such as 45 becomes 0.
     */
    private void putFaceUv(Map<class_2350, FaceUv> out, JsonObject faces, String key, boolean bedrockFaceConvention, String defaultTextureKey) {
        JsonObject face = getObject(faces, key);
        if (!isRenderableFace(face)) {
            return;
        }
        JsonArray uv = face == null ? null : getArray(face, "uv");
        if (uv == null || uv.size() < 4) {
            return;
        }

        class_2350 direction = directionFromFaceKey(key, bedrockFaceConvention);
        if (direction == null) {
            return;
        }

        out.put(direction, new FaceUv(
                getArrayFloat(uv, 0, 0.0f),
                getArrayFloat(uv, 1, 0.0f),
                getArrayFloat(uv, 2, 0.0f),
                getArrayFloat(uv, 3, 0.0f),
                normalizeFaceRotation(Math.round(getFloat(face, "rotation", 0.0f)) + bedrockFaceRotationOffset(key, bedrockFaceConvention)),
                getFaceTextureKey(face, defaultTextureKey)
        ));
    }

    /**
     * Bedrock up and down faces are turned half a revolution, applied together with the up/down
     * swap in directionFromFaceKey; other faces and non-Bedrock files get no offset.
     */
    private int bedrockFaceRotationOffset(String key, boolean bedrockFaceConvention) {
        if (!bedrockFaceConvention || key == null) {
            return 0;
        }
        return switch (key) {
            case "up", "down" -> 180;
            default -> 0;
        };
    }

    /**
     * Writes new UVs into the first four vertices, each replaced by method_2837. Coordinates move
     * into the face's atlas region if there is one, the corners are listed from (u2, v1) and
     * rotated by the face rotation, then divided by the full texture size; rotation 90 gives the
     * first vertex (u1, v1). For a texture at atlas x 64, 32 pixels wide with UV width 16, u = 8
     * maps to 64 + 8 / 16 * 32 = 80, and 80 / 96 in a 96-wide atlas is about 0.833.
     */
    private void remapQuadVertices(class_630.class_618[] vertices, FaceUv faceUv, float textureWidth, float textureHeight, ParsedTextureAtlas textureAtlas) {
        if (vertices == null || vertices.length < 4 || faceUv == null || textureWidth <= 0.0f || textureHeight <= 0.0f) {
            return;
        }

        float u1 = faceUv.u1();
        float v1 = faceUv.v1();
        float u2 = faceUv.u2();
        float v2 = faceUv.v2();

        TextureAtlasRegion region = resolveTextureRegion(textureAtlas, faceUv.textureKey());
        if (region != null) {
            u1 = mapAtlasU(region, u1);
            v1 = mapAtlasV(region, v1);
            u2 = mapAtlasU(region, u2);
            v2 = mapAtlasV(region, v2);
        }

        float[][] corners = {
                {u2, v1},
                {u1, v1},
                {u1, v2},
                {u2, v2}
        };

        // The rotation is already a multiple of 90 from normalizeFaceRotation, so this gives 0 to
        // 3 corner steps.
        int rotationSteps = Math.floorMod(faceUv.rotation() / 90, 4);
        for (int i = 0; i < 4; i++) {
            float[] uv = corners[(i + rotationSteps) % 4];
            vertices[i] = vertices[i].method_2837(uv[0] / textureWidth, uv[1] / textureHeight);
        }
    }

    /**
     * Picks the atlas region for a face: its own key if registered, else the atlas default, else
     * the first region in insertion order. Null only when there is no atlas or it has no regions,
     * so a key that matches nothing still maps onto some texture.
     */
    private TextureAtlasRegion resolveTextureRegion(ParsedTextureAtlas textureAtlas, String textureKey) {
        if (textureAtlas == null || textureAtlas.regions().isEmpty()) {
            return null;
        }
        if (textureKey != null && !textureKey.isBlank()) {
            TextureAtlasRegion direct = textureAtlas.regions().get(normalizeTextureKey(textureKey));
            if (direct != null) {
                return direct;
            }
        }
        if (textureAtlas.defaultTextureKey() != null && !textureAtlas.defaultTextureKey().isBlank()) {
            TextureAtlasRegion fallback = textureAtlas.regions().get(textureAtlas.defaultTextureKey());
            if (fallback != null) {
                return fallback;
            }
        }
        return textureAtlas.regions().values().stream().findFirst().orElse(null);
    }

    /**
     * uvWidth is at least 1, so a zero UV width stored in the region cannot divide by zero.
     */
    private float mapAtlasU(TextureAtlasRegion region, float u) {
        float uvWidth = Math.max(1, region.uvWidth());
        return region.atlasX() + (u / uvWidth) * region.atlasWidth();
    }

    /**
     * Same mapping as mapAtlasU on the vertical axis, with uvHeight at least 1.
     */
    private float mapAtlasV(TextureAtlasRegion region, float v) {
        float uvHeight = Math.max(1, region.uvHeight());
        return region.atlasY() + (v / uvHeight) * region.atlasHeight();
    }

    /**
     * Folds any angle into 0 to 359, so -90 becomes 270 and 450 becomes 90; angles that are not a
     * multiple of 90 drop to 0 because the corners can only be rotated in whole steps.
     */
    private int normalizeFaceRotation(int rotation) {
        int normalized = Math.floorMod(rotation, 360);
        return normalized % 90 == 0 ? normalized : 0;
    }

    /**
     * Reads the texture a face refers to: missing, null or true gives the default key and false
     * gives null. A number such as 2 gives "2" so it can match an index alias, and a string loses
     * its leading '#'. A non-primitive value throws inside and falls back to the default.
     */
    private String getFaceTextureKey(JsonObject face, String defaultTextureKey) {
        if (face == null || !face.has("texture")) {
            return defaultTextureKey;
        }
        try {
            JsonElement raw = face.get("texture");
            if (raw == null || raw.isJsonNull()) {
                return defaultTextureKey;
            }
            JsonPrimitive primitive = raw.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean() ? defaultTextureKey : null;
            }
            if (primitive.isNumber()) {
                return normalizeTextureKey(Integer.toString(raw.getAsInt()));
            }
            return normalizeTextureKey(raw.getAsString());
        } catch (Exception ignored) {
            return defaultTextureKey;
        }
    }

    /**
     * Returns the direction whose unit vector matches within FACE_UV_EPSILON per component, or
     * null when none does.
     */
    private static class_2350 directionFromVector(Vector3fc vector) {
        if (vector == null) {
            return null;
        }
        float eps = FACE_UV_EPSILON;
        for (class_2350 direction : class_2350.values()) {
            Vector3f unit = direction.method_23955();
            if (Math.abs(vector.x() - unit.x()) <= eps
                    && Math.abs(vector.y() - unit.y()) <= eps
                    && Math.abs(vector.z() - unit.z()) <= eps) {
                return direction;
            }
        }
        return null;
    }

    /**
     * Turns the top-level outliner entries into BbNodes, dropping entries that resolve to nothing.
     * Unnamed entries get part_1, part_2 and so on by position, and dropped entries still use up a
     * number.
     */
    private List<BbNode> parseOutliner(JsonObject root, Map<String, JsonObject> elementsByUuid, Map<String, JsonObject> groupsByUuid) {
        List<BbNode> nodes = new ArrayList<>();
        JsonArray outliner = getArray(root, "outliner");
        if (outliner == null) {
            return nodes;
        }
        int unnamedIndex = 1;
        for (JsonElement child : outliner) {
            BbNode node = parseOutlinerNode(child, elementsByUuid, groupsByUuid, "part_" + unnamedIndex++);
            if (node != null) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Resolves one outliner entry. A string is an element uuid; an object with from and to is an
     * inline cube; an object without children whose uuid names a known element is that element.
     * Anything else is a group whose name, origin and rotation come first from the entry and then
     * from the root groups array, so an entry may carry just a uuid and children. Children may be
     * an array, one string of uuids separated by commas or whitespace, or a single object; unnamed
     * children are named <parent>_1, <parent>_2.
     */
    private BbNode parseOutlinerNode(
            JsonElement element,
            Map<String, JsonObject> elementsByUuid,
            Map<String, JsonObject> groupsByUuid,
            String fallbackName
    ) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            String uuid = element.getAsString();
            JsonObject cube = elementsByUuid.get(uuid);
            JsonObject group = groupsByUuid.get(uuid);
            // The group name is only passed as the fallback; elementToNode prefers the element's
            // own name. An unknown uuid gives a null cube and therefore no node.
            return elementToNode(cube, firstNonBlank(getString(group, "name", ""), fallbackName));
        }
        if (!element.isJsonObject()) {
            return null;
        }

        JsonObject obj = element.getAsJsonObject();

        if (looksLikeCube(obj)) {
            return elementToNode(obj, fallbackName);
        }
        if (!obj.has("children") && obj.has("uuid")) {
            String uuid = getString(obj, "uuid", "");
            if (!uuid.isEmpty()) {
                JsonObject cube = elementsByUuid.get(uuid);
                if (cube != null) {
                    JsonObject group = groupsByUuid.get(uuid);
                    String name = firstNonBlank(getString(obj, "name", ""), getString(group, "name", ""), fallbackName);
                    return elementToNode(cube, name);
                }
            }
        }

        BbNode node = new BbNode();
        String nodeUuid = getString(obj, "uuid", "");
        JsonObject group = groupsByUuid.get(nodeUuid);
        node.name = firstNonBlank(getString(obj, "name", ""), getString(group, "name", ""), fallbackName);
        // The default origin (0, 24, 0) matches the model-space origin that convertPoint maps to
        // (0, 0, 0).
        node.origin = obj.has("origin")
                ? getVec3(obj, "origin", new float[]{0.0f, 24.0f, 0.0f})
                : getVec3(group, "origin", new float[]{0.0f, 24.0f, 0.0f});
        node.rotation = obj.has("rotation")
                ? getVec3(obj, "rotation", new float[]{0.0f, 0.0f, 0.0f})
                : getVec3(group, "rotation", new float[]{0.0f, 0.0f, 0.0f});

        JsonElement childrenElement = obj.get("children");
        if (childrenElement == null || childrenElement.isJsonNull()) {
            return node;
        }

        int unnamedIndex = 1;
        if (childrenElement.isJsonArray()) {
            JsonArray children = childrenElement.getAsJsonArray();
            for (JsonElement child : children) {
                BbNode childNode = parseOutlinerNode(child, elementsByUuid, groupsByUuid, node.name + "_" + unnamedIndex++);
                if (childNode != null) {
                    node.children.add(childNode);
                }
            }
        } else if (childrenElement.isJsonPrimitive()) {
            String rawChildren = childrenElement.getAsString();
            if (rawChildren == null || rawChildren.isBlank()) {
                return node;
            }
            String[] tokens = rawChildren.trim().split("[,\\s]+");
            for (String token : tokens) {
                if (token == null || token.isBlank()) {
                    continue;
                }
                BbNode childNode = parseOutlinerNode(
                        new JsonPrimitive(token),
                        elementsByUuid,
                        groupsByUuid,
                        node.name + "_" + unnamedIndex++
                );
                if (childNode != null) {
                    node.children.add(childNode);
                }
            }
        } else if (childrenElement.isJsonObject()) {
            BbNode childNode = parseOutlinerNode(childrenElement, elementsByUuid, groupsByUuid, node.name + "_" + unnamedIndex);
            if (childNode != null) {
                node.children.add(childNode);
            }
        }
        return node;
    }

    /**
     * An object with both from and to is treated as an inline cube and not as a group.
     */
    private static boolean looksLikeCube(JsonObject obj) {
        return obj.has("from") && obj.has("to");
    }

    /**
     * Wraps an element as a leaf node. Elements with visibility or export set to false, or without
     * from and to, give null. Without an explicit origin the pivot is the box centre, e.g. from
     * (0, 0, 0) to (4, 8, 2) gives (2, 4, 1).
     */
    private BbNode elementToNode(JsonObject element, String fallbackName) {
        if (element == null) {
            return null;
        }
        if (!getBoolean(element, "visibility", true) || !getBoolean(element, "export", true)) {
            return null;
        }

        float[] from = getVec3(element, "from", null);
        float[] to = getVec3(element, "to", null);
        if (from == null || to == null) {
            return null;
        }

        BbNode node = new BbNode();
        node.name = getString(element, "name", fallbackName);
        node.origin = getVec3(element, "origin", new float[]{(from[0] + to[0]) * 0.5f, (from[1] + to[1]) * 0.5f, (from[2] + to[2]) * 0.5f});
        node.rotation = getVec3(element, "rotation", new float[]{0.0f, 0.0f, 0.0f});
        node.element = element;
        return node;
    }

    /**
     * Indexes elements, or cubes when there is no elements array, by uuid in file order. An
     * element without a uuid gets a position-based key such as "1" or "2", and a later element
     * with a repeated uuid replaces the earlier one.
     */
    private Map<String, JsonObject> mapElements(JsonObject root) {
        Map<String, JsonObject> map = new LinkedHashMap<>();
        JsonArray elements = getArray(root, "elements");
        if (elements == null) {
            elements = getArray(root, "cubes");
        }
        if (elements == null) {
            return map;
        }
        for (JsonElement element : elements) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject obj = element.getAsJsonObject();
            String uuid = getString(obj, "uuid", "");
            if (uuid.isEmpty()) {
                uuid = Integer.toString(map.size() + 1);
            }
            map.put(uuid, obj);
        }
        return map;
    }

    /**
     * Groups without a uuid cannot be referenced and are skipped.
     */
    private Map<String, JsonObject> mapGroupsByUuid(JsonObject root) {
        Map<String, JsonObject> map = new LinkedHashMap<>();
        JsonArray groups = getArray(root, "groups");
        if (groups == null) {
            return map;
        }
        for (JsonElement group : groups) {
            if (!group.isJsonObject()) {
                continue;
            }
            JsonObject obj = group.getAsJsonObject();
            String uuid = getString(obj, "uuid", "");
            if (!uuid.isBlank()) {
                map.put(uuid, obj);
            }
        }
        return map;
    }

    /**
     * Loads the texture entries and packs the images side by side, top-aligned, into one new image
     * as wide as all widths together and as tall as the tallest. Images of 64 by 64 and 32 by 16
     * give a 96 by 64 atlas with regions at x 0 and x 64. Each region keeps its UV size so face
     * UVs can be scaled into it, and null comes back when nothing decodes. The finally block
     * closes each source image, and the atlas only when building failed, since on success it
     * belongs to the returned record.
     */
    private ParsedTextureAtlas decodeTextureAtlas(JsonObject root, Path modelPath, int fallbackUvWidth, int fallbackUvHeight) {
        JsonArray textures = getArray(root, "textures");
        if (textures == null || textures.isEmpty()) {
            return null;
        }

        List<TextureSource> decoded = new ArrayList<>();
        class_1011 atlas = null;
        boolean success = false;
        try {
            int index = 0;
            for (JsonElement textureElement : textures) {
                if (!textureElement.isJsonObject()) {
                    index++;
                    continue;
                }
                JsonObject textureObj = textureElement.getAsJsonObject();

                String source = getString(textureObj, "source", "");
                String relativePath = getString(textureObj, "relative_path", "");
                String absolutePath = getString(textureObj, "path", "");

                // The source field is tried first, then relative_path, then path, moving on while
                // no image has been read.
                class_1011 image = tryReadTextureSource(source, modelPath);
                if (image == null) {
                    image = tryReadTextureSource(relativePath, modelPath);
                }
                if (image == null) {
                    image = tryReadTextureSource(absolutePath, modelPath);
                }
                if (image == null) {
                    index++;
                    continue;
                }

                // UV size comes from uv_width, then width, then the project resolution passed in,
                // and only from the image itself when that size is not positive.
                int uvWidth = Math.max(1, Math.round(getFloat(textureObj, "uv_width", getFloat(textureObj, "width", fallbackUvWidth > 0 ? fallbackUvWidth : image.method_4307()))));
                int uvHeight = Math.max(1, Math.round(getFloat(textureObj, "uv_height", getFloat(textureObj, "height", fallbackUvHeight > 0 ? fallbackUvHeight : image.method_4323()))));

                decoded.add(new TextureSource(textureObj, image, index, uvWidth, uvHeight, getBoolean(textureObj, "use_as_default", false)));
                index++;
            }

            if (decoded.isEmpty()) {
                return null;
            }

            int atlasWidth = 0;
            int atlasHeight = 1;
            for (TextureSource source : decoded) {
                atlasWidth += source.image().method_4307();
                atlasHeight = Math.max(atlasHeight, source.image().method_4323());
            }

            atlas = new class_1011(atlasWidth, atlasHeight, false);
            Map<String, TextureAtlasRegion> regions = new LinkedHashMap<>();
            String defaultTextureKey = null;
            int atlasX = 0;
            for (TextureSource source : decoded) {
                source.image().method_47594(atlas, 0, 0, atlasX, 0, source.image().method_4307(), source.image().method_4323(), false, false);
                TextureAtlasRegion region = new TextureAtlasRegion(atlasX, 0, source.image().method_4307(), source.image().method_4323(), source.uvWidth(), source.uvHeight());
                registerTextureRegionAliases(regions, source.texture(), source.index(), region);
                String preferredKey = getPreferredTextureKey(source.texture(), source.index());
                // The first decoded texture is the default unless a later one has use_as_default,
                // in which case the last such texture wins.
                if (defaultTextureKey == null || source.useAsDefault()) {
                    defaultTextureKey = preferredKey;
                }
                atlasX += source.image().method_4307();
            }

            ParsedTextureAtlas parsed = new ParsedTextureAtlas(atlas, atlasWidth, atlasHeight, regions, defaultTextureKey);
            success = true;
            return parsed;
        } finally {
            for (TextureSource source : decoded) {
                try {
                    source.image().close();
                } catch (Exception ignored) {
                }
            }
            if (!success && atlas != null) {
                atlas.close();
            }
        }
    }

    /**
     * Makes a region reachable by each way a face may name its texture: array index, id, uuid,
     * name, relative path and path. On an exact key clash the later texture overwrites the earlier
     * one.
     */
    private void registerTextureRegionAliases(Map<String, TextureAtlasRegion> regions, JsonObject textureObj, int index, TextureAtlasRegion region) {
        registerTextureAlias(regions, Integer.toString(index), region);
        registerTextureAlias(regions, getString(textureObj, "id", ""), region);
        registerTextureAlias(regions, getString(textureObj, "uuid", ""), region);
        registerTextureAlias(regions, getString(textureObj, "name", ""), region);
        registerTextureAlias(regions, getString(textureObj, "relative_path", ""), region);
        registerTextureAlias(regions, getString(textureObj, "path", ""), region);
    }

    /**
     * Adds the key after stripping leading '#', and its extension-less form only if that form is
     * still free, so "skin.png" also answers to "skin" without displacing a texture whose key is
     * exactly "skin". Blank keys are not added.
     */
    private void registerTextureAlias(Map<String, TextureAtlasRegion> regions, String rawKey, TextureAtlasRegion region) {
        String key = normalizeTextureKey(rawKey);
        if (!key.isBlank()) {
            regions.put(key, region);
        }
        String stripped = stripExtension(key);
        if (!stripped.isBlank()) {
            regions.putIfAbsent(stripped, region);
        }
    }

    /**
     * Key used as the atlas default: the first non-blank of id, uuid and name, else the index, all
     * normalized; it is always one of the keys registerTextureRegionAliases added for the same
     * texture.
     */
    private String getPreferredTextureKey(JsonObject textureObj, int index) {
        String id = normalizeTextureKey(getString(textureObj, "id", ""));
        if (!id.isBlank()) {
            return id;
        }
        String uuid = normalizeTextureKey(getString(textureObj, "uuid", ""));
        if (!uuid.isBlank()) {
            return uuid;
        }
        String name = normalizeTextureKey(getString(textureObj, "name", ""));
        if (!name.isBlank()) {
            return name;
        }
        return normalizeTextureKey(Integer.toString(index));
    }

    /**
     * Reads an image from a data URI by Base64-decoding everything after the first comma, or from
     * a file path resolved against the model's folder when relative. Missing files, bad Base64 and
     * undecodable images give null, which lets the caller try the next field.
     */
    private class_1011 tryReadTextureSource(String source, Path modelPath) {
        if (source == null || source.isBlank()) {
            return null;
        }
        try {
            if (source.startsWith("data:")) {
                int comma = source.indexOf(',');
                if (comma <= 0 || comma + 1 >= source.length()) {
                    return null;
                }
                String encoded = source.substring(comma + 1);
                byte[] bytes = Base64.getDecoder().decode(encoded);
                try (InputStream in = new ByteArrayInputStream(bytes)) {
                    return class_1011.method_4309(in);
                }
            }

            Path candidate = Path.of(source);
            if (!candidate.isAbsolute() && modelPath.getParent() != null) {
                candidate = modelPath.getParent().resolve(candidate).normalize();
            }
            if (!Files.exists(candidate)) {
                return null;
            }
            try (InputStream in = Files.newInputStream(candidate)) {
                return class_1011.method_4309(in);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads index.json, or the legacy file when it is absent, into entries and aliases. Items may
     * be plain path strings or objects with path and modelId. Ids in range and not yet used are
     * kept; other entries get a fresh random id, and an out-of-range or duplicate id of at least
     * 1000 is aliased to it, so a stored 12000 might become 4821 with 12000 -> 4821 recorded. Any
     * such change, or reading the legacy file, marks the index as migrated.
     */
    private LoadedIndex readIndex() {
        Path indexPath = Files.exists(INDEX_PATH) ? INDEX_PATH : LEGACY_INDEX_PATH;
        boolean legacyIndex = indexPath.equals(LEGACY_INDEX_PATH);
        if (!Files.exists(indexPath)) {
            return new LoadedIndex(List.of(), Map.of(), false);
        }
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(indexPath));
            if (!parsed.isJsonArray()) {
                return new LoadedIndex(List.of(), Map.of(), false);
            }
            List<StoredIndexEntry> entries = new ArrayList<>();
            Map<Integer, Integer> aliases = new HashMap<>();
            Set<Integer> usedIds = new HashSet<>();
            boolean migrated = legacyIndex;
            JsonArray array = parsed.getAsJsonArray();
            for (JsonElement element : array) {
                if (element == null || element.isJsonNull()) {
                    continue;
                }
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                    String path = element.getAsString();
                    if (path == null || path.isBlank()) {
                        continue;
                    }
                    // allocateRandomModelId adds the returned id to usedIds, so later entries
                    // cannot receive the same one.
                    int modelId = allocateRandomModelId(usedIds);
                    if (modelId < CUSTOM_MODEL_BASE_ID) {
                        continue;
                    }
                    entries.add(new StoredIndexEntry(modelId, path));
                    migrated = true;
                    continue;
                }
                // Items that are neither path strings nor objects are dropped, and the file is
                // marked for rewriting.
                if (!element.isJsonObject()) {
                    migrated = true;
                    continue;
                }
                JsonObject obj = element.getAsJsonObject();
                // A malformed path or modelId value throws out of the loop, and the catch below
                // then treats the whole index as empty.
                String path = obj.has("path") ? obj.get("path").getAsString() : null;
                if (path == null || path.isBlank()) {
                    migrated = true;
                    continue;
                }
                int modelId = obj.has("modelId") ? obj.get("modelId").getAsInt() : -1;
                boolean keepExistingId = modelId >= CUSTOM_MODEL_BASE_ID
                        && modelId <= CUSTOM_MODEL_MAX_ID
                        && usedIds.add(modelId);
                if (!keepExistingId) {
                    int migratedId = allocateRandomModelId(usedIds);
                    if (migratedId < CUSTOM_MODEL_BASE_ID) {
                        continue;
                    }
                    if (modelId >= CUSTOM_MODEL_BASE_ID && modelId != migratedId) {
                        aliases.put(modelId, migratedId);
                    }
                    modelId = migratedId;
                    migrated = true;
                }
                entries.add(new StoredIndexEntry(modelId, path));
            }
            return new LoadedIndex(entries, aliases, migrated);
        } catch (Exception ignored) {
            return new LoadedIndex(List.of(), Map.of(), false);
        }
    }

    /**
     * Writes the local models in customOrder order as a Gson array of StoredIndexEntry, each with
     * its id and the package path when that file exists, else the source path. Synced models and
     * models with no usable path are left out. The whole file is rewritten, and failures are only
     * logged.
     */
    private void saveIndex() {
        List<StoredIndexEntry> entries = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (int modelId : customOrder) {
            if (!seen.add(modelId)) {
                continue;
            }
            RuntimeCustomModel model = modelsById.get(modelId);
            if (model != null && !model.synced) {
                String path = model.packagePath != null && !model.packagePath.isBlank() && Files.exists(Path.of(model.packagePath))
                        ? model.packagePath
                        : model.sourcePath;
                if (path != null && !path.isBlank()) {
                    entries.add(new StoredIndexEntry(modelId, path));
                }
            }
        }
        try {
            Files.createDirectories(INDEX_PATH.getParent());
            Files.writeString(INDEX_PATH, GSON.toJson(entries));
        } catch (Exception e) {
            Mannequin.LOGGER.warn("Failed to save model index", e);
        }
    }

    /**
     * Stores only renamed local models, keyed by package path when set, else source path;
     * idsBySourcePath holds both, so loadNames finds the model either way. After
     * restoreDefaultName the model's entry disappears on this save because unchanged names are
     * skipped.
     */
    private void saveNames() {
        Map<String, String> names = new LinkedHashMap<>();
        Set<Integer> seen = new HashSet<>();
        for (int modelId : customOrder) {
            if (!seen.add(modelId)) {
                continue;
            }
            RuntimeCustomModel model = modelsById.get(modelId);
            // Only store names for models that differ from their original import name
            if (model != null && !model.synced && model.sourcePath != null && !model.displayName.equals(model.originalDisplayName)) {
                String path = model.packagePath != null && !model.packagePath.isBlank() ? model.packagePath : model.sourcePath;
                names.put(path, model.displayName);
            }
        }
        try {
            Files.createDirectories(NAMES_INDEX_PATH.getParent());
            Files.writeString(NAMES_INDEX_PATH, GSON.toJson(names));
        } catch (Exception e) {
            Mannequin.LOGGER.warn("Failed to save model names", e);
        }
    }

    /**
     * Applies saved names to already-loaded models by path, so it must run after the imports in
     * loadPersisted. Paths that no longer match a model and blank names are ignored, and an
     * unreadable file is logged.
     */
    private void loadNames() {
        if (!Files.exists(NAMES_INDEX_PATH)) {
            return;
        }
        try {
            String json = Files.readString(NAMES_INDEX_PATH);
            Map<String, String> names = GSON.fromJson(json, NAME_MAP_TYPE);
            if (names == null) {
                return;
            }
            for (Map.Entry<String, String> e : names.entrySet()) {
                Integer modelId = idsBySourcePath.get(e.getKey());
                if (modelId != null) {
                    RuntimeCustomModel model = modelsById.get(modelId);
                    if (model != null && e.getValue() != null && !e.getValue().isBlank()) {
                        model.displayName = e.getValue();
                    }
                }
            }
        } catch (Exception e) {
            Mannequin.LOGGER.warn("Failed to load model names", e);
        }
    }

    /**
     * Trims the new name and saves the names file; unknown ids, synced models and blank names are
     * ignored.
     */
    public synchronized void renameModel(int modelId, String newName) {
        RuntimeCustomModel model = modelsById.get(resolveModelId(modelId));
        if (model == null || model.synced) {
            return;
        }
        if (newName == null || newName.isBlank()) {
            return;
        }
        model.displayName = newName.trim();
        saveNames();
    }

    public synchronized String getDefaultName(int modelId) {
        RuntimeCustomModel model = modelsById.get(resolveModelId(modelId));
        return model == null ? null : model.originalDisplayName;
    }

    public synchronized void restoreDefaultName(int modelId) {
        RuntimeCustomModel model = modelsById.get(resolveModelId(modelId));
        if (model == null || model.synced) {
            return;
        }
        model.displayName = model.originalDisplayName;
        saveNames();
    }

    /**
     * Removes a local model from memory, deletes its package only if it lies under PACKAGE_DIR and
     * rewrites both the index and names files. The original source file stays. Returns false for
     * unknown or synced ids.
     */
    public synchronized boolean deleteModel(int modelId) {
        int resolvedModelId = resolveModelId(modelId);
        RuntimeCustomModel model = modelsById.get(resolvedModelId);
        if (model == null || model.synced) {
            return false;
        }

        removeModelRuntime(resolvedModelId, model);

        // Delete the local package file
        deleteLocalPackageFile(model);

        saveIndex();
        saveNames();
        return true;
    }

    /**
     * Only changes in-memory state and files inside SYNC_CACHE_DIR; the index and names files are
     * left alone since saveIndex and saveNames skip synced models.
     */
    public synchronized boolean removeSyncedModel(int modelId) {
        int resolvedModelId = resolveModelId(modelId);
        RuntimeCustomModel model = modelsById.get(resolvedModelId);
        if (model == null || !model.synced) {
            return false;
        }
        removeModelRuntime(resolvedModelId, model);
        deleteSyncedCacheFiles(model);
        return true;
    }

    /**
     * Ids are collected first because removeModelRuntime removes from modelsById, which must not
     * change while its entries are being iterated. Afterwards every regular file in the sync cache
     * is deleted, including files no registered model points at.
     */
    public synchronized void clearSyncedModels() {
        List<Integer> syncedModelIds = new ArrayList<>();
        for (Map.Entry<Integer, RuntimeCustomModel> entry : modelsById.entrySet()) {
            RuntimeCustomModel model = entry.getValue();
            if (model != null && model.synced) {
                syncedModelIds.add(entry.getKey());
            }
        }
        for (int modelId : syncedModelIds) {
            RuntimeCustomModel model = modelsById.get(modelId);
            if (model != null && model.synced) {
                removeModelRuntime(modelId, model);
                deleteSyncedCacheFiles(model);
            }
        }
        deleteDirectoryContents(SYNC_CACHE_DIR);
    }

    /**
     * Undoes registration: both path keys, the order slot, the PoseRigs entry (set to null) and
     * any alias to or from the id are removed. Each uploaded texture id is passed to
     * client.method_1531().method_4615, except FALLBACK_TEXTURE, and the loop skips the primary id
     * so it is not passed twice.
     */
    private void removeModelRuntime(int resolvedModelId, RuntimeCustomModel model) {
        modelsById.remove(resolvedModelId);
        if (model.sourcePath != null) {
            idsBySourcePath.remove(model.sourcePath);
        }
        if (model.packagePath != null) {
            idsBySourcePath.remove(model.packagePath);
        }
        customOrder.removeIf(existingId -> existingId != null && existingId == resolvedModelId);
        PoseRigs.registerModelRig(resolvedModelId, null);
        modelIdAliases.entrySet().removeIf(entry -> entry.getKey() == resolvedModelId || entry.getValue() == resolvedModelId);

        class_310 client = class_310.method_1551();
        if (client != null && model.textureId != null && !model.textureId.equals(FALLBACK_TEXTURE)) {
            client.method_1531().method_4615(model.textureId);
        }
        if (client != null) {
            for (class_2960 id : model.textureIds) {
                if (id != null && !id.equals(model.textureId)) {
                    client.method_1531().method_4615(id);
                }
            }
        }
    }

    private void deleteLocalPackageFile(RuntimeCustomModel model) {
        deleteFileUnderDirectory(model.packagePath, PACKAGE_DIR);
    }

    private void deleteSyncedCacheFiles(RuntimeCustomModel model) {
        deleteFileUnderDirectory(model.packagePath, SYNC_CACHE_DIR);
        deleteFileUnderDirectory(model.sourcePath, SYNC_CACHE_DIR);
    }

    /**
     * Deletes a file only when its absolute, normalized path lies inside the given directory, with
     * '..' segments resolved before the check, so a source file imported from elsewhere stays on
     * disk. Blank paths and errors are ignored.
     */
    private void deleteFileUnderDirectory(String rawPath, Path directory) {
        if (rawPath == null || rawPath.isBlank()) {
            return;
        }
        try {
            Path path = Path.of(rawPath).toAbsolutePath().normalize();
            Path root = directory.toAbsolutePath().normalize();
            if (path.startsWith(root)) {
                Files.deleteIfExists(path);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes regular files directly inside the directory; subdirectories and their contents stay.
     * Per-file and listing errors are ignored.
     */
    private void deleteDirectoryContents(Path directory) {
        if (directory == null || !Files.exists(directory)) {
            return;
        }
        try (Stream<Path> stream = Files.list(directory)) {
            stream.forEach(path -> {
                try {
                    if (Files.isRegularFile(path)) {
                        Files.deleteIfExists(path);
                    }
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Puts the id first in customOrder, removing any earlier occurrence.
     */
    private void moveToFront(int modelId) {
        setCustomOrderPosition(modelId, true);
    }

    /**
     * Removes any existing occurrence first, so re-importing moves a model instead of listing it
     * twice; prepend puts it at index 0, otherwise it goes to the end.
     */
    private void setCustomOrderPosition(int modelId, boolean prepend) {
        customOrder.removeIf(existingId -> existingId != null && existingId == modelId);
        if (prepend) {
            customOrder.add(0, modelId);
        } else {
            customOrder.add(modelId);
        }
    }

    /**
     * Aliases below the id range and aliases to themselves are ignored.
     */
    private void registerModelAlias(int aliasId, int modelId) {
        if (aliasId < CUSTOM_MODEL_BASE_ID || aliasId == modelId) {
            return;
        }
        modelIdAliases.put(aliasId, modelId);
    }

    /**
     * Follows alias links until an id with no alias, e.g. 1500 -> 2300 -> 4100 returns 4100. The
     * seen set stops cycles: with 1500 -> 2300 -> 1500 the walk halts when 1500 comes round again
     * and returns 1500. Ids without aliases are returned as given.
     */
    private int resolveModelId(int modelId) {
        int resolved = modelId;
        Set<Integer> seen = new HashSet<>();
        while (modelIdAliases.containsKey(resolved) && seen.add(resolved)) {
            resolved = modelIdAliases.get(resolved);
        }
        return resolved;
    }

    /**
     * Avoids ids of registered models and ids used as alias keys, so a new model cannot be
     * redirected away by resolveModelId. Works on a copy, so nothing is reserved until the id is
     * registered.
     */
    private int allocateRandomModelId() {
        Set<Integer> usedIds = new HashSet<>(modelsById.keySet());
        usedIds.addAll(modelIdAliases.keySet());
        return allocateRandomModelId(usedIds);
    }

    /**
     * Tries 64 random ids in range, then scans up from 1000 for the first free one, and returns -1
     * once all 9000 are taken. The chosen id is added to usedIds, which readIndex relies on so the
     * same id is not given out twice.
     */
    private int allocateRandomModelId(Set<Integer> usedIds) {
        int rangeSize = CUSTOM_MODEL_MAX_ID - CUSTOM_MODEL_BASE_ID + 1;
        if (usedIds.size() >= rangeSize) {
            return -1;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < 64; attempt++) {
            int candidate = random.nextInt(CUSTOM_MODEL_BASE_ID, CUSTOM_MODEL_MAX_ID + 1);
            if (usedIds.add(candidate)) {
                return candidate;
            }
        }
        for (int candidate = CUSTOM_MODEL_BASE_ID; candidate <= CUSTOM_MODEL_MAX_ID; candidate++) {
            if (usedIds.add(candidate)) {
                return candidate;
            }
        }
        return -1;
    }

    /**
     * Absolute, normalized path string used as the idsBySourcePath key; null for a null path or
     * when resolving fails.
     */
    private static String normalizePath(Path path) {
        if (path == null) {
            return null;
        }
        try {
            return path.toAbsolutePath().normalize().toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Null-tolerant JSON readers: a missing parent, key or wrong type gives null here and the
     * fallback in the value readers below, so optional fields do not throw.
     */
    private static JsonObject getObject(JsonObject obj, String key) {
        if (obj == null || key == null || !obj.has(key)) {
            return null;
        }
        JsonElement element = obj.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonArray getArray(JsonObject obj, String key) {
        if (obj == null || key == null || !obj.has(key)) {
            return null;
        }
        JsonElement element = obj.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /**
     * Numbers and booleans come back as their text; objects and JSON null give the fallback.
     */
    private static String getString(JsonObject obj, String key, String fallback) {
        if (obj == null || key == null || !obj.has(key)) {
            return fallback;
        }
        try {
            return obj.get(key).getAsString();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Numeric strings such as "1.5" also parse; non-numeric values give the fallback.
     */
    private static float getFloat(JsonObject obj, String key, float fallback) {
        if (obj == null || key == null || !obj.has(key)) {
            return fallback;
        }
        try {
            return obj.get(key).getAsFloat();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Gson reads a string or number primitive through Boolean.parseBoolean, so "true" is true and
     * any other such value, "1" included, reads as false instead of the fallback.
     */
    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        if (obj == null || key == null || !obj.has(key)) {
            return fallback;
        }
        try {
            return obj.get(key).getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Accepts an array of at least three values, a string like "1, 2, 3" or "[1 2 3]", or an {x,
     * y, z} object. Shorter arrays, null and other shapes give the fallback; a bad array item or
     * missing object component falls back per component, to 0 when the fallback itself is null.
     */
    private static float[] getVec3(JsonObject obj, String key, float[] fallback) {
        if (obj == null || key == null || !obj.has(key)) {
            return fallback;
        }
        JsonElement raw = obj.get(key);
        if (raw == null || raw.isJsonNull()) {
            return fallback;
        }

        // Common case: JsonArray [x,y,z]
        if (raw.isJsonArray()) {
            JsonArray array = raw.getAsJsonArray();
            if (array.size() < 3) {
                return fallback;
            }
            return new float[]{
                    getArrayFloat(array, 0, fallback != null ? fallback[0] : 0.0f),
                    getArrayFloat(array, 1, fallback != null ? fallback[1] : 0.0f),
                    getArrayFloat(array, 2, fallback != null ? fallback[2] : 0.0f)
            };
        }

        // Support other variants for robustness:
        // - JsonPrimitive string "x,y,z" or "[x,y,z]"
        // - JsonObject {"x":..., "y":..., "z":...}
        if (raw.isJsonPrimitive()) {
            try {
                return parseVec3String(raw.getAsString(), fallback);
            } catch (Exception ignored) {
                return fallback;
            }
        }

        if (raw.isJsonObject()) {
            JsonObject vecObj = raw.getAsJsonObject();
            return new float[]{
                    getFloat(vecObj, "x", fallback != null ? fallback[0] : 0.0f),
                    getFloat(vecObj, "y", fallback != null ? fallback[1] : 0.0f),
                    getFloat(vecObj, "z", fallback != null ? fallback[2] : 0.0f)
            };
        }

        return fallback;
    }

    /**
     * Brackets become spaces and the rest splits on commas or whitespace, so "[1, 2.5, -3]" gives
     * (1, 2.5, -3). Tokens beyond three are ignored, and any unparsable token returns the whole
     * fallback.
     */
    private static float[] parseVec3String(String raw, float[] fallback) {
        if (raw == null) {
            return fallback;
        }
        String cleaned = raw.replace('[', ' ')
                .replace(']', ' ')
                .trim();
        if (cleaned.isEmpty()) {
            return fallback;
        }
        String[] tokens = cleaned.split("[,\\s]+");
        if (tokens.length < 3) {
            return fallback;
        }

        float fx = fallback != null ? fallback[0] : 0.0f;
        float fy = fallback != null ? fallback[1] : 0.0f;
        float fz = fallback != null ? fallback[2] : 0.0f;

        try {
            fx = Float.parseFloat(tokens[0]);
            fy = Float.parseFloat(tokens[1]);
            fz = Float.parseFloat(tokens[2]);
        } catch (Exception ignored) {
            return fallback;
        }

        return new float[]{fx, fy, fz};
    }

    /**
     * Out-of-range indexes and values that are not numbers give the fallback.
     */
    private static float getArrayFloat(JsonArray array, int index, float fallback) {
        if (array == null || index < 0 || index >= array.size()) {
            return fallback;
        }
        try {
            return array.get(index).getAsFloat();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Removes the last extension; a leading dot counts as part of the name, so ".png" stays ".png"
     * while "skin.png" becomes "skin". Null or blank input gives the empty string.
     */
    private static String stripExtension(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        if (dot <= 0) {
            return fileName;
        }
        return fileName.substring(0, dot);
    }

    /**
     * Trims and drops leading '#' characters, so "  ##skin " becomes "skin"; null becomes the
     * empty string, which callers treat as no key.
     */
    private static String normalizeTextureKey(String key) {
        if (key == null) {
            return "";
        }
        String normalized = key.trim();
        while (normalized.startsWith("#")) {
            normalized = normalized.substring(1);
        }
        return normalized.trim();
    }

    /**
     * Replaces both kinds of path separator, so "arm/left" becomes "arm_left"; null or blank names
     * become "part".
     */
    private static String normalizePartName(String key) {
        if (key == null || key.isBlank()) {
            return "part";
        }
        String normalized = key.trim().replace('/', '_').replace('\\', '_');
        return normalized.isBlank() ? "part" : normalized;
    }

    /**
     * Returns the first argument with visible text, or the empty string when there is none.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }
}
