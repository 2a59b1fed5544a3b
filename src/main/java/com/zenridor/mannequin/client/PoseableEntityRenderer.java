/*
 * Renders the posable entity by choosing a model for the entity's numeric model type, posing it
 * from the pose and translation arrays copied into the render state, and submitting it together
 * with the registered feature layers. The state update copies everything from the entity once per
 * frame; the submit call then branches between particle emitters, item displays, block displays,
 * custom meshes, biped models and mapped or generated models. The same submit path serves the
 * world, GUI previews and gizmo ghosts: ghosts and previews go through VcpBridgeRenderQueue, which
 * draws at once into a vertex consumer provider, while part-map and GPU-pick passes replace
 * textures with flat per-part colours. Thread-locals carry the current model part and held-item
 * colour between the part-map hooks and PartMapQueue, and static caches keep texture pixels and
 * the no-fog uniform block.
 */
package com.zenridor.mannequin.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.feature.PoseableBoggedOverlayFeature;
import com.zenridor.mannequin.client.feature.PoseableBreezeEyesFeature;
import com.zenridor.mannequin.client.feature.PoseableBreezeWindFeature;
import com.zenridor.mannequin.client.feature.PoseableCapeFeature;
import com.zenridor.mannequin.client.feature.PoseableCatCollarFeature;
import com.zenridor.mannequin.client.feature.PoseableDrownedOverlayFeature;
import com.zenridor.mannequin.client.feature.PoseableElytraFeature;
import com.zenridor.mannequin.client.feature.PoseableEmissiveFeature;
import com.zenridor.mannequin.client.feature.PoseableHappyGhastHarnessFeature;
import com.zenridor.mannequin.client.feature.PoseableHeadItemFeature;
import com.zenridor.mannequin.client.feature.PoseableHeldItemFeature;
import com.zenridor.mannequin.client.feature.PoseableLlamaDecorFeature;
import com.zenridor.mannequin.client.feature.PoseableMooshroomMushroomFeature;
import com.zenridor.mannequin.client.feature.PoseablePhantomEyesFeature;
import com.zenridor.mannequin.client.feature.PoseableSheepWoolFeature;
import com.zenridor.mannequin.client.feature.PoseableSlimeOuterFeature;
import com.zenridor.mannequin.client.feature.PoseableSnowGolemPumpkinFeature;
import com.zenridor.mannequin.client.feature.PoseableSpiderEyesFeature;
import com.zenridor.mannequin.client.feature.PoseableStrayOverlayFeature;
import com.zenridor.mannequin.client.feature.PoseableTropicalFishPatternFeature;
import com.zenridor.mannequin.client.feature.PoseableVillagerClothingFeature;
import com.zenridor.mannequin.client.feature.PoseableWolfArmorFeature;
import com.zenridor.mannequin.client.feature.PoseableWolfCollarFeature;
import com.zenridor.mannequin.client.feature.PoseableZombieVillagerClothingFeature;
import com.zenridor.mannequin.client.mob.GeneratedMobDefinition;
import com.zenridor.mannequin.client.mob.GeneratedMobMaterial;
import com.zenridor.mannequin.client.mob.GeneratedMobMaterialFactory;
import com.zenridor.mannequin.client.mob.GeneratedMobRegistry;
import com.zenridor.mannequin.client.model.runtime.CustomMeshPoseModel;
import com.zenridor.mannequin.client.outline.UniversalOutlineGenerator;
import com.zenridor.mannequin.client.rig.AutoRigExtractor;
import com.zenridor.mannequin.client.rig.PoseRig;
import com.zenridor.mannequin.client.rig.PoseRigs;
import com.zenridor.mannequin.client.rig.PoseTransforms;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10042;
import net.minecraft.class_10442;
import net.minecraft.class_10444;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_11659;
import net.minecraft.class_11661;
import net.minecraft.class_11683;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2190;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3879;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4696;
import net.minecraft.class_5601;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_778;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_8973;
import net.minecraft.class_922;
import net.minecraft.class_9334;
import net.minecraft.class_970;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.system.MemoryStack;

/**
 * Renderer of the posable entity: picks the model for the entity's model type, poses it from the
 * pose arrays and submits it with its feature layers. Also hosts the render-pass hooks that the
 * mixins, the GUI previews and the gizmo ghosts call.
 */
@Environment(EnvType.CLIENT)
public class PoseableEntityRenderer
        extends class_922<PoseableEntity, PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> {
    /**
     * While set, the client's immediate buffer hands out this provider's buffers instead
     * (ImmediateCaptureMixin). The GUI bridge sets it around each submit it executes.
     */
    public static final ThreadLocal<class_4597> GLOBAL_VCP_INTERCEPT = new ThreadLocal<>();

    /**
     * Plain texture every flat-colour pass draws on, so the vertex colour alone decides a pixel's
     * colour in the part map and pick buffer.
     */
    private static final class_2960 PART_MAP_TEXTURE = class_2960.method_60656("textures/misc/white.png");
    /**
     * Alpha of the whole ghost; VcpBridgeRenderQueue scales each colour's alpha by this over 0xFF,
     * so an opaque colour ends with alpha 0x60.
     */
    private static final int GHOST_ALPHA = 0x60;
    /**
     * Alpha of the second ghost draw that repeats only the moved parts, higher than GHOST_ALPHA so
     * they stand out over the first draw.
     */
    private static final int GHOST_MOVED_ALPHA = 0xB0;
    /**
     * Per-thread stack of the model parts currently being drawn in the part-map pass; PartMapQueue
     * takes its flat colour from the top entry.
     */
    private static final ThreadLocal<Deque<class_630>> PART_MAP_MODEL_PARTS = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Per-thread colour for a held item in the part map; while set, PartMapQueue uses it instead
     * of a per-part colour, and null means no item is running.
     */
    private static final ThreadLocal<Integer> PART_MAP_ITEM_BASE = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> PADDED_PART_MAP_ITEM_ATLAS = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Decoded pixels of resource textures, kept for the life of the process; the map is concurrent
     * because picking may read it from more than one thread.
     */
    private static final Map<class_2960, class_1011> TEXTURE_PIXELS = new ConcurrentHashMap<>();
    /**
     * Written by setSelectionOutlineThickness and read on each selection mask; volatile so a
     * change made on another thread is seen by the next render.
     */
    private static volatile float selectionOutlineThickness = 0.02F;
    /**
     * Byte size of the no-fog uniform block: one vec4 colour then six floats, laid out by
     * Std140Builder.
     */
    private static final int FOG_UBO_SIZE = 48;
    /**
     * Created on first use by getNoFogSlice and then reused for every later call.
     */
    private static GpuBufferSlice noFogSlice;

    /**
     * Root of the default biped layer; it is the fallback when a zombie, skeleton or drowned layer
     * is missing, and mapped and generated models receive it too.
     */
    private final class_630 dummyBipedRoot;
    private final PoseableEntityModel wideModel;
    private final PoseableEntityModel slimModel;
    private final PoseableZombieModel zombieModel;
    private final PoseableZombieModel zombieVillagerModel;
    private final PoseableSkeletonModel skeletonModel;
    private final PoseableDrownedModel drownedModel;
    /**
     * Generated mob models by model type, built once per type on the first draw that has a world.
     */
    private final Map<Integer, GeneratedMobMaterial> generatedMaterials = new HashMap<>();
    /**
     * Model types whose generated model could not be built; generatedMaterial never tries them
     * again.
     */
    private final Set<Integer> failedMaterials = new HashSet<>();
    /**
     * Live texture lookups by entity type; a null value is stored too, so a failed lookup is not
     * repeated.
     */
    private final Map<class_1299<?>, class_2960> liveTextures = new HashMap<>();

    public PoseableEntityRenderer(class_5617.class_5618 ctx) {
        // The wide player model is built first so it can be passed to the superclass as the
        // default model and kept as wideModel.
        this(ctx, new PoseableEntityModel(ctx.method_32167(class_5602.field_27577), false));
    }

    private PoseableEntityRenderer(class_5617.class_5618 ctx, PoseableEntityModel defaultModel) {
        super(ctx, defaultModel, 0.5F);
        this.wideModel = defaultModel;
        this.dummyBipedRoot = ctx.method_32167(class_5602.field_27577);
        // Each biped model falls back to the default biped root when its layer is absent, so these
        // fields are never built from a null root.
        this.slimModel = new PoseableEntityModel(part(ctx, "player_slim", "main", this.dummyBipedRoot), true);
        this.zombieModel = new PoseableZombieModel(part(ctx, "zombie", "main", this.dummyBipedRoot));
        this.zombieVillagerModel = new PoseableZombieModel(part(ctx, "zombie_villager", "main", this.dummyBipedRoot));
        this.skeletonModel = new PoseableSkeletonModel(part(ctx, "skeleton", "main", this.dummyBipedRoot));
        this.drownedModel = new PoseableDrownedModel(part(ctx, "drowned", "main", this.dummyBipedRoot));

        // Overlays and clothing drawn on a biped body.
        this.method_4046(new PoseableStrayOverlayFeature(this, new PoseableSkeletonModel(part(ctx, "stray", "outer", this.dummyBipedRoot))));
        // Overlay feature layers get their own model instances built from the outer layers,
        // separate from the base models chosen in selectModel.
        this.method_4046(new PoseableBoggedOverlayFeature(this, new PoseableSkeletonModel(part(ctx, "bogged", "outer", this.dummyBipedRoot))));
        this.method_4046(new PoseableDrownedOverlayFeature(this, new PoseableDrownedModel(part(ctx, "drowned", "outer", this.dummyBipedRoot))));
        // The clothing feature shares the zombie villager base model, so it draws on the same
        // instance selectModel returns for that type.
        this.method_4046(new PoseableZombieVillagerClothingFeature(this, this.zombieVillagerModel));
        // Player-only layers and the ones that follow the context model.
        this.method_4046(new PoseableCapeFeature(this, ctx.method_32170()));
        this.method_4046(new PoseableElytraFeature(this, ctx.method_32170(), ctx.method_64072()));
        this.method_4046(new PoseableHeadItemFeature(this, ctx.method_32170(), ctx.method_72958()));
        this.method_4046(new PoseableHeldItemFeature(this));
        this.method_4046(new PoseableCatCollarFeature(this));
        this.method_4046(new PoseableWolfCollarFeature(this));
        this.method_4046(new PoseableSpiderEyesFeature(this));
        this.method_4046(new PoseableHappyGhastHarnessFeature(this, ctx.method_64072()));
        // Mob layers on mapped models; a layer the model set lacks leaves its feature out.
        addMappedFeature(ctx, "breeze", "main", false, breeze -> new PoseableBreezeEyesFeature(this, breeze));
        // A null fallback means the wind feature is skipped when the layer is missing; this layer
        // gets a class_8973 model rather than a mapped one.
        class_630 breezeWind = part(ctx, "breeze_wind", "main", null);
        if (breezeWind != null) {
            this.method_4046(new PoseableBreezeWindFeature(this, new class_8973(breezeWind)));
        }
        // Villager and enderman roots are rigged with the humanoid extractor, every other mapped
        // layer here with the generic one.
        addMappedFeature(ctx, "villager", "main", true, villager -> new PoseableVillagerClothingFeature(this, villager));
        addMappedFeature(ctx, "sheep", "wool", false, wool -> new PoseableSheepWoolFeature(this, wool));
        addMappedFeature(ctx, "slime", "outer", false, slimeOuter -> new PoseableSlimeOuterFeature(this, slimeOuter));
        addMappedFeature(ctx, "phantom", "main", false, phantom -> new PoseablePhantomEyesFeature(this, phantom));
        PoseableMappedModel fishSmall = mapped(ctx, "tropical_fish_small", "pattern", false);
        PoseableMappedModel fishLarge = mapped(ctx, "tropical_fish_large", "pattern", false);
        // The fish pattern feature needs both body sizes; if either layer fails to load or rig,
        // the feature is not added.
        if (fishSmall != null && fishLarge != null) {
            this.method_4046(new PoseableTropicalFishPatternFeature(this, fishSmall, fishLarge));
        }
        addMappedFeature(ctx, "mooshroom", "main", false, mooshroom -> new PoseableMooshroomMushroomFeature(this, mooshroom, ctx.method_43337()));
        addMappedFeature(ctx, "snow_golem", "main", false, snowGolem -> new PoseableSnowGolemPumpkinFeature(this, snowGolem, ctx.method_43337()));
        addMappedFeature(ctx, "llama", "decor", false, llamaDecor -> new PoseableLlamaDecorFeature(this, ctx.method_64072(), llamaDecor));
        addMappedFeature(ctx, "wolf", "armor", false, wolfArmor -> new PoseableWolfArmorFeature(this, ctx.method_64072(), wolfArmor));
        addMappedFeature(ctx, "enderman", "main", true, enderman -> new PoseableEmissiveFeature(this, NpcModelType.ENDERMAN, enderman,
                class_2960.method_60656("textures/entity/enderman/enderman_eyes.png"), class_12249::method_76014));
        String[][] overlayLayers = {
                {"horse", "armor"}, {"nautilus", "armor"}, {"horse", "saddle"}, {"nautilus", "saddle"},
                {"donkey", "saddle"}, {"mule", "saddle"}, {"camel", "saddle"}, {"skeleton_horse", "saddle"},
                {"zombie_horse", "saddle"}, {"pig", "saddle"}, {"strider", "saddle"}};
        // Filled in the same order as overlayLayers, since the installer takes the models by
        // position.
        PoseableMappedModel[] overlayModels = new PoseableMappedModel[overlayLayers.length];
        boolean allOverlays = true;
        for (int i = 0; i < overlayLayers.length; i++) {
            overlayModels[i] = mapped(ctx, overlayLayers[i][0], overlayLayers[i][1], false);
            // Stays true only when every one of the eleven layers loaded and produced a rig.
            allOverlays &= overlayModels[i] != null;
        }
        // The installer takes all eleven models at once; without every layer it is left out.
        if (allOverlays) {
            // The eleven models are passed positionally in overlayLayers order: horse armor first
            // and strider saddle last.
            PoseableEquipmentOverlayInstaller.install(this, ctx.method_64072(), new PoseableEquipmentOverlayInstaller.EquipmentOverlayModels(
                    overlayModels[0], overlayModels[1], overlayModels[2], overlayModels[3], overlayModels[4], overlayModels[5],
                    overlayModels[6], overlayModels[7], overlayModels[8], overlayModels[9], overlayModels[10]));
        }
    }

    /**
     * Looks up an entity's model layer by name; a missing layer, whether null or thrown, yields
     * the fallback, and only the thrown case is logged.
     */
    private static class_630 part(class_5617.class_5618 ctx, String entity, String layer, class_630 fallback) {
        try {
            class_630 part = ctx.method_32167(new class_5601(class_2960.method_60656(entity), layer));
            return part != null ? part : fallback;
        } catch (RuntimeException e) {
            Mannequin.LOGGER.warn("No model layer {}#{}", entity, layer);
            return fallback;
        }
    }

    /**
     * Builds a mapped model from a layer, returning null when the layer is missing or the rig
     * extractor returns null, so callers can skip the feature.
     */
    private PoseableMappedModel mapped(class_5617.class_5618 ctx, String entity, String layer, boolean humanoid) {
        class_630 root = part(ctx, entity, layer, null);
        if (root == null) {
            return null;
        }
        PoseRig rig = humanoid ? AutoRigExtractor.extractHumanoid(root) : AutoRigExtractor.extractGeneric(root);
        return rig == null ? null : new PoseableMappedModel(this.dummyBipedRoot, root, rig);
    }

    /** Adds the feature built on the mapped model of that layer, or nothing when the layer is missing. */
    private void addMappedFeature(class_5617.class_5618 ctx, String entity, String layer, boolean humanoid,
            java.util.function.Function<PoseableMappedModel, class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>>> feature) {
        PoseableMappedModel model = mapped(ctx, entity, layer, humanoid);
        if (model != null) {
            this.method_4046(feature.apply(model));
        }
    }

    /**
     * Lets code outside this class, such as PoseableEquipmentOverlayInstaller, add a feature layer
     * through the protected method_4046.
     */
    void installFeature(class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> feature) {
        this.method_4046(feature);
    }

    // ── Render state ──────────────────────────────────────────────────────────

    @Override
    public PoseableEntityRenderState method_55269() {
        // A fresh state per call; ghostState relies on this so ghost overrides never touch a state
        // the world render is using.
        return new PoseableEntityRenderState();
    }

    /**
     * Copies everything a frame needs from the entity into the state, so the submit path reads
     * only the state.
     */
    @Override
    public void method_62355(PoseableEntity entity, PoseableEntityRenderState state, float tickDelta) {
        // Super's update reads the shadow radius into the state, so it is this entity's by then.
        this.field_4673 = entity.hasNoShadow() ? 0.0F
                : 0.5F * Math.abs(entity.getPoseScale()) * PoseTransforms.getModelBaseScale(entity.getNpcModelType(), entity.getNpcVariant());
        // The shadow radius field must hold this entity's value before super reads it; e.g. pose
        // scale -2 with base scale 1 gives 0.5 × 2 × 1 = 1.0, while a shadowless entity gets 0.
        super.method_62355(entity, state, tickDelta);
        state.entityId = entity.method_5628();
        // Copies one pose value and one translation value per slot for every slot of the state's
        // poseData array, so translationData is assumed to be at least that long.
        for (int i = 0; i < state.poseData.length; i++) {
            state.poseData[i] = entity.getPoseData(i);
            state.translationData[i] = entity.getTranslationData(i);
        }
        int modelType = entity.getNpcModelType();
        state.npcModelType = modelType;
        // Stored once here so selectModel, the texture tint and features compare against the
        // resolved feature type rather than the raw id.
        state.featureModelType = getEffectiveFeatureModelType(modelType);
        state.npcVariant = entity.getNpcVariant();
        state.villagerProfession = entity.getVillagerProfession();
        state.villagerLevel = entity.getVillagerLevel();
        state.armMode = entity.getArmMode();
        state.angered = entity.isAngered();
        state.scale = entity.getPoseScale();
        state.field_53446 = entity.method_73188();
        state.field_53410 = entity.isNpcSneaking();
        state.field_53460 = entity.hasNpcHurtOverlay();
        state.idleAnimationEnabled = entity.hasNpcBreathing();
        state.entityFeaturesEnabled = entity.hasNpcEntityFeatures();
        state.noShadow = entity.hasNoShadow();
        // Age plus the partial tick gives a smooth, fractional time for idle animation.
        state.actualAge = entity.field_6012 + tickDelta;
        state.hiddenPartsRaw = entity.getHiddenPartsRaw();
        state.npcLabel = entity.getNpcLabel();
        state.nametagVisible = entity.isNpcNametagVisible();
        state.blockStateId = entity.getBlockStateId();
        state.particleSettings = entity.getParticleSettings();

        // Equipment, as the biped renderers fill it.
        state.field_55309 = entity.method_6118(class_1304.field_6169).method_7972();
        state.field_53418 = entity.method_6118(class_1304.field_6174).method_7972();
        state.field_53419 = entity.method_6118(class_1304.field_6172).method_7972();
        state.field_53420 = entity.method_6118(class_1304.field_6166).method_7972();
        state.equippedBodyStack = entity.method_6118(class_1304.field_48824).method_7972();
        state.equippedSaddleStack = entity.method_6118(class_1304.field_55946).method_7972();
        class_1799 mainHand = entity.method_6118(class_1304.field_6173);
        class_1799 offHand = entity.method_6118(class_1304.field_6171);
        class_10442 itemModels = class_310.method_1551().method_65386();
        updateHeadItem(itemModels, state, entity);
        // The item display keeps its item in itemDisplayStack and the right-hand item state,
        // leaves both hand stacks empty and clears the left-hand item state.
        if (modelType == NpcModelType.ITEM_DISPLAY.id()) {
            // The item display floats its main-hand item instead of holding it.
            state.itemDisplayStack = mainHand.method_7972();
            state.previewRightHandStack = class_1799.field_8037;
            state.previewLeftHandStack = class_1799.field_8037;
            itemModels.method_65597(state.previewRightHandItemState, mainHand, class_811.field_4315, entity);
            state.previewLeftHandItemState.method_65605();
            // The display scale comes from the item in the field_4320 context, while the item
            // state drawn uses field_4315.
            updateItemDisplayScaleSource(itemModels, state, mainHand, entity, class_811.field_4320);
        } else {
            state.itemDisplayStack = class_1799.field_8037;
            state.previewRightHandStack = mainHand.method_7972();
            state.previewLeftHandStack = offHand.method_7972();
            itemModels.method_65597(state.previewRightHandItemState, mainHand, class_811.field_4320, entity);
            itemModels.method_65597(state.previewLeftHandItemState, offHand, class_811.field_4323, entity);
            // Non-display types reset the display scale to 1 so a state reused after an item
            // display does not keep the old scale.
            resetItemDisplayScale(state);
        }

        // Skin state (including isSlim, read by selectModel) is set last in the update, after the
        // model type and label fields.
        SkinTextureResolver.applyPlayerSkinState(state, entity.getSkinUsername(), entity.getSkinModelOverride(),
                entity.getCapeTextureOverride());
        // A custom model this client has not got yet is asked for once.
        if (modelType >= NpcModelType.CUSTOM_MODEL_BASE_ID && modelType <= NpcModelType.CUSTOM_MODEL_MAX_ID) {
            // Custom model ids form a closed range from CUSTOM_MODEL_BASE_ID to
            // CUSTOM_MODEL_MAX_ID; ids outside it never trigger a request.
            CustomModelSyncClient.requestModelIfMissing(modelType);
        }
    }

    /**
     * Fills the head item state: a skull block item sets the skull fields and clears the item
     * state; otherwise the skull fields are nulled and the item state is either cleared or filled
     * in the field_4316 context.
     */
    private static void updateHeadItem(class_10442 itemModels, PoseableEntityRenderState state, PoseableEntity entity) {
        class_1799 head = state.field_55309;
        // Skulls draw as a skull model, not as an item.
        if (head.method_7909() instanceof class_1747 blockItem && blockItem.method_7711() instanceof class_2190 skull) {
            state.field_55315 = skull.method_9327();
            state.field_55316 = head.method_58694(class_9334.field_49617);
            state.field_53467.method_65605();
            return;
        }
        state.field_55315 = null;
        state.field_55316 = null;
        // An empty head stack, or one that class_970.method_64081 accepts for the head slot,
        // leaves the item state cleared so nothing is drawn as a head item.
        if (head.method_7960() || class_970.method_64081(head, class_1304.field_6169)) {
            state.field_53467.method_65605();
        } else {
            itemModels.method_65597(state.field_53467, head, class_811.field_4316, entity);
        }
    }

    /**
     * The item display takes the scale the item has in a given display context (e.g. held in the
     * right hand), so a displayed item is as large as it would be there.
     */
    public static void updateItemDisplayScaleSource(class_10442 itemModels, PoseableEntityRenderState state,
                                                    class_1799 stack, PoseableEntity entity, class_811 displayContext) {
        // A null or empty stack falls back to unit scale rather than reading a scale from an empty
        // item state.
        if (stack == null || stack.method_7960()) {
            resetItemDisplayScale(state);
            return;
        }
        itemModels.method_65597(state.itemDisplayScaleSourceItemState, stack, displayContext, entity);
        // The three axes are copied as floats so renderItemDisplay can scale without keeping the
        // scale-source item state's vector.
        org.joml.Vector3fc scale = state.itemDisplayScaleSourceItemState.method_72943();
        state.itemDisplayScaleX = scale.x();
        state.itemDisplayScaleY = scale.y();
        state.itemDisplayScaleZ = scale.z();
    }

    /**
     * Unit scale on all three axes and a cleared scale-source item state; renderItemDisplay then
     * draws the item at its own size.
     */
    public static void resetItemDisplayScale(PoseableEntityRenderState state) {
        state.itemDisplayScaleSourceItemState.method_65605();
        state.itemDisplayScaleX = 1.0F;
        state.itemDisplayScaleY = 1.0F;
        state.itemDisplayScaleZ = 1.0F;
    }

    /**
     * The NpcModelType whose features apply: a variant or generated model uses its legacy type,
     * anything else (custom models included) itself.
     */
    public int getEffectiveFeatureModelType(int modelType) {
        // Variant ids resolve first; only when the id resolves to itself are generated definitions
        // consulted, so a variant never reaches the generated registry.
        int resolved = NpcModelVariants.resolveVariantModelType(modelType);
        if (resolved != modelType) {
            return resolved;
        }
        // Ids below GENERATED_MODEL_BASE_ID that did not resolve as variants are returned
        // unchanged.
        if (modelType >= NpcModelType.GENERATED_MODEL_BASE_ID) {
            GeneratedMobDefinition definition = GeneratedMobRegistry.getInstance().findByModelType(modelType);
            // A generated definition with no legacy type id keeps its own model type, just as an
            // unknown id does.
            if (definition != null && definition.legacyModelTypeId() != null) {
                return definition.legacyModelTypeId();
            }
        }
        return modelType;
    }

    // ── Texture ───────────────────────────────────────────────────────────────

    @Override
    public class_2960 method_3885(PoseableEntityRenderState state) {
        // Texture order: player skin, custom model texture, variant texture, the live renderer's
        // texture, then the wide Steve texture as the last resort.
        int type = state.npcModelType;
        if (type == NpcModelType.PLAYER.id()) {
            return SkinTextureResolver.resolveSkinTexture(state.skinUsername);
        }
        CustomEntityModelRegistry registry = CustomEntityModelRegistry.getInstance();
        if (registry.isCustomModel(type)) {
            class_2960 texture = registry.getTextureId(type);
            // A custom model with no texture id falls through to the variant and live lookups
            // instead of returning null.
            if (texture != null) {
                return texture;
            }
        }
        class_2960 variantTexture = NpcModelVariants.getTexture(type, state.npcVariant);
        if (variantTexture != null) {
            return variantTexture;
        }
        // getEntityType may return null, which liveTexture turns into null and so into the Steve
        // texture.
        class_2960 live = liveTexture(NpcModelSupport.getEntityType(type, state.npcVariant));
        return live != null ? live : SkinTextureResolver.WIDE_STEVE_TEXTURE;
    }

    /**
     * The texture the game's own renderer uses for a freshly made entity of that type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private class_2960 liveTexture(class_1299<?> type) {
        // Without a world no entity can be made, so that case returns null without caching and is
        // tried again on a later call.
        if (type == null) {
            return null;
        }
        if (this.liveTextures.containsKey(type)) {
            return this.liveTextures.get(type);
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) {
            return null;
        }
        class_2960 texture = null;
        try {
            // A throwaway entity is made only to ask its own renderer for a texture; it is not
            // added to the world.
            class_1297 entity = type.method_5883(client.field_1687, net.minecraft.class_3730.field_16462);
            if (entity instanceof class_1309 living
                    && client.method_1561().method_3953(living) instanceof class_922 renderer
                    && !(renderer instanceof PoseableEntityRenderer)) {
                class_10042 state = (class_10042) renderer.method_55269();
                // The entity's renderer fills its own fresh state with a tick delta of 0, and its
                // texture method reads that state.
                renderer.method_62355(living, state, 0.0F);
                texture = renderer.method_3885(state);
            }
        } catch (RuntimeException e) {
            // Any runtime failure leaves texture null, which is then cached so the failing type is
            // not built again.
            Mannequin.LOGGER.debug("No live texture for {}", type, e);
        }
        this.liveTextures.put(type, texture);
        return texture;
    }

    // ── Model choice ──────────────────────────────────────────────────────────

    private class_572<? super PoseableEntityRenderState> selectModel(PoseableEntityRenderState state) {
        // Choice order: player skin model, custom mapped model, the shared biped family models, a
        // generated model, and finally the wide player model.
        int type = state.npcModelType;
        if (type == NpcModelType.PLAYER.id()) {
            return state.isSlim ? this.slimModel : this.wideModel;
        }
        PoseableMappedModel custom = CustomEntityModelRegistry.getInstance().getMappedModel(type);
        if (custom != null) {
            return custom;
        }
        // Uses the feature type, not the raw id, so variants and generated models with a legacy
        // zombie or skeleton type get the biped models.
        NpcModelType base = NpcModelType.fromId(state.featureModelType);
        switch (base) {
            case ZOMBIE, HUSK, GIANT -> {
                return this.zombieModel;
            }
            case ZOMBIE_VILLAGER -> {
                return this.zombieVillagerModel;
            }
            case DROWNED -> {
                return this.drownedModel;
            }
            case SKELETON, WITHER_SKELETON, STRAY, BOGGED -> {
                return this.skeletonModel;
            }
            default -> {
            }
        }
        // Reached for every type not handled above, including ids that never had a generated
        // definition; those are marked failed once and then skipped.
        GeneratedMobMaterial material = generatedMaterial(type);
        if (material != null) {
            return material.model();
        }
        return this.wideModel;
    }

    /**
     * The mapped model built from the mob's live renderer, made the first time the type is drawn
     * (a world is needed for that).
     */
    GeneratedMobMaterial generatedMaterial(int modelType) {
        // The player type never gets a generated model, and a type that failed once returns null
        // at once.
        if (modelType == NpcModelType.PLAYER.id() || this.failedMaterials.contains(modelType)) {
            return null;
        }
        GeneratedMobMaterial material = this.generatedMaterials.get(modelType);
        if (material != null) {
            return material;
        }
        // Lookups without a world return null but are not recorded as failures, so building is
        // tried again once a world exists.
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) {
            return null;
        }
        GeneratedMobRegistry registry = GeneratedMobRegistry.getInstance();
        // The registry is initialised lazily here, right before the first definition lookup that
        // needs it.
        registry.initializeIfNeeded(client);
        GeneratedMobDefinition definition = registry.findByModelType(modelType);
        material = definition == null ? null : GeneratedMobMaterialFactory.build(definition, modelType, this.dummyBipedRoot, client);
        if (material == null) {
            // A missing definition or a factory result of null marks the type failed for the rest
            // of this renderer's life.
            this.failedMaterials.add(modelType);
        } else {
            this.generatedMaterials.put(modelType, material);
        }
        return material;
    }

    /**
     * Returns the mapped model that hit testing should use, or null for displays, emitters, mesh
     * models and the biped family, which hit testing does not handle through a mapped model.
     */
    public PoseableMappedModel getMappedModelForHitbox(PoseableEntity entity) {
        if (entity == null) {
            return null;
        }
        int type = entity.getNpcModelType();
        PoseableMappedModel custom = CustomEntityModelRegistry.getInstance().getMappedModel(type);
        if (custom != null) {
            return custom;
        }
        // Custom mapped models are checked before this, so a custom id with a mapped model returns
        // it even if a mesh model also exists.
        if (type == NpcModelType.ITEM_DISPLAY.id() || type == NpcModelType.BLOCK_DISPLAY.id()
                || type == NpcModelType.PARTICLE_EMITTER.id()
                || CustomEntityModelRegistry.getInstance().getMeshModel(type) != null) {
            return null;
        }
        return switch (NpcModelType.fromId(getEffectiveFeatureModelType(type))) {
            // These types draw with the shared biped models, which are not mapped models, so there
            // is none to return.
            case ZOMBIE, HUSK, GIANT, ZOMBIE_VILLAGER, DROWNED, SKELETON, WITHER_SKELETON, STRAY, BOGGED -> null;
            default -> {
                GeneratedMobMaterial material = generatedMaterial(type);
                yield material == null ? null : material.model();
            }
        };
    }

    /**
     * Preview bounds in entity space, scaled and flipped but without the root rotation, for
     * fitting the GUI preview.
     */
    public PoseableEntityPreviewFit.Bounds computePreviewBounds(PoseableEntityRenderState state) {
        Matrix4f base = modelMatrix(state, false);
        CustomMeshPoseModel mesh = CustomEntityModelRegistry.getInstance().getMeshModel(state.npcModelType);
        if (mesh != null) {
            return mesh.computeRenderPreviewBounds(state, base);
        }
        // Displays and emitters have no mapped model, so the preview gets no bounds for them.
        if (state.npcModelType == NpcModelType.ITEM_DISPLAY.id() || state.npcModelType == NpcModelType.BLOCK_DISPLAY.id()
                || state.npcModelType == NpcModelType.PARTICLE_EMITTER.id()) {
            return null;
        }
        if (!(selectModel(state) instanceof PoseableMappedModel mapped)) {
            return null;
        }
        // Poses the mapped model from this state first so the bounds reflect the current pose.
        mapped.method_17087(state);
        PoseableMappedModel.DynamicPartBounds bounds = mapped.computeRenderRootBounds();
        if (bounds == null) {
            return null;
        }
        // Bounds are in model space (blocks, y down); the corners go through the model's transform.
        org.joml.Vector3f[] corners = new org.joml.Vector3f[8];
        // Bit 0 of i picks the x side, bit 1 y and bit 2 z; e.g. i = 5 (binary 101) gives +x, -y,
        // +z, so the eight values of i cover every corner once.
        for (int i = 0; i < 8; i++) {
            org.joml.Vector3f corner = new org.joml.Vector3f(
                    bounds.centerOffset.x + ((i & 1) == 0 ? -1 : 1) * bounds.halfExtents.x,
                    bounds.centerOffset.y + ((i & 2) == 0 ? -1 : 1) * bounds.halfExtents.y,
                    bounds.centerOffset.z + ((i & 4) == 0 ? -1 : 1) * bounds.halfExtents.z);
            corners[i] = base.transformPosition(corner);
        }
        return PoseableEntityPreviewFit.Bounds.fromPoints(corners);
    }

    // ── Render ────────────────────────────────────────────────────────────────

    /**
     * Scale × root rotation, then the game's model flip: model pixels (y down) to blocks (y up).
     */
    private static Matrix4f modelMatrix(PoseableEntityRenderState state, boolean withRootRotation) {
        // Matches the submit path's scale; the sign of the pose scale is dropped, so a scale of -2
        // draws the same size as 2.
        float scale = Math.abs(state.scale) * PoseTransforms.getModelBaseScale(state.npcModelType, state.npcVariant);
        Matrix4f matrix = new Matrix4f();
        if (withRootRotation) {
            matrix.rotate(rootRotation(state));
        }
        // Negating x and y flips the model's y-down pixel space; with a total scale of 2 a model
        // point at y = 0 lands at (0 - 1.501) × -2 = 3.002.
        return matrix.scale(-scale, -scale, scale).translate(0.0F, -1.501F, 0.0F);
    }

    private static Quaternionf rootRotation(PoseableEntityRenderState state) {
        // Turns by 180° minus the state's field_53446 angle in degrees, then applies the root pose
        // from slots 0, 1 and 2 as X, Y and Z rotations in radians.
        return new Quaternionf().rotateY((float) Math.toRadians(180.0F - state.field_53446))
                .rotateX(state.poseData[0]).rotateY(state.poseData[1]).rotateZ(state.poseData[2]);
    }

    @Override
    public void method_4054(PoseableEntityRenderState state, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
        // Submit order: name label, emitter early return, root rotation and scale, then item
        // display, block display or the flipped body.
        int type = state.npcModelType;
        // Full Bright NPCs: mannequins take full light, as the ghosts and previews do.
        int light = SunController.isFullBrightNpcs() ? 0xF000F0 : state.field_61820;
        int overlay = class_922.method_23622(state, 0.0F);
        // A visible label goes to the game's name label (previews hide it).
        state.field_53337 = state.nametagVisible && !state.npcLabel.isEmpty() ? class_2561.method_43470(state.npcLabel) : null;
        if (state.field_53337 != null) {
            // The label is submitted before the emitter check, so emitters still show their label.
            method_3926(state, matrices, queue, cameraState);
        }
        if (type == NpcModelType.PARTICLE_EMITTER.id()) {
            // Emitters only spawn particles (ParticleEmitterController); they have no body.
            return;
        }
        // Rotation is applied before the uniform scale, so the root pose turns the model about its
        // feet at any size.
        float scale = Math.abs(state.scale) * PoseTransforms.getModelBaseScale(type, state.npcVariant);
        matrices.method_22903();
        matrices.method_22907(rootRotation(state));
        matrices.method_22905(scale, scale, scale);
        // Item and block displays skip the model flip and the 1.501 offset, so they are positioned
        // in block space directly.
        if (type == NpcModelType.ITEM_DISPLAY.id()) {
            renderItemDisplay(state, matrices, queue, light);
        } else if (type == NpcModelType.BLOCK_DISPLAY.id()) {
            renderBlockDisplay(state, matrices, queue, light, overlay);
        } else {
            // The game's model flip: model pixels (y down) to blocks (y up).
            matrices.method_22905(-1.0F, -1.0F, 1.0F);
            matrices.method_46416(0.0F, -1.501F, 0.0F);
            renderBody(state, matrices, queue, light, overlay, -1);
        }
        // Closes the transform opened before the root rotation so later submits are not rotated or
        // scaled.
        matrices.method_22909();
    }

    /**
     * Draws a custom mesh or a model plus its features in one of three modes: flat colours for
     * part-map or pick passes, textured when field_53333 is false, or posing only when it is true.
     */
    private void renderBody(PoseableEntityRenderState state, class_4587 matrices, class_11659 queue, int light, int overlay, int color) {
        CustomMeshPoseModel mesh = CustomEntityModelRegistry.getInstance().getMeshModel(state.npcModelType);
        Set<String> visibleParts = ClientPoseState.getVisiblePartIds(state.entityId);
        boolean flatPass = RenderPassCapture.partColorPassActive || RenderPassCapture.pixelPickingPassActive;
        if (mesh != null) {
            mesh.method_17087(state);
            if (flatPass) {
                // Mesh palettes get at least 64 entries, or the rig's part count when larger, so
                // indices past the rig still have a colour; index 0 is the first part here.
                int[] palette = flatPalette(state, Math.max(64, rigPartCount(state.npcModelType)), 0);
                queue.method_73483(matrices, class_12249.method_75994(PART_MAP_TEXTURE), (entry, consumer) -> {
                    class_4587 stack = new class_4587();
                    stack.method_23760().method_66521(entry);
                    mesh.renderPartColors(stack, consumer, light, overlay, palette);
                });
            } else if (!state.field_53333) {
                mesh.submitMeshes(matrices, queue, light, overlay, color, visibleParts);
                submitSelectionMask(state, null, mesh, matrices, queue, light, overlay);
            }
            return;
        }
        class_572<? super PoseableEntityRenderState> model = selectModel(state);
        // Features read the context model through method_17165, so it is set before they run.
        this.field_4737 = model;
        if (flatPass) {
            submitPartColors(state, model, matrices, queue, light, overlay);
            if (RenderPassCapture.pixelPickingPassActive) {
                // Feature layers carry no part colour, so they stay out of the pick buffer.
                return;
            }
        } else if (!state.field_53333) {
            class_2960 texture = method_3885(state);
            if (state.featureModelType == NpcModelType.TROPICAL_FISH.id()) {
                // Masks the passed colour with the variant's base colour; with the default colour
                // -1 the result is just the base colour.
                color = PoseableTropicalFishPatternFeature.getVariant(state.npcVariant).baseColor() & color;
            }
            // Ghosts are see-through, so they take the translucent layer.
            class_1921 layer = queue instanceof VcpBridgeRenderQueue bridge && bridge.alpha < 0xFF
                    ? class_12249.method_76000(texture) : class_12249.method_75994(texture);
            if (model instanceof PoseableEntityModel player && SkinLayersCompat.isAvailable()) {
                submitWithSkinLayers(state, player, texture, matrices, queue, layer, light, overlay, color);
            } else {
                // Submitted with the state's field_61821 value as outline colour and no sprite, as
                // a plain textured model.
                queue.method_73490(model, state, matrices, layer, light, overlay, color, null, state.field_61821, null);
            }
            submitSelectionMask(state, model, null, matrices, queue, light, overlay);
        } else {
            // Even when the body is not submitted, the model is posed so feature layers read
            // current part positions.
            model.method_2819(state);
        }
        // In the part map, held items go through the part-map queue, which colours them with their hand's base.
        class_11659 itemQueue = RenderPassCapture.partColorPassActive ? new PartMapQueue(queue) : queue;
        // Features run in registration order, after the body, on every path that reaches here,
        // including the part-map pass.
        for (class_3887<PoseableEntityRenderState, class_572<? super PoseableEntityRenderState>> feature : this.field_4738) {
            feature.method_4199(matrices, feature instanceof PoseableHeldItemFeature ? itemQueue : queue, light, state, 0.0F, 0.0F);
        }
    }

    /**
     * The 3D skin layers sit on the shared player model only while it draws this state, so the
     * model goes in as custom geometry that puts them on, draws and takes them off again.
     */
    private static void submitWithSkinLayers(PoseableEntityRenderState state, PoseableEntityModel model, class_2960 texture,
                                             class_4587 matrices, class_11659 queue, class_1921 layer, int light, int overlay, int color) {
        // All work happens inside the custom geometry callback so it runs when the queue executes,
        // not at submit time, keeping the layers on the model only for this draw.
        queue.method_73483(matrices, layer, (entry, consumer) -> {
            class_4587 stack = new class_4587();
            stack.method_23760().method_66521(entry);
            model.method_2819(state);
            SkinLayersCompat.applyPlayerOuterLayers(model, texture, state.isSlim, state.field_55309);
            // The finally block takes the layers off even if drawing throws, because the player
            // model is shared by every player-type mannequin.
            try {
                model.method_62100(stack, consumer, light, overlay, color);
            } finally {
                SkinLayersCompat.clearPlayerOuterLayers(model);
            }
        });
    }

    private void renderItemDisplay(PoseableEntityRenderState state, class_4587 matrices, class_11659 queue, int light) {
        // An empty item state draws nothing and the translation is skipped too.
        if (state.previewRightHandItemState.method_65606()) {
            return;
        }
        // Centred in the 0.7-block item display box.
        matrices.method_46416(0.0F, 0.35F, 0.0F);
        matrices.method_22905(state.itemDisplayScaleX, state.itemDisplayScaleY, state.itemDisplayScaleZ);
        state.previewRightHandItemState.method_65604(matrices, queue, light, class_4608.field_21444, state.field_61821);
    }

    private static void renderBlockDisplay(PoseableEntityRenderState state, class_4587 matrices, class_11659 queue, int light, int overlay) {
        // An unparseable id yields null and the block lookup is skipped; a registry miss also
        // yields null, and either way nothing is drawn.
        class_2960 id = class_2960.method_12829(state.blockStateId);
        class_2248 block = id == null ? null : class_7923.field_41175.method_63535(id);
        if (block == null) {
            return;
        }
        // Draws the block's default state from method_9564, not a state stored on the entity.
        class_2680 blockState = block.method_9564();
        // A one-block cube centred on the entity position, as its pick box is.
        matrices.method_46416(-0.5F, -0.5F, -0.5F);
        queue.method_73481(matrices, blockState, light, overlay, state.field_61821);
    }

    // ── Selection outline ─────────────────────────────────────────────────────

    /**
     * The selected parts of a mannequin in the world go into the selection outline mask as a shell
     * pushed out by the outline thickness. Root selected = the whole entity. GUI previews and ghosts
     * have none, and past 64 selected entities the game's own outline stands in.
     */
    private void submitSelectionMask(PoseableEntityRenderState state, class_572<? super PoseableEntityRenderState> model,
                                     CustomMeshPoseModel mesh, class_4587 matrices, class_11659 queue, int light, int overlay) {
        class_310 client = class_310.method_1551();
        // Skips bridge queues, so previews and ghosts never submit a mask, as well as states whose
        // entity id no longer maps to a PoseableEntity in the current world.
        if (queue instanceof VcpBridgeRenderQueue || client == null || client.field_1687 == null
                || !(client.field_1687.method_8469(state.entityId) instanceof PoseableEntity entity)
                || OutlineFallbackDecider.shouldUseVanillaOutlineFallback(entity)) {
            return;
        }
        // An entity with nothing selected submits nothing, before any model is posed.
        Set<Integer> selected = ClientPoseState.getSelectedPartIndices(entity);
        if (selected.isEmpty()) {
            return;
        }
        PoseRig rig = PoseRigs.forEntity(entity);
        Set<String> partIds = new LinkedHashSet<>();
        // Index 0 is the root and is handled through whole; invalid indices are dropped so
        // getPartId is only called with valid ones.
        for (int index : selected) {
            if (index != 0 && rig.isValidPartIndex(index)) {
                partIds.add(rig.getPartId(index));
            }
        }
        boolean whole = selected.contains(0);
        OutlineCapture capture = new OutlineCapture();
        if (mesh != null) {
            // Mesh models fill either all currently visible parts or the selected parts with their
            // descendants; the last argument is passed as true.
            mesh.renderSelectionFill(matrices, capture, light, overlay, -1,
                    whole ? ClientPoseState.getVisiblePartIds(state.entityId) : mesh.expandSelectionToDescendantParts(partIds), true);
        } else if (model instanceof PoseableMappedModel mapped) {
            mapped.method_2819(state);
            Map<String, Boolean> visibility = mapped.capturePartVisibility();
            // Starts empty so the finally block can always restore, even when the whole entity is
            // selected and nothing was stripped.
            Map<class_630, java.util.List<class_630.class_628>> stripped = Map.of();
            // Visibility and stripped cuboids are put back in the finally block, since the mapped
            // model is shared with the normal render.
            try {
                if (!whole) {
                    Set<String> ids = mapped.expandSelectionToDescendantParts(partIds);
                    mapped.setVisibleParts(ids);
                    // Removes the cuboids of parent parts that only pass the selection through, so
                    // only the selected parts and their descendants fill the mask.
                    stripped = mapped.stripPassThroughParentCuboids(ids);
                }
                mapped.method_62100(matrices, capture, light, overlay, -1);
            } finally {
                PoseableMappedModel.restoreStrippedCuboids(stripped);
                mapped.restorePartVisibility(visibility);
            }
        } else {
            model.method_2819(state);
            // Biped parts by rig index: head 1, body 2, arms 3-4, legs 5-6, each with its layers.
            class_630[] parts = {model.method_63512(), model.field_3398, model.field_3391, model.field_3401,
                    model.field_27433, model.field_3392, model.field_3397};
            Set<class_630> selectedParts = new HashSet<>();
            for (int index : selected) {
                // Indices past the six limbs have no biped part and are ignored.
                if (index < parts.length) {
                    selectedParts.addAll(parts[index].method_32088());
                }
            }
            Map<class_630, Boolean> hidden = new HashMap<>();
            Map<class_630, Boolean> shown = new HashMap<>();
            // Changes part visibility so only selected parts draw, recording every change in
            // hidden and shown for the restore below.
            SelectionOutlineRenderer.applyOutlineVisibility(model.method_63512(), selectedParts, hidden, shown);
            try {
                model.method_63512().method_22699(matrices, capture, light, overlay, -1);
            } finally {
                SelectionOutlineRenderer.restoreVisibility(hidden, shown);
            }
        }
        // No vertex was captured, for example when every selected part was hidden, so there is no
        // outline to generate.
        if (capture.size == 0) {
            return;
        }
        // The colours of the gizmo's selection boxes: one entity, or a crowd.
        int color = ClientPoseState.getSelectedEntityCount() > 1 ? 0xFFFF8904 : 0xFF00BCFF;
        UniversalOutlineGenerator.generateAndReplay(SelectionOutlineRenderTarget.consumer(method_3885(state), color),
                capture.data, capture.size, OutlineCapture.STRIDE, selectionOutlineThickness, null, false);
    }

    /**
     * Keeps every vertex written to it in the layout UniversalOutlineGenerator reads: position,
     * colour bits, uv, overlay and light bits, normal.
     */
    @Environment(EnvType.CLIENT)
    private static final class OutlineCapture implements class_4588 {
        /**
         * Floats per vertex: 3 position, 1 colour bits, 2 uv, 1 overlay bits, 1 light bits, 3
         * normal.
         */
        private static final int STRIDE = 11;
        /**
         * Room for 64 vertices at first; the buffer doubles when full, e.g. the 65th vertex grows
         * 704 floats to 1408.
         */
        private float[] data = new float[STRIDE * 64];
        /**
         * Counts floats, not vertices; size / STRIDE vertices have been written.
         */
        private int size;

        /**
         * Start of the most recent vertex; every attribute setter writes there, so attributes must
         * follow the position call that opens the vertex.
         */
        private int current() {
            return this.size - STRIDE;
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            // The check runs before size grows, so a full buffer doubles before the new vertex is
            // written.
            if (this.size + STRIDE > this.data.length) {
                this.data = java.util.Arrays.copyOf(this.data, this.data.length * 2);
            }
            this.size += STRIDE;
            this.data[current()] = x;
            this.data[current() + 1] = y;
            this.data[current() + 2] = z;
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            // Packs the channels as ARGB; e.g. (255, 0, 0, 255) becomes 0xFFFF0000.
            return method_39415(alpha << 24 | red << 16 | green << 8 | blue);
        }

        @Override
        public class_4588 method_39415(int argb) {
            // Stores the int's bits as a float without conversion, so the generator can read the
            // exact value back from its bits.
            this.data[current() + 3] = Float.intBitsToFloat(argb);
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            this.data[current() + 4] = u;
            this.data[current() + 5] = v;
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            // Packs u into the low 16 bits and v into the high 16; e.g. (240, 240) gives
            // 0x00F000F0.
            this.data[current() + 6] = Float.intBitsToFloat(u & 0xFFFF | v << 16);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            // Same packing as the overlay slot, written one float further on.
            this.data[current() + 7] = Float.intBitsToFloat(u & 0xFFFF | v << 16);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            this.data[current() + 8] = x;
            this.data[current() + 9] = y;
            this.data[current() + 10] = z;
            return this;
        }

        @Override
        public class_4588 method_75298(float lineWidth) {
            // Line width has no slot in the layout and is ignored.
            return this;
        }
    }

    // ── Part-colour map and pick passes ───────────────────────────────────────

    /**
     * Both passes draw each part in one flat colour: the part map from its palette, the GPU pick
     * pass in the colour that encodes the entity's pick slot and the part index.
     */
    private void submitPartColors(PoseableEntityRenderState state, class_572<? super PoseableEntityRenderState> model,
                                  class_4587 matrices, class_11659 queue, int light, int overlay) {
        // Poses the model from the state before drawing, since only its parts are drawn
        // afterwards, not the posed submit path.
        model.method_2819(state);
        class_1921 layer = class_12249.method_75994(PART_MAP_TEXTURE);
        if (model instanceof PoseableMappedModel mapped) {
            // The mapped model colours rig part n with palette[n - 1].
            int[] palette = flatPalette(state, mapped.getRigPartCount(), 1);
            // Drawn as custom geometry so the palette colours replace the texture for each part.
            queue.method_73483(matrices, layer, (entry, consumer) -> {
                class_4587 stack = new class_4587();
                stack.method_23760().method_66521(entry);
                mapped.renderPartColors(stack, consumer, light, overlay, palette);
            });
            return;
        }
        // Biped parts in pose-data order: head 1, body 2, arms 3-4, legs 5-6.
        class_630[] parts = {model.field_3398, model.field_3391, model.field_3401, model.field_27433, model.field_3392, model.field_3397};
        // Seven entries: index 0 stands for the root and is unused, and biped part i (0 to 5)
        // draws with entry i + 1, matching pose indices 1 to 6.
        int[] palette = flatPalette(state, parts.length + 1, 0);
        queue.method_73483(matrices, layer, (entry, consumer) -> {
            class_4587 stack = new class_4587();
            stack.method_23760().method_66521(entry);
            for (int i = 0; i < parts.length; i++) {
                // Each part draws with its own colour argument, so a part's children drawn through
                // it take the same colour.
                parts[i].method_22699(stack, consumer, light, overlay, palette[i + 1]);
            }
        });
    }

    /**
     * Palette entry i is the colour of part index i + firstPart in the running flat pass.
     */
    private static int[] flatPalette(PoseableEntityRenderState state, int count, int firstPart) {
        // Outside the pick pass the part map's hue palette is used and firstPart is ignored.
        if (!RenderPassCapture.pixelPickingPassActive) {
            return partMapPalette(state.entityId, count);
        }
        int slot = GpuPartPicker.getEntitySlot(state.entityId);
        // Always at least one entry, so callers may index 0 even when the count is 0.
        int[] palette = new int[Math.max(1, count)];
        for (int i = 0; i < palette.length; i++) {
            // Each entry encodes the entity's pick slot and the part index offset by firstPart;
            // e.g. firstPart 1 makes entry 0 encode part 1.
            palette[i] = GpuPartPicker.encodePickingColor(slot, i + firstPart);
        }
        return palette;
    }

    private static int rigPartCount(int modelType) {
        PoseRig rig = PoseRigs.getModelRig(modelType);
        // A model type with no rig counts as zero parts, which the mesh path raises to 64.
        return rig == null ? 0 : rig.getPartCount();
    }

    /**
     * Flat, distinct, opaque colours: the entity picks the starting hue, each part steps the
     * golden angle on from it.
     */
    private static int[] partMapPalette(int entityId, int count) {
        int[] palette = new int[Math.max(1, count)];
        // The int product may overflow and wrap, but floorMod keeps the result in 0..359, so hue
        // lies in [0, 1).
        float hue = (Math.floorMod(entityId * 0x9E3779B9, 360)) / 360.0F;
        for (int i = 0; i < palette.length; i++) {
            // Each part steps the hue by 0.618034 modulo 1; e.g. a start of 0.5 gives part 1 a hue
            // of 0.118034.
            float h = (hue + i * 0.618034F) % 1.0F;
            // Saturation and brightness are fixed, and the alpha byte is forced to 0xFF so every
            // colour is opaque.
            palette[i] = 0xFF000000 | java.awt.Color.HSBtoRGB(h, 0.85F, 0.95F) & 0xFFFFFF;
        }
        return palette;
    }

    public static void pushPartMapModelPart(class_630 part) {
        // Must be paired with popPartMapModelPart on the same thread, or later flat colours come
        // from a stale part.
        PART_MAP_MODEL_PARTS.get().push(part);
    }

    public static void popPartMapModelPart() {
        Deque<class_630> parts = PART_MAP_MODEL_PARTS.get();
        // A pop with nothing pushed is ignored instead of throwing.
        if (!parts.isEmpty()) {
            parts.pop();
        }
    }

    /**
     * Colour of one hand's item in the part map: that of its right_hand_item or left_hand_item part.
     */
    public static int partMapHeldItemBase(int entityId, class_1306 arm) {
        // Looks up the hand's part index in the player rig, so both hands keep the same colours
        // whatever model the entity uses.
        int part = PoseRigs.playerRig().getPartIndexById(arm == class_1306.field_6182 ? "left_hand_item" : "right_hand_item");
        // A palette of part + 1 entries ends at index part, the same colour that part gets in a
        // full palette for this entity.
        return partMapPalette(entityId, part + 1)[part];
    }

    public static void runWithPartMapItemBase(int base, Runnable action) {
        // Saves the outer value so nested calls restore it on the way out.
        Integer previous = PART_MAP_ITEM_BASE.get();
        PART_MAP_ITEM_BASE.set(base);
        try {
            action.run();
        } finally {
            if (previous == null) {
                // Removing rather than storing null makes flatColor fall back to the part-based
                // colour once the item finishes.
                PART_MAP_ITEM_BASE.remove();
            } else {
                PART_MAP_ITEM_BASE.set(previous);
            }
        }
    }

    public static void runWithPaddedPartMapItemAtlas(boolean padded, Runnable action) {
        Boolean previous = PADDED_PART_MAP_ITEM_ATLAS.get();
        PADDED_PART_MAP_ITEM_ATLAS.set(padded);
        try {
            action.run();
        } finally {
            // Always restores the previous flag, including when the action throws.
            PADDED_PART_MAP_ITEM_ATLAS.set(previous);
        }
    }

    /**
     * Any item that draws gets the padded atlas, so thin item edges still cover whole pixels.
     */
    public static boolean shouldUsePaddedItemPartMapAtlas(class_10444 itemState) {
        // A null or empty item state does not draw and gets no padding.
        return itemState != null && !itemState.method_65606();
    }

    /**
     * Non-mannequin entities in the part-map pass: every model and custom submit is drawn in one
     * flat colour per model part (from the pushed part), on the white texture.
     */
    public static class_11659 wrapOtherEntityPartMapQueue(class_11659 queue) {
        // An existing PartMapQueue is returned as is, so wrapping twice never nests the colour
        // override.
        return queue instanceof PartMapQueue ? queue : new PartMapQueue(queue);
    }

    // ── Static settings ───────────────────────────────────────────────────────

    public static void setSelectionOutlineThickness(float thickness) {
        selectionOutlineThickness = thickness;
    }

    /**
     * A fog uniform block (colour, then environmental, render-distance, sky and cloud start/end)
     * whose fog starts beyond any distance, so nothing is fogged.
     */
    public static GpuBufferSlice getNoFogSlice() {
        // The buffer is built once on first call and the same slice is returned on every later
        // call.
        if (noFogSlice == null) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // Zero fog colour, then all six start and end distances at Float.MAX_VALUE, so no
                // distance reaches fog.
                ByteBuffer data = Std140Builder.onStack(stack, FOG_UBO_SIZE)
                        .putVec4(0.0F, 0.0F, 0.0F, 0.0F)
                        .putFloat(Float.MAX_VALUE).putFloat(Float.MAX_VALUE)
                        .putFloat(Float.MAX_VALUE).putFloat(Float.MAX_VALUE)
                        .putFloat(Float.MAX_VALUE).putFloat(Float.MAX_VALUE)
                        .get();
                GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Mannequin no fog", GpuBuffer.USAGE_UNIFORM, data);
                noFogSlice = buffer.slice(0, FOG_UBO_SIZE);
            }
        }
        return noFogSlice;
    }

    public static class_2960 resolveSkinTextureForUi(String reference) {
        return SkinTextureResolver.resolveSkinTextureForUi(reference);
    }

    /**
     * Whether the texel at (u, v) counts as solid for picking: alpha × material alpha against the
     * cutoff, or any alpha at all for translucent materials. Unknown textures count as solid.
     */
    public static boolean isTexturePixelVisible(class_2960 texture, float u, float v, float alphaCutoff,
                                                float materialAlpha, boolean translucent) {
        // Pixels that cannot be loaded count as visible, so an unknown texture never makes a part
        // unpickable.
        class_1011 image = texturePixels(texture);
        if (image == null) {
            return true;
        }
        int width = image.method_4307();
        int height = image.method_4323();
        // Clamped so u or v at 1.0 or beyond stay in range; e.g. u = 1.0 on a 64-wide texture
        // gives 64, clamped to 63.
        int x = Math.clamp((long) Math.floor(u * width), 0, width - 1);
        int y = Math.clamp((long) Math.floor(v * height), 0, height - 1);
        // Texel alpha times material alpha; e.g. texel alpha 128 with material alpha 0.5 gives
        // about 0.25.
        float alpha = ((image.method_61940(x, y) >>> 24) & 0xFF) / 255.0F * materialAlpha;
        // Translucent materials count any alpha above zero; others must reach the cutoff, with
        // equality counting as visible.
        return translucent ? alpha > 0.0F : alpha >= alphaCutoff;
    }

    private static class_1011 texturePixels(class_2960 texture) {
        if (texture == null) {
            return null;
        }
        class_1011 cached = TEXTURE_PIXELS.get(texture);
        if (cached != null) {
            return cached;
        }
        class_310 client = class_310.method_1551();
        if (client == null) {
            return null;
        }
        // Textures already loaded as class_1043 with pixels are read directly, before any resource
        // lookup.
        class_1044 loaded = client.method_1531().method_4619(texture);
        if (loaded instanceof class_1043 nativeTexture && nativeTexture.method_4525() != null) {
            // Dynamic textures are not cached: their pixels can change.
            return nativeTexture.method_4525();
        }
        // Otherwise the pixels are decoded from the resource; a texture with no resource returns
        // null and is looked up again next time.
        Optional<class_3298> resource = client.method_1478().method_14486(texture);
        if (resource.isEmpty()) {
            return null;
        }
        try (InputStream input = resource.get().method_14482()) {
            class_1011 image = class_1011.method_4309(input);
            TEXTURE_PIXELS.put(texture, image);
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    // ── Ghost previews ────────────────────────────────────────────────────────

    public void renderGhostPreview(PoseableEntity entity, class_4587 matrices, class_4597 vertexConsumers, float tickDelta,
                                   Set<Integer> selectedParts, float rootPoseX, float rootPoseY, float rootPoseZ) {
        // Uses the entity's own pose and translation, then replaces only the root rotation in
        // slots 0 to 2 with the preview values.
        PoseableEntityRenderState state = ghostState(entity, tickDelta, null, null, entity.getPoseScale());
        state.poseData[0] = rootPoseX;
        state.poseData[1] = rootPoseY;
        state.poseData[2] = rootPoseZ;
        renderGhost(state, matrices, vertexConsumers, GHOST_ALPHA);
    }

    public void renderGhostPreview(PoseableEntity entity, class_4587 matrices, class_4597 vertexConsumers, float tickDelta,
                                   Set<Integer> selectedParts, float[] poseData, float[] translationData, float scale) {
        // Replaces the pose and translation arrays with the preview ones before drawing a single
        // ghost.
        renderGhost(ghostState(entity, tickDelta, poseData, translationData, scale), matrices, vertexConsumers, GHOST_ALPHA);
    }

    /**
     * The whole entity with the preview arrays, showing the parts that were visible when the drag
     * began (null = all); the moved parts are drawn a second time, more opaque.
     */
    public void renderGhostPreview(PoseableEntity entity, class_4587 matrices, class_4597 vertexConsumers, float tickDelta,
                                   Set<Integer> selectedParts, float[] poseData, float[] translationData, float scale,
                                   Set<String> originalVisiblePartIds, Set<String> movedPartIds) {
        PoseableEntityRenderState state = ghostState(entity, tickDelta, poseData, translationData, scale);
        int id = state.entityId;
        // Saves the entity's visible part set so it can be put back after the ghost draws.
        Set<String> previous = ClientPoseState.getVisiblePartIds(id);
        try {
            ClientPoseState.setVisiblePartIds(id, originalVisiblePartIds);
            renderGhost(state, matrices, vertexConsumers, GHOST_ALPHA);
            if (movedPartIds != null && !movedPartIds.isEmpty()) {
                // Copied so the caller's set is not changed by retainAll.
                Set<String> moved = new LinkedHashSet<>(movedPartIds);
                if (originalVisiblePartIds != null) {
                    // Only parts that were visible at drag start are drawn again; a null original
                    // set means all were visible, so every moved part stays.
                    moved.retainAll(originalVisiblePartIds);
                }
                ClientPoseState.setVisiblePartIds(id, moved);
                renderGhost(state, matrices, vertexConsumers, GHOST_MOVED_ALPHA);
            }
        } finally {
            // Restores the visible parts even if a draw throws, since the same set drives the
            // world render.
            ClientPoseState.setVisiblePartIds(id, previous);
        }
    }

    private PoseableEntityRenderState ghostState(PoseableEntity entity, float tickDelta, float[] poseData,
                                                 float[] translationData, float scale) {
        // Builds the ghost's state through the same update path as the world render, then
        // overrides only what the preview changes.
        PoseableEntityRenderState state = method_55269();
        method_62355(entity, state, tickDelta);
        if (poseData != null) {
            // Copies at most as many values as the shorter array holds, so a short or long preview
            // array never overflows the state.
            System.arraycopy(poseData, 0, state.poseData, 0, Math.min(poseData.length, state.poseData.length));
        }
        if (translationData != null) {
            System.arraycopy(translationData, 0, state.translationData, 0, Math.min(translationData.length, state.translationData.length));
        }
        state.scale = scale;
        // Ghosts always draw at full light and never show a name label.
        state.field_61820 = 0xF000F0;
        state.nametagVisible = false;
        return state;
    }

    private void renderGhost(PoseableEntityRenderState state, class_4587 matrices, class_4597 vertexConsumers, int alpha) {
        // A new bridge queue per ghost keeps its alpha separate from any other ghost or preview.
        VcpBridgeRenderQueue queue = new VcpBridgeRenderQueue(vertexConsumers);
        queue.alpha = alpha;
        method_4054(state, matrices, queue, new class_12075());
    }

    // ── Queues ────────────────────────────────────────────────────────────────

    /**
     * Runs every submit at once into one vertex consumer provider, for GUI previews and ghosts.
     * While a submit runs, the client's immediate buffer is redirected to the same provider.
     */
    @Environment(EnvType.CLIENT)
    public static class VcpBridgeRenderQueue implements class_11659 {
        private final class_4597 vertexConsumers;
        private int alpha = 0xFF;

        public VcpBridgeRenderQueue(class_4597 vertexConsumers) {
            this.vertexConsumers = vertexConsumers;
        }

        private int color(int color) {
            // Scales only the alpha byte; e.g. 0xFFFFFFFF with alpha 0x60 gives 255 × 96 / 255 =
            // 96, so 0x60FFFFFF, while RGB stays the same.
            return this.alpha >= 0xFF ? color : (color & 0xFFFFFF) | ((color >>> 24) * this.alpha / 0xFF) << 24;
        }

        private void run(Runnable action) {
            // Saves any outer intercept so nested bridge queues hand the redirect back in order.
            class_4597 previous = GLOBAL_VCP_INTERCEPT.get();
            GLOBAL_VCP_INTERCEPT.set(this.vertexConsumers);
            try {
                action.run();
            } finally {
                if (previous == null) {
                    GLOBAL_VCP_INTERCEPT.remove();
                } else {
                    GLOBAL_VCP_INTERCEPT.set(previous);
                }
            }
        }

        @Override
        public class_11661 method_73529(int order) {
            // Every order returns this queue, so submits draw at once in call order whatever order
            // they ask for.
            return this;
        }

        @Override
        public <S> void method_73490(class_3879<? super S> model, S state, class_4587 matrices, class_1921 layer, int light,
                                     int overlay, int color, class_1058 sprite, int outlineColor, class_11683.class_11792 crumbling) {
            run(() -> {
                // Poses the model from the state at submit time, since drawing happens here and
                // not in a later queue flush.
                model.method_2819(state);
                class_4588 consumer = this.vertexConsumers.method_73477(layer);
                // A sprite, when given, wraps the consumer before drawing.
                if (sprite != null) {
                    consumer = sprite.method_24108(consumer);
                }
                model.method_62100(matrices, consumer, light, overlay, color(color));
            });
        }

        @Override
        public void method_73483(class_4587 matrices, class_1921 layer, class_11661.class_11662 custom) {
            // The custom geometry receives the current matrix entry and a consumer for the
            // requested layer from this queue's provider.
            run(() -> custom.render(matrices.method_23760(), this.vertexConsumers.method_73477(layer)));
        }

        @Override
        public void method_73484(class_4587 matrices, class_1921 layer, class_1087 model, float red, float green, float blue,
                                 int light, int overlay, int outlineColor) {
            run(() -> class_778.method_3367(matrices.method_23760(), this.vertexConsumers.method_73477(layer), model, red, green, blue,
                    light, overlay));
        }

        @Override
        public void method_73481(class_4587 matrices, class_2680 blockState, int light, int overlay, int outlineColor) {
            // Block submits become block model submits through this queue's own method_73484, so
            // they also run under the intercept and into the same provider.
            method_73484(matrices, class_4696.method_23683(blockState), class_310.method_1551().method_1541().method_3349(blockState),
                    1.0F, 1.0F, 1.0F, light, overlay, outlineColor);
        }
    }

    /**
     * Forwards submits with the white texture and a flat colour chosen by the model part being
     * drawn, so other entities come out as flat shapes in the part map; a held item running with
     * its hand's base takes that colour instead.
     */
    @Environment(EnvType.CLIENT)
    private static final class PartMapQueue implements class_11659 {
        private final class_11659 delegate;

        private PartMapQueue(class_11659 delegate) {
            this.delegate = delegate;
        }

        /**
         * Colour priority: the held-item colour if set, then the part on top of the pushed stack,
         * then the identity of the submitted object, each turned into one palette entry.
         */
        private static int flatColor(Object key) {
            Integer itemBase = PART_MAP_ITEM_BASE.get();
            if (itemBase != null) {
                return itemBase;
            }
            class_630 current = PART_MAP_MODEL_PARTS.get().peek();
            int hash = System.identityHashCode(current != null ? current : key);
            return partMapPalette(hash, 1)[0];
        }

        @Override
        public class_11661 method_73529(int order) {
            return this;
        }

        @Override
        public <S> void method_73490(class_3879<? super S> model, S state, class_4587 matrices, class_1921 layer, int light,
                                     int overlay, int color, class_1058 sprite, int outlineColor, class_11683.class_11792 crumbling) {
            // Texture, sprite and outline are replaced, and the flat colour is passed as the
            // submit's colour.
            this.delegate.method_73490(model, state, matrices, class_12249.method_75994(PART_MAP_TEXTURE), light,
                    overlay, flatColor(model), null, 0, crumbling);
        }

        @Override
        public void method_73483(class_4587 matrices, class_1921 layer, class_11661.class_11662 custom) {
            Integer itemBase = PART_MAP_ITEM_BASE.get();
            // With no item colour the custom geometry keeps its own vertex colours and only the
            // layer changes; with one, every vertex colour is overridden.
            this.delegate.method_73483(matrices, class_12249.method_75994(PART_MAP_TEXTURE), itemBase == null ? custom
                    : (entry, consumer) -> custom.render(entry, new SelectionOutlineRenderer.ColorOverrideConsumer(consumer, itemBase)));
        }

        @Override
        public void method_73484(class_4587 matrices, class_1921 layer, class_1087 model, float red, float green, float blue,
                                 int light, int overlay, int outlineColor) {
            int color = flatColor(model);
            // Splits the flat colour into channel fractions; e.g. 0xFF336699 gives 0.2, 0.4 and
            // 0.6.
            this.delegate.method_73484(matrices, class_12249.method_75994(PART_MAP_TEXTURE), model,
                    (color >> 16 & 0xFF) / 255.0F, (color >> 8 & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, light, overlay, 0);
        }

        @Override
        public void method_73481(class_4587 matrices, class_2680 blockState, int light, int overlay, int outlineColor) {
            // Block submits pass through with their own state, layer and outline colour unchanged.
            this.delegate.method_73481(matrices, blockState, light, overlay, outlineColor);
        }
    }
}
