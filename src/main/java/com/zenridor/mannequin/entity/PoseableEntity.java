/*
 * Defines a posable figure entity whose state lives mostly in tracked values: scale, skin and
 * cape, model, rig and variant ids, per-channel pose rotations and translations, and an anchor
 * point. Channels 0 to 20 each have their own tracked float. Channels 21 to 1023 are kept sparsely
 * as string-keyed floats in two compound tags. The world position is derived as the anchor plus
 * translation channels 0 to 2. The collision box is recomputed from an optional static geometry
 * resolver or from scaled model dimensions whenever a box-relevant value changes, while movement,
 * velocity, pushing and most damage are ignored.
 */
package com.zenridor.mannequin.entity;

import com.zenridor.mannequin.util.EntityPositionUtil;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricTrackedDataRegistry;
import net.minecraft.class_10192;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_12099;
import net.minecraft.class_1266;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1313;
import net.minecraft.class_1314;
import net.minecraft.class_1315;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2941;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_4048;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5425;
import net.minecraft.class_8111;
import net.minecraft.class_9135;
import net.minecraft.class_9334;

import org.jetbrains.annotations.Nullable;

/**
 * Each tracked property follows the same path: a key registered against this class, a default in
 * method_5693, a write in method_5652 and a read in method_5749, and an entry in isBoundingBoxData
 * if it shapes the collision box. A new property that skips one of these steps is either left
 * without a default, lost on reload, or leaves a stale box.
 */
public class PoseableEntity extends class_1314 {
    /**
     * Channels below this index have their own tracked float and their own NBT keys Pose_i and
     * Translation_i. Channels from this index up to MAX_CHANNELS go into POSE_EXTRA or
     * TRANSLATION_EXTRA under the decimal index as key.
     */
    public static final int LEGACY_CHANNEL_COUNT = 21;
    /**
     * Exclusive upper bound for channel indices. Getters return 0 and setters silently do nothing
     * for any index outside 0 to 1023.
     */
    public static final int MAX_CHANNELS = 1024;
    /**
     * Bounds applied by sanitizePoseScale. For example 30 is stored as 25 and 0.05 is stored as
     * 0.1.
     */
    public static final float MIN_POSE_SCALE = 0.1F;
    public static final float MAX_POSE_SCALE = 25.0F;
    /**
     * clampSkinModelOverride keeps only 1 and 2. Every other value, such as 3 or -1, becomes 0.
     */
    public static final int SKIN_MODEL_AUTO = 0;
    public static final int SKIN_MODEL_REGULAR = 1;
    public static final int SKIN_MODEL_SLIM = 2;
    /**
     * sanitizeCapeTextureOverride maps null and blank input to this empty value and keeps the
     * literal "none" as its own case.
     */
    public static final String CAPE_TEXTURE_AUTO = "";
    public static final String CAPE_TEXTURE_NONE = "none";
    /**
     * clampVillagerProfession accepts 0 to 14 inclusive and maps anything else to 0.
     */
    public static final int VILLAGER_PROFESSION_NONE = 0;
    public static final int VILLAGER_PROFESSION_MAX = 14;
    public static final int VILLAGER_LEVEL_NOVICE = 1;
    public static final int VILLAGER_LEVEL_MASTER = 5;
    /**
     * clampArmMode keeps only 1 and maps every other value to 0. While folded, each server-side
     * tick empties both hand slots.
     */
    public static final int ARM_MODE_UNFOLDED = 0;
    public static final int ARM_MODE_FOLDED = 1;

    /**
     * Static and shared by every instance. It is consulted only where method_8608 is true, and a
     * null value always sends the box calculation to the dimension-based fallback.
     */
    @Nullable
    private static PoseableEntity.GeometryBoundingBoxResolver geometryBoundingBoxResolver;
    @Nullable
    private static PoseableEntity.ModelIdCompatibilityResolver modelIdCompatibilityResolver;
    /**
     * Left at Java's default false until the constructor body sets it. Until then method_65341
     * defers to the superclass and updateCustomBoundingBox does nothing.
     */
    private boolean customBoundingBoxReady;

    /**
     * These field initializers run in text order before the static block at the end of the class,
     * which registers the remaining keys and creates the channel arrays.
     */
    public static final class_2940<Float> SCALE = class_2945.method_12791(PoseableEntity.class, class_2943.field_13320);
    public static final class_2940<String> SKIN_USERNAME = class_2945.method_12791(PoseableEntity.class, class_2943.field_13326);
    public static final class_2940<String> CAPE_TEXTURE_OVERRIDE =
        class_2945.method_12791(PoseableEntity.class, class_2943.field_13326);
    public static final class_2940<Boolean> NPC_SNEAKING = class_2945.method_12791(PoseableEntity.class, class_2943.field_13323);
    public static final class_2940<Boolean> NPC_HURT_OVERLAY = class_2945.method_12791(PoseableEntity.class, class_2943.field_13323);
    public static final class_2940<Boolean> NPC_BREATHING = class_2945.method_12791(PoseableEntity.class, class_2943.field_13323);
    public static final class_2940<Boolean> NPC_ENTITY_FEATURES =
        class_2945.method_12791(PoseableEntity.class, class_2943.field_13323);
    public static final class_2940<Boolean> NPC_NO_SHADOW = class_2945.method_12791(PoseableEntity.class, class_2943.field_13323);
    public static final class_2940<Integer> NPC_RIG_TYPE = class_2945.method_12791(PoseableEntity.class, class_2943.field_13327);
    public static final class_2940<Integer> NPC_MODEL_TYPE = class_2945.method_12791(PoseableEntity.class, class_2943.field_13327);
    public static final class_2940<Integer> NPC_VARIANT = class_2945.method_12791(PoseableEntity.class, class_2943.field_13327);
    public static final class_2940<Integer> VILLAGER_PROFESSION = class_2945.method_12791(PoseableEntity.class, class_2943.field_13327);
    public static final class_2940<Integer> VILLAGER_LEVEL = class_2945.method_12791(PoseableEntity.class, class_2943.field_13327);
    public static final class_2940<Integer> SKIN_MODEL_OVERRIDE =
        class_2945.method_12791(PoseableEntity.class, class_2943.field_13327);
    public static final class_2940<Integer> ARM_MODE = class_2945.method_12791(PoseableEntity.class, class_2943.field_13327);
    public static final class_2940<Boolean> NPC_ANGERED = class_2945.method_12791(PoseableEntity.class, class_2943.field_13323);

    /**
     * Built from a codec for compound tags. The static block registers it with Fabric under
     * mannequin:nbt_compound before any key that uses it is created.
     */
    private static final class_2941<class_2487> NBT_COMPOUND_HANDLER = class_2941.method_56031(class_9135.field_48556);
    public static final class_2940<class_2487> POSE_EXTRA;
    public static final class_2940<class_2487> TRANSLATION_EXTRA;
    public static final class_2940<String> HIDDEN_PARTS;
    public static final class_2940<Boolean> NPC_LOCKED;
    public static final class_2940<String> NPC_LABEL;
    public static final class_2940<Boolean> NPC_NAMETAG_VISIBLE;
    public static final class_2940<String> BLOCK_STATE_ID;
    public static final class_2940<String> PARTICLE_SETTINGS;

    public static final class_2940<Float> ANCHOR_X;
    public static final class_2940<Float> ANCHOR_Y;
    public static final class_2940<Float> ANCHOR_Z;
    public static final class_2940<Integer> ROOT_TRANSFORM_REVISION;
    /**
     * Both arrays hold LEGACY_CHANNEL_COUNT keys. Pose channels 0 to 2 are the root rotation that
     * the fallback box tests, and translation channels 0 to 2 are the offset added to the anchor
     * to get the position.
     */
    public static final class_2940<Float>[] POSE_DATA;
    public static final class_2940<Float>[] TRANSLATION_DATA;

    /**
     * Stays false until the first tick where method_8608 is false, or until an explicit anchor
     * write. It is saved as AnchorInitialized. While it is false, updatePositionFromTranslation
     * returns without moving the entity.
     */
    private boolean anchorInitialized = false;
    /**
     * Static, so it affects every instance at once. When it is true, method_5727 returns true
     * without asking the superclass.
     */
    public static boolean forceRenderEnabled = false;
    /**
     * Holds the body yaw as it was at the start of the latest tick. getPrevBodyYaw exposes it.
     */
    private float clientPrevBodyYaw;

    public PoseableEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super((class_1299<? extends PoseableEntity>)entityType, world);
        this.method_5971();
        this.method_5875(true);
        // Reasserted at the start of every tick as well.
        this.field_5960 = true;
        // Set before the first box update so the box is built from the default tracked values
        // right away, instead of being left as the superclass computed it.
        this.customBoundingBoxReady = true;
        this.updateCustomBoundingBox();
    }

    /**
     * Spawn reasons whose name contains ITEM or EGG face yaw 0, and so does the spawn item reason
     * itself, whose name at run time is its intermediary field name. A null reason is treated as
     * an empty name.
     */
    @Override
    public class_1315 method_5943(class_5425 world, class_1266 difficulty, class_3730 spawnReason,
                                  @Nullable class_1315 entityData) {
        class_1315 data = super.method_5943(world, difficulty, spawnReason, entityData);
        String reason = spawnReason == null ? "" : spawnReason.name();
        if (reason.contains("ITEM") || reason.contains("EGG") || spawnReason == class_3730.field_16465) {
            this.setFacingYaw(0.0F);
        }

        return data;
    }

    /**
     * The block-state and particle defaults here are repeated as fallbacks in method_5749,
     * setBlockStateId and setParticleSettings. Changing a default means changing every copy, or
     * loaded and sanitized values will disagree with new entities.
     */
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        builder.method_56912(SCALE, 1.0F);
        builder.method_56912(SKIN_USERNAME, "Steve");
        builder.method_56912(CAPE_TEXTURE_OVERRIDE, "");
        builder.method_56912(NPC_SNEAKING, false);
        builder.method_56912(NPC_HURT_OVERLAY, false);
        builder.method_56912(NPC_BREATHING, false);
        builder.method_56912(NPC_ENTITY_FEATURES, true);
        builder.method_56912(NPC_NO_SHADOW, false);
        builder.method_56912(NPC_RIG_TYPE, NpcRigType.HUMANOID.id());
        builder.method_56912(NPC_MODEL_TYPE, NpcModelType.PLAYER.id());
        builder.method_56912(NPC_VARIANT, 0);
        builder.method_56912(VILLAGER_PROFESSION, VILLAGER_PROFESSION_NONE);
        builder.method_56912(VILLAGER_LEVEL, VILLAGER_LEVEL_NOVICE);
        builder.method_56912(SKIN_MODEL_OVERRIDE, SKIN_MODEL_AUTO);
        builder.method_56912(ARM_MODE, ARM_MODE_UNFOLDED);
        builder.method_56912(NPC_ANGERED, false);
        // Each entity gets its own empty compound as the starting value for the sparse channels.
        builder.method_56912(POSE_EXTRA, new class_2487());
        builder.method_56912(TRANSLATION_EXTRA, new class_2487());
        builder.method_56912(HIDDEN_PARTS, "");
        builder.method_56912(NPC_LOCKED, false);
        builder.method_56912(NPC_LABEL, "");
        builder.method_56912(NPC_NAMETAG_VISIBLE, false);
        builder.method_56912(BLOCK_STATE_ID, "minecraft:stone");
        builder.method_56912(PARTICLE_SETTINGS, "minecraft:flame|8|0.35|0.02|true|false");
        builder.method_56912(ANCHOR_X, 0.0F);
        builder.method_56912(ANCHOR_Y, 0.0F);
        builder.method_56912(ANCHOR_Z, 0.0F);
        builder.method_56912(ROOT_TRANSFORM_REVISION, 0);

        // All 21 pose and all 21 translation channels start at 0, so a new entity has no root
        // rotation and sits exactly on its anchor.
        for (class_2940<Float> data : POSE_DATA) {
            builder.method_56912(data, 0.0F);
        }

        for (class_2940<Float> data : TRANSLATION_DATA) {
            builder.method_56912(data, 0.0F);
        }
    }

    public void method_5773() {
        this.field_5960 = true;
        // Runs once per entity, on the side where method_8608 is false. It pins the anchor to the
        // current coordinates and adopts the current yaw as the facing. An entity loaded with
        // AnchorInitialized true skips it, which keeps its saved anchor.
        if (!this.anchorInitialized && !this.method_73183().method_8608()) {
            this.setAnchorPosition(this.method_23317(), this.method_23318(), this.method_23321());
            this.setFacingYaw(this.method_36454());
            this.anchorInitialized = true;
        }

        // Copies the tracked sneak flag into method_5660 every tick, so both sides follow the
        // synced value even if only the tracked value was written.
        this.method_5660(this.field_6011.method_12789(NPC_SNEAKING));
        // Pins field_6235 and field_6254 at 10 on every tick while the overlay is on, and at 0
        // otherwise, matching what setNpcHurtOverlay writes.
        if (this.field_6011.method_12789(NPC_HURT_OVERLAY)) {
            this.field_6235 = 10;
            this.field_6254 = 10;
        } else {
            this.field_6235 = 0;
            this.field_6254 = 0;
        }

        // Runs only where method_8608 is false. Any stack placed in either hand slot, including by
        // method_5992, is emptied on the next tick while the arms are folded.
        if (!this.method_73183().method_8608() && this.getArmMode() == ARM_MODE_FOLDED) {
            if (!this.method_6118(class_1304.field_6173).method_7960()) {
                this.method_5673(class_1304.field_6173, class_1799.field_8037);
            }

            if (!this.method_6118(class_1304.field_6171).method_7960()) {
                this.method_5673(class_1304.field_6171, class_1799.field_8037);
            }
        }

        // 记录上一 tick 的 body yaw，并在基类 tick 之后恢复 body yaw。
        this.clientPrevBodyYaw = this.field_6283;
        // Whatever the base tick writes to field_6283 is thrown away. Body yaw therefore changes
        // only through setFacingYaw or other direct writes outside super.method_5773.
        float savedBodyYaw = this.field_6283;
        super.method_5773();
        this.field_6283 = savedBodyYaw;
    }

    public boolean method_5727(double cameraX, double cameraY, double cameraZ) {
        return forceRenderEnabled || super.method_5727(cameraX, cameraY, cameraZ);
    }

    public static void setGeometryBoundingBoxResolver(@Nullable PoseableEntity.GeometryBoundingBoxResolver resolver) {
        geometryBoundingBoxResolver = resolver;
    }

    public static void setModelIdCompatibilityResolver(@Nullable PoseableEntity.ModelIdCompatibilityResolver resolver) {
        modelIdCompatibilityResolver = resolver;
    }

    /**
     * Clamps the id, passes it through the resolver if one is set, and clamps the result again. If
     * the resolver throws any Exception, the first clamped id is kept. method_5749 uses the same
     * path, so saved ids are remapped when the entity loads.
     */
    public static int resolveModelIdForCompatibility(int modelType) {
        int resolved = NpcModelType.clampId(modelType);
        if (modelIdCompatibilityResolver == null) {
            return resolved;
        }

        try {
            return NpcModelType.clampId(modelIdCompatibilityResolver.resolve(resolved));
        } catch (Exception ignored) {
            return resolved;
        }
    }

    /**
     * The coordinates are narrowed to float. For example, near x = 1,000,000 neighbouring floats
     * are 0.0625 apart. The flag is set before the position update, so even the first call moves
     * the entity to anchor plus the unchanged translation channels 0 to 2.
     */
    public void setAnchorPosition(double x, double y, double z) {
        this.field_6011.method_12778(ANCHOR_X, (float)x);
        this.field_6011.method_12778(ANCHOR_Y, (float)y);
        this.field_6011.method_12778(ANCHOR_Z, (float)z);
        this.anchorInitialized = true;
        this.updatePositionFromTranslation();
    }

    public class_243 getAnchorPosition() {
        return new class_243((double)this.field_6011.method_12789(ANCHOR_X), (double)this.field_6011.method_12789(ANCHOR_Y),
            (double)this.field_6011.method_12789(ANCHOR_Z));
    }

    public int getRootTransformRevision() {
        return this.field_6011.method_12789(ROOT_TRANSFORM_REVISION);
    }

    /**
     * Wraps from Integer.MAX_VALUE to 0 instead of overflowing to a negative value.
     */
    public void bumpRootTransformRevision() {
        int current = this.field_6011.method_12789(ROOT_TRANSFORM_REVISION);
        this.field_6011.method_12778(ROOT_TRANSFORM_REVISION, current == Integer.MAX_VALUE ? 0 : current + 1);
    }

    /**
     * Computes the next revision the same way bumpRootTransformRevision does, but hands it to the
     * seven-argument overload so the revision is written together with the rest of the transform.
     */
    public void applyAbsoluteRootTransform(
        double x,
        double y,
        double z,
        float poseX,
        float poseY,
        float poseZ
    ) {
        int current = this.field_6011.method_12789(ROOT_TRANSFORM_REVISION);
        this.applyAbsoluteRootTransform(x, y, z, poseX, poseY, poseZ, current == Integer.MAX_VALUE ? 0 : current + 1);
    }

    /**
     * Sets the anchor to the target and zeroes translation channels 0 to 2, so anchor plus
     * translation equals the target. For example, a target of (5, 70, 5) is stored as anchor (5,
     * 70, 5) with offset (0, 0, 0). Root rotation goes into pose channels 0 to 2 and the given
     * revision is stored as is. The entity is then moved directly, its box is refreshed, and
     * resetClientInterpolation is called.
     */
    public void applyAbsoluteRootTransform(
        double x,
        double y,
        double z,
        float poseX,
        float poseY,
        float poseZ,
        int rootTransformRevision
    ) {
        this.field_6011.method_12778(ANCHOR_X, (float)x);
        this.field_6011.method_12778(ANCHOR_Y, (float)y);
        this.field_6011.method_12778(ANCHOR_Z, (float)z);
        this.anchorInitialized = true;

        this.field_6011.method_12778(TRANSLATION_DATA[0], 0.0F);
        this.field_6011.method_12778(TRANSLATION_DATA[1], 0.0F);
        this.field_6011.method_12778(TRANSLATION_DATA[2], 0.0F);
        this.field_6011.method_12778(POSE_DATA[0], poseX);
        this.field_6011.method_12778(POSE_DATA[1], poseY);
        this.field_6011.method_12778(POSE_DATA[2], poseZ);
        this.field_6011.method_12778(ROOT_TRANSFORM_REVISION, rootTransformRevision);

        this.method_5814(x, y, z);
        this.updateCustomBoundingBox();
        this.resetClientInterpolation();
    }

    /**
     * Ends with the entity where it started and translation channels 0 to 2 at zero, though it
     * moves in between. For example, at (10, 64, 10) with translation (1, 0, 0), the anchor
     * becomes (10, 64, 10) and the entity moves to (11, 64, 10). Zeroing channel 0 then brings it
     * back to (10, 64, 10).
     */
    public void resetAnchorToCurrent() {
        this.setAnchorPosition(this.method_23317(), this.method_23318(), this.method_23321());
        this.setTranslationData(0, 0.0F);
        this.setTranslationData(1, 0.0F);
        this.setTranslationData(2, 0.0F);
    }

    /**
     * Anchors at the current coordinates and zeroes all 42 tracked channels, which include root
     * rotation and translation. Both sparse compounds are replaced with empty ones, so the entity
     * keeps its place but loses every pose value. The revision is advanced with wrap-around.
     */
    public void resetPosePreservingRootPosition() {
        double x = this.method_23317();
        double y = this.method_23318();
        double z = this.method_23321();

        this.field_6011.method_12778(ANCHOR_X, (float)x);
        this.field_6011.method_12778(ANCHOR_Y, (float)y);
        this.field_6011.method_12778(ANCHOR_Z, (float)z);
        this.anchorInitialized = true;

        for (int i = 0; i < LEGACY_CHANNEL_COUNT; i++) {
            this.field_6011.method_12778(POSE_DATA[i], 0.0F);
            this.field_6011.method_12778(TRANSLATION_DATA[i], 0.0F);
        }

        this.field_6011.method_12778(POSE_EXTRA, new class_2487());
        this.field_6011.method_12778(TRANSLATION_EXTRA, new class_2487());

        this.method_5814(x, y, z);
        this.bumpRootTransformRevision();
        this.updateCustomBoundingBox();
        this.resetClientInterpolation();
    }

    /**
     * Computes anchor plus translation channels 0 to 2. For example, anchor (100, 64, -20) with
     * offset (0.5, 1, 0) gives (100.5, 65, -20). No other translation channel moves the entity.
     */
    private void updatePositionFromTranslation() {
        if (!this.anchorInitialized) {
            return;
        }

        double ax = this.field_6011.method_12789(ANCHOR_X);
        double ay = this.field_6011.method_12789(ANCHOR_Y);
        double az = this.field_6011.method_12789(ANCHOR_Z);
        float tx = this.getTranslationData(0);
        float ty = this.getTranslationData(1);
        float tz = this.getTranslationData(2);
        this.method_5814(ax + tx, ay + ty, az + tz);
        this.updateCustomBoundingBox();
    }

    /**
     * Copies the current coordinates into field_6038, field_5971 and field_5989. The
     * anchor-setting paths call it right after a direct move.
     */
    public void resetClientInterpolation() {
        this.field_6038 = this.method_23317();
        this.field_5971 = this.method_23318();
        this.field_5989 = this.method_23321();
    }

    /**
     * Does nothing before the constructor has set customBoundingBoxReady. After that, it installs
     * the box computed for the position EntityPositionUtil.pos returns.
     */
    private void updateCustomBoundingBox() {
        if (this.customBoundingBoxReady) {
            this.method_5857(this.computeCustomBoundingBox(EntityPositionUtil.pos(this)));
        }
    }

    /**
     * Returns the same box that computeCustomBoundingBox builds for the position it is given, once
     * the constructor has finished.
     */
    protected class_238 method_65341(class_243 pos) {
        if (!this.customBoundingBoxReady) {
            return super.method_65341(pos);
        } else {
            return this.computeCustomBoundingBox(pos);
        }
    }

    /**
     * A valid resolver box wins over the fallback. The resolver receives only the entity and not
     * pos, so its box is used exactly as returned.
     */
    private class_238 computeCustomBoundingBox(class_243 pos) {
        class_238 box = this.resolveGeometryBoundingBox();
        return box != null ? box : this.computeFallbackBoundingBox(pos);
    }

    @Nullable
    private class_238 resolveGeometryBoundingBox() {
        // The resolver is asked only where method_8608 is true. Elsewhere the fallback is always
        // used, so the two sides can hold different boxes while a resolver is set.
        if (!this.method_73183().method_8608() || geometryBoundingBoxResolver == null) {
            return null;
        }

        // Both a RuntimeException and a box that fails isValidBoundingBox lead to the fallback, so
        // the resolver can never leave the entity without a box.
        try {
            class_238 box = geometryBoundingBoxResolver.resolve(this);
            return isValidBoundingBox(box) ? box : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * For example, a player model of 0.6 by 1.8 at scale 2 gives 1.2 by 3.6, and sneaking lowers
     * the height to 3.0. Each side has a floor of 0.01, which keeps the box from collapsing even
     * if the dimensions or scale are zero.
     */
    private class_238 computeFallbackBoundingBox(class_243 pos) {
        class_4048 dimensions = this.getModelDimensions();
        float scale = this.getPoseScale();
        float width = Math.max(0.01F, dimensions.comp_2185() * scale);
        float height = Math.max(0.01F, dimensions.comp_2186() * scale);
        if (this.isNpcSneaking()) {
            // This factor is 5/6. For example, a height of 1.8 becomes 1.5.
            height *= 0.8333333F;
        }

        class_238 base = class_4048.method_18384(width, height).method_30757(pos);
        float rrx = this.getPoseData(0);
        float rry = this.getPoseData(1);
        float rrz = this.getPoseData(2);
        // The test uses exact zero. Any nonzero root rotation, however small, switches the result
        // to the cube.
        if (rrx == 0.0F && rry == 0.0F && rrz == 0.0F) {
            return base;
        } else {
            // The cube's half-side equals the base box's half-diagonal, so it encloses the base
            // box rotated any way about its centre. With half-extents 0.6, 1.5 and 0.6, the
            // half-side is sqrt(2.97), about 1.72, which gives a cube about 3.45 wide.
            double halfWidth = base.method_17939() * 0.5;
            double halfHeight = base.method_17940() * 0.5;
            double halfDepth = base.method_17941() * 0.5;
            double maxExpansion = Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight + halfDepth * halfDepth);
            double centerX = (base.field_1323 + base.field_1320) * 0.5;
            double centerY = (base.field_1322 + base.field_1325) * 0.5;
            double centerZ = (base.field_1321 + base.field_1324) * 0.5;
            return new class_238(centerX - maxExpansion, centerY - maxExpansion, centerZ - maxExpansion, centerX + maxExpansion,
                centerY + maxExpansion, centerZ + maxExpansion);
        }
    }

    /**
     * Mob models take the dimensions of their backing entity type. The four non-mob model types,
     * and any id NpcModelType.fromId resolves to them, use the fixed sizes below. The default case
     * yields 0.6 by 1.8.
     */
    private class_4048 getModelDimensions() {
        class_1299<?> backingType = getModelEntityType(this.getNpcModelType());
        if (backingType != null) {
            return backingType.method_18386();
        }

        return switch (NpcModelType.fromId(this.getNpcModelType())) {
            case ITEM_DISPLAY -> class_4048.method_18384(0.7F, 0.7F);
            case BLOCK_DISPLAY -> class_4048.method_18384(1.0F, 1.0F);
            case PARTICLE_EMITTER -> class_4048.method_18384(0.7F, 0.7F);
            default -> class_4048.method_18384(0.6F, 1.8F);
        };
    }

    /**
     * The switch has no default branch, so it must name every NpcModelType constant. Adding a
     * constant without a case here stops compilation. Null marks the four model types that have no
     * backing entity type.
     */
    @Nullable
    private static class_1299<?> getModelEntityType(int modelType) {
        return switch (NpcModelType.fromId(modelType)) {
            case PLAYER, ITEM_DISPLAY, BLOCK_DISPLAY, PARTICLE_EMITTER -> null;
            case ZOMBIE -> class_1299.field_6051;
            case SKELETON -> class_1299.field_6137;
            case WITHER_SKELETON -> class_1299.field_6076;
            case STRAY -> class_1299.field_6098;
            case ENDERMAN -> class_1299.field_6091;
            case COW -> class_1299.field_6085;
            case PIG -> class_1299.field_6093;
            case SHEEP -> class_1299.field_6115;
            case GHAST -> class_1299.field_6107;
            case WITHER -> class_1299.field_6119;
            case SPIDER -> class_1299.field_6079;
            case SLIME -> class_1299.field_6069;
            case BLAZE -> class_1299.field_6099;
            case PHANTOM -> class_1299.field_6078;
            case HUSK -> class_1299.field_6071;
            case DROWNED -> class_1299.field_6123;
            case ZOMBIE_VILLAGER -> class_1299.field_6054;
            case GIANT -> class_1299.field_6095;
            case PIGLIN -> class_1299.field_22281;
            case PIGLIN_BRUTE -> class_1299.field_25751;
            case ZOMBIFIED_PIGLIN -> class_1299.field_6050;
            case PILLAGER -> class_1299.field_6105;
            case VINDICATOR -> class_1299.field_6117;
            case EVOKER -> class_1299.field_6090;
            case ILLUSIONER -> class_1299.field_6065;
            case WITCH -> class_1299.field_6145;
            case CREEPER -> class_1299.field_6046;
            case CAVE_SPIDER -> class_1299.field_6084;
            case SILVERFISH -> class_1299.field_6125;
            case ENDERMITE -> class_1299.field_6128;
            case BOGGED -> class_1299.field_49148;
            case MAGMA_CUBE -> class_1299.field_6102;
            case GUARDIAN -> class_1299.field_6118;
            case ELDER_GUARDIAN -> class_1299.field_6086;
            case SHULKER -> class_1299.field_6109;
            case VEX -> class_1299.field_6059;
            case RAVAGER -> class_1299.field_6134;
            case HOGLIN -> class_1299.field_21973;
            case ZOGLIN -> class_1299.field_23696;
            case WARDEN -> class_1299.field_38095;
            case SQUID -> class_1299.field_6114;
            case GLOW_SQUID -> class_1299.field_28402;
            case DOLPHIN -> class_1299.field_6087;
            case TURTLE -> class_1299.field_6113;
            case AXOLOTL -> class_1299.field_28315;
            case FROG -> class_1299.field_37419;
            case TADPOLE -> class_1299.field_37420;
            case COD -> class_1299.field_6070;
            case SALMON -> class_1299.field_6073;
            case PUFFERFISH -> class_1299.field_6062;
            case TROPICAL_FISH -> class_1299.field_6111;
            case CHICKEN -> class_1299.field_6132;
            case MOOSHROOM -> class_1299.field_6143;
            case RABBIT -> class_1299.field_6140;
            case WOLF -> class_1299.field_6055;
            case CAT -> class_1299.field_16281;
            case OCELOT -> class_1299.field_6081;
            case FOX -> class_1299.field_17943;
            case BEE -> class_1299.field_20346;
            case BAT -> class_1299.field_6108;
            case PANDA -> class_1299.field_6146;
            case POLAR_BEAR -> class_1299.field_6042;
            case GOAT -> class_1299.field_30052;
            case ARMADILLO -> class_1299.field_47754;
            case SNIFFER -> class_1299.field_42622;
            case HORSE -> class_1299.field_6139;
            case DONKEY -> class_1299.field_6067;
            case MULE -> class_1299.field_6057;
            case CAMEL -> class_1299.field_40116;
            case LLAMA -> class_1299.field_6074;
            case TRADER_LLAMA -> class_1299.field_17714;
            case SKELETON_HORSE -> class_1299.field_6075;
            case ZOMBIE_HORSE -> class_1299.field_6048;
            case STRIDER -> class_1299.field_23214;
            case VILLAGER -> class_1299.field_6077;
            case WANDERING_TRADER -> class_1299.field_17713;
            case IRON_GOLEM -> class_1299.field_6147;
            case SNOW_GOLEM -> class_1299.field_6047;
            case ALLAY -> class_1299.field_38384;
            case PARROT -> class_1299.field_6104;
            case BREEZE -> class_1299.field_47244;
            case CREAKING -> class_1299.field_54560;
            case ENDER_DRAGON -> class_1299.field_6116;
        };
    }

    /**
     * Rejects null, any box for which method_1013 is true, and boxes with a zero or negative
     * extent on any axis.
     */
    private static boolean isValidBoundingBox(@Nullable class_238 box) {
        return box != null
            && !box.method_1013()
            && box.method_17939() > 0.0
            && box.method_17940() > 0.0
            && box.method_17941() > 0.0;
    }

    /**
     * This override and the next two are empty, so movement, velocity and push calls have no
     * effect. In this class the position changes only through the method_5814 calls in the anchor
     * methods.
     */
    public void method_5784(class_1313 movementType, class_243 movement) {
    }

    public void method_18799(class_243 velocity) {
    }

    public void method_5762(double deltaX, double deltaY, double deltaZ) {
    }

    public boolean method_5740() {
        return true;
    }

    /**
     * Only channels 0 to 20 are written as separate floats. Higher channels are saved inside
     * PoseExtra and TranslationExtra. Each key written here must match the name method_5749 reads.
     */
    protected void method_5652(class_11372 view) {
        super.method_5652(view);
        view.method_71464("AnchorX", this.field_6011.method_12789(ANCHOR_X));
        view.method_71464("AnchorY", this.field_6011.method_12789(ANCHOR_Y));
        view.method_71464("AnchorZ", this.field_6011.method_12789(ANCHOR_Z));
        view.method_71465("RootTransformRevision", this.field_6011.method_12789(ROOT_TRANSFORM_REVISION));
        view.method_71472("AnchorInitialized", this.anchorInitialized);
        view.method_71464("Scale", this.field_6011.method_12789(SCALE));
        view.method_71469("SkinUsername", this.field_6011.method_12789(SKIN_USERNAME));
        view.method_71469("CapeTextureOverride", this.field_6011.method_12789(CAPE_TEXTURE_OVERRIDE));
        view.method_71465("SkinModelOverride", this.field_6011.method_12789(SKIN_MODEL_OVERRIDE));
        view.method_71472("NpcSneaking", this.field_6011.method_12789(NPC_SNEAKING));
        view.method_71472("NpcHurtOverlay", this.field_6011.method_12789(NPC_HURT_OVERLAY));
        view.method_71472("NpcBreathing", this.field_6011.method_12789(NPC_BREATHING));
        view.method_71472("NpcEntityFeatures", this.field_6011.method_12789(NPC_ENTITY_FEATURES));
        view.method_71472("NpcNoShadow", this.field_6011.method_12789(NPC_NO_SHADOW));
        view.method_71465("NpcRigType", this.field_6011.method_12789(NPC_RIG_TYPE));
        view.method_71465("NpcModelType", this.field_6011.method_12789(NPC_MODEL_TYPE));
        view.method_71465("NpcVariant", this.field_6011.method_12789(NPC_VARIANT));
        view.method_71465("VillagerProfession", this.field_6011.method_12789(VILLAGER_PROFESSION));
        view.method_71465("VillagerLevel", this.field_6011.method_12789(VILLAGER_LEVEL));
        view.method_71465("ArmMode", this.field_6011.method_12789(ARM_MODE));
        view.method_71472("NpcAngered", this.field_6011.method_12789(NPC_ANGERED));

        for (int i = 0; i < LEGACY_CHANNEL_COUNT; i++) {
            view.method_71464("Pose_" + i, this.field_6011.method_12789(POSE_DATA[i]));
            view.method_71464("Translation_" + i, this.field_6011.method_12789(TRANSLATION_DATA[i]));
        }

        view.method_71468("PoseExtra", class_2487.field_25128, this.field_6011.method_12789(POSE_EXTRA));
        view.method_71468("TranslationExtra", class_2487.field_25128, this.field_6011.method_12789(TRANSLATION_EXTRA));
        view.method_71469("HiddenParts", this.field_6011.method_12789(HIDDEN_PARTS));
        view.method_71472("NpcLocked", this.field_6011.method_12789(NPC_LOCKED));
        view.method_71469("NpcLabel", this.field_6011.method_12789(NPC_LABEL));
        view.method_71472("NpcNametagVisible", this.field_6011.method_12789(NPC_NAMETAG_VISIBLE));
        view.method_71469("BlockStateId", this.field_6011.method_12789(BLOCK_STATE_ID));
        view.method_71469("ParticleSettings", this.field_6011.method_12789(PARTICLE_SETTINGS));
    }

    /**
     * Missing keys fall back to the same values method_5693 uses. Scale, cape, skin model, rig,
     * model, profession, level and arm mode go through the same sanitizers as their setters. The
     * skin username, hidden parts, label and variant are stored as read.
     */
    protected void method_5749(class_11368 view) {
        super.method_5749(view);
        this.field_6011.method_12778(ANCHOR_X, view.method_71423("AnchorX", 0.0F));
        this.field_6011.method_12778(ANCHOR_Y, view.method_71423("AnchorY", 0.0F));
        this.field_6011.method_12778(ANCHOR_Z, view.method_71423("AnchorZ", 0.0F));
        this.field_6011.method_12778(ROOT_TRANSFORM_REVISION, view.method_71424("RootTransformRevision", 0));
        // The anchor flag is read before the final step because that step depends on it.
        this.anchorInitialized = view.method_71433("AnchorInitialized", false);
        // setPoseScale refreshes the box while later fields are still unloaded. The last step of
        // this method recomputes the box once everything has been read.
        this.setPoseScale(view.method_71423("Scale", 1.0F));
        this.field_6011.method_12778(SKIN_USERNAME, view.method_71428("SkinUsername", "Steve"));
        this.setCapeTextureOverride(view.method_71428("CapeTextureOverride", CAPE_TEXTURE_AUTO));
        this.field_6011.method_12778(SKIN_MODEL_OVERRIDE, clampSkinModelOverride(view.method_71424("SkinModelOverride", SKIN_MODEL_AUTO)));
        this.field_6011.method_12778(NPC_SNEAKING, view.method_71433("NpcSneaking", false));
        this.field_6011.method_12778(NPC_HURT_OVERLAY, view.method_71433("NpcHurtOverlay", false));
        this.field_6011.method_12778(NPC_BREATHING, view.method_71433("NpcBreathing", false));
        this.field_6011.method_12778(NPC_ENTITY_FEATURES, view.method_71433("NpcEntityFeatures", true));
        this.field_6011.method_12778(NPC_NO_SHADOW, view.method_71433("NpcNoShadow", false));
        this.field_6011.method_12778(NPC_RIG_TYPE, NpcRigType.clampId(view.method_71424("NpcRigType", NpcRigType.HUMANOID.id())));
        this.field_6011.method_12778(NPC_MODEL_TYPE, resolveModelIdForCompatibility(view.method_71424("NpcModelType", NpcModelType.PLAYER.id())));
        this.field_6011.method_12778(NPC_VARIANT, view.method_71424("NpcVariant", 0));
        this.field_6011.method_12778(VILLAGER_PROFESSION, clampVillagerProfession(view.method_71424("VillagerProfession", VILLAGER_PROFESSION_NONE)));
        this.field_6011.method_12778(VILLAGER_LEVEL, clampVillagerLevel(view.method_71424("VillagerLevel", VILLAGER_LEVEL_NOVICE)));
        this.field_6011.method_12778(ARM_MODE, clampArmMode(view.method_71424("ArmMode", ARM_MODE_UNFOLDED)));
        this.field_6011.method_12778(NPC_ANGERED, view.method_71433("NpcAngered", false));

        for (int i = 0; i < LEGACY_CHANNEL_COUNT; i++) {
            this.field_6011.method_12778(POSE_DATA[i], view.method_71423("Pose_" + i, 0.0F));
            this.field_6011.method_12778(TRANSLATION_DATA[i], view.method_71423("Translation_" + i, 0.0F));
        }

        this.field_6011
            .method_12778(POSE_EXTRA, view.method_71426("PoseExtra", class_2487.field_25128).orElseGet(class_2487::new));
        this.field_6011.method_12778(
            TRANSLATION_EXTRA, view.method_71426("TranslationExtra", class_2487.field_25128).orElseGet(class_2487::new)
        );
        this.field_6011.method_12778(HIDDEN_PARTS, view.method_71428("HiddenParts", ""));
        this.field_6011.method_12778(NPC_LOCKED, view.method_71433("NpcLocked", false));
        this.field_6011.method_12778(NPC_LABEL, view.method_71428("NpcLabel", ""));
        this.field_6011.method_12778(NPC_NAMETAG_VISIBLE, view.method_71433("NpcNametagVisible", false));
        this.field_6011.method_12778(BLOCK_STATE_ID, view.method_71428("BlockStateId", "minecraft:stone"));
        this.field_6011
            .method_12778(PARTICLE_SETTINGS, view.method_71428("ParticleSettings", "minecraft:flame|8|0.35|0.02|true|false"));
        // For an anchored entity, the position from super.method_5749 is replaced by anchor plus
        // translation channels 0 to 2.
        if (this.anchorInitialized) {
            this.updatePositionFromTranslation();
        } else {
            this.updateCustomBoundingBox();
        }
    }

    public boolean method_5655() {
        return true;
    }

    /**
     * Returns true for every damage source except the two class_8111 types tested here, which are
     * the same two that method_64397 lets through.
     */
    public boolean method_5679(class_3218 world, class_1282 source) {
        return !source.method_49708(class_8111.field_44869) && !source.method_49708(class_8111.field_42347);
    }

    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        // Any other source returns false without reaching the superclass.
        if (!source.method_49708(class_8111.field_44869) && !source.method_49708(class_8111.field_42347)) {
            return false;
        }

        return super.method_64397(world, source, amount);
    }

    public boolean method_5931() {
        return false;
    }

    /**
     * After the superclass has handled the key, a box-relevant key triggers a box refresh. Setters
     * that already refresh the box directly therefore cause a second computation when this runs.
     */
    public void method_5674(class_2940<?> data) {
        super.method_5674(data);
        if (isBoundingBoxData(data)) {
            this.updateCustomBoundingBox();
        }
    }

    /**
     * Matches by identity against the fixed keys and then scans up to 42 channel keys. A geometry
     * resolver receives the whole entity, so it can read any of these. The fallback reads only
     * scale, sneaking, model type and pose channels 0 to 2.
     */
    private static boolean isBoundingBoxData(class_2940<?> data) {
        if (data == SCALE
            || data == NPC_SNEAKING
            || data == NPC_MODEL_TYPE
            || data == NPC_RIG_TYPE
            || data == POSE_EXTRA
            || data == TRANSLATION_EXTRA) {
            return true;
        } else {
            for (class_2940<Float> tracked : POSE_DATA) {
                if (data == tracked) {
                    return true;
                }
            }

            for (class_2940<Float> tracked : TRANSLATION_DATA) {
                if (data == tracked) {
                    return true;
                }
            }

            return false;
        }
    }

    public float getPoseScale() {
        return this.field_6011.method_12789(SCALE);
    }

    public void setPoseScale(float v) {
        this.field_6011.method_12778(SCALE, sanitizePoseScale(v));
        this.updateCustomBoundingBox();
    }

    /**
     * NaN and both infinities become 1, because Math.clamp would not make them usable.
     */
    private static float sanitizePoseScale(float value) {
        if (!Float.isFinite(value)) {
            return 1.0F;
        }

        return Math.clamp(value, MIN_POSE_SCALE, MAX_POSE_SCALE);
    }

    /**
     * Index 5 reads its own tracked float, and index 40 reads key "40" from POSE_EXTRA. A missing
     * key yields 0, and index 1024 yields 0.
     */
    public float getPoseData(int index) {
        if (index < 0 || index >= MAX_CHANNELS) {
            return 0.0F;
        } else if (index < LEGACY_CHANNEL_COUNT) {
            return this.field_6011.method_12789(POSE_DATA[index]);
        } else {
            class_2487 extra = this.field_6011.method_12789(POSE_EXTRA);
            return extra.method_66563(Integer.toString(index), 0.0F);
        }
    }

    /**
     * Out-of-range indices are dropped without notice. Only root-rotation channels 0 to 2 refresh
     * the box directly.
     */
    public void setPoseData(int index, float value) {
        if (index < 0 || index >= MAX_CHANNELS) {
            return;
        }

        if (index < LEGACY_CHANNEL_COUNT) {
            this.field_6011.method_12778(POSE_DATA[index], value);
        } else {
            this.setExtraFloat(POSE_EXTRA, index, value);
        }

        if (index < 3) {
            this.updateCustomBoundingBox();
        }
    }

    public float getTranslationData(int index) {
        if (index < 0 || index >= MAX_CHANNELS) {
            return 0.0F;
        } else if (index < LEGACY_CHANNEL_COUNT) {
            return this.field_6011.method_12789(TRANSLATION_DATA[index]);
        } else {
            class_2487 extra = this.field_6011.method_12789(TRANSLATION_EXTRA);
            return extra.method_66563(Integer.toString(index), 0.0F);
        }
    }

    /**
     * Writing channel 0, 1 or 2 moves the entity to the new anchor-plus-offset position once the
     * anchor is initialized.
     */
    public void setTranslationData(int index, float value) {
        if (index < 0 || index >= MAX_CHANNELS) {
            return;
        }

        if (index < LEGACY_CHANNEL_COUNT) {
            this.field_6011.method_12778(TRANSLATION_DATA[index], value);
        } else {
            this.setExtraFloat(TRANSLATION_EXTRA, index, value);
        }

        if (index < 3) {
            this.updatePositionFromTranslation();
        }
    }

    /**
     * Values within 1e-6 of zero remove the key, so the compound holds only nonzero channels.
     * Readers still see 0, because a missing key reads as 0. For example, 5e-7 is removed, and a
     * value of 0.5 is stored under "index". The result is written back as a new value for the key.
     */
    private void setExtraFloat(class_2940<class_2487> key, int index, float value) {
        class_2487 next = this.field_6011.method_12789(key).method_10553();
        String k = Integer.toString(index);
        if (Math.abs(value) <= 1.0E-6F) {
            next.method_10551(k);
        } else {
            next.method_10548(k, value);
        }

        this.field_6011.method_12778(key, next);
    }

    public String getNpcLabel() {
        return this.field_6011.method_12789(NPC_LABEL);
    }

    /**
     * Null becomes the empty string, and no length limit is applied.
     */
    public void setNpcLabel(String label) {
        this.field_6011.method_12778(NPC_LABEL, label == null ? "" : label);
    }

    public boolean isNpcNametagVisible() {
        return this.field_6011.method_12789(NPC_NAMETAG_VISIBLE);
    }

    public void setNpcNametagVisible(boolean visible) {
        this.field_6011.method_12778(NPC_NAMETAG_VISIBLE, visible);
    }

    public String getBlockStateId() {
        return this.field_6011.method_12789(BLOCK_STATE_ID);
    }

    public void setBlockStateId(String blockStateId) {
        this.field_6011.method_12778(BLOCK_STATE_ID, sanitizeTrackedString(blockStateId, "minecraft:stone", 128));
    }

    public String getParticleSettings() {
        return this.field_6011.method_12789(PARTICLE_SETTINGS);
    }

    public void setParticleSettings(String particleSettings) {
        this.field_6011
            .method_12778(PARTICLE_SETTINGS, sanitizeTrackedString(particleSettings, "minecraft:flame|8|0.35|0.02|true|false", 256));
    }

    /**
     * Trims the text, replaces blank or null input with the fallback, and keeps at most maxLength
     * characters. For example, "  minecraft:oak_log  " becomes "minecraft:oak_log", and 300
     * characters of particle settings are cut to 256.
     */
    private static String sanitizeTrackedString(String raw, String fallback, int maxLength) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) {
            return fallback;
        }

        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public String getSkinUsername() {
        return this.field_6011.method_12789(SKIN_USERNAME);
    }

    public void setSkinUsername(String name) {
        this.field_6011.method_12778(SKIN_USERNAME, name);
    }

    public String getCapeTextureOverride() {
        return this.field_6011.method_12789(CAPE_TEXTURE_OVERRIDE);
    }

    public void setCapeTextureOverride(String texture) {
        this.field_6011.method_12778(CAPE_TEXTURE_OVERRIDE, sanitizeCapeTextureOverride(texture));
    }

    /**
     * Input is trimmed first, so " none " is stored as "none". Null or blank input gives the empty
     * auto value, and longer text is cut to 256 characters.
     */
    public static String sanitizeCapeTextureOverride(String texture) {
        String value = texture == null ? CAPE_TEXTURE_AUTO : texture.trim();
        if (value.isEmpty()) {
            return CAPE_TEXTURE_AUTO;
        } else if (CAPE_TEXTURE_NONE.equals(value)) {
            return CAPE_TEXTURE_NONE;
        } else {
            return value.length() > 256 ? value.substring(0, 256) : value;
        }
    }

    public int getSkinModelOverride() {
        return this.field_6011.method_12789(SKIN_MODEL_OVERRIDE);
    }

    public void setSkinModelOverride(int override) {
        this.field_6011.method_12778(SKIN_MODEL_OVERRIDE, clampSkinModelOverride(override));
    }

    public static int clampSkinModelOverride(int override) {
        return override != SKIN_MODEL_REGULAR && override != SKIN_MODEL_SLIM ? SKIN_MODEL_AUTO : override;
    }

    public boolean isNpcSneaking() {
        return this.field_6011.method_12789(NPC_SNEAKING);
    }

    /**
     * Writes the tracked flag, applies method_5660 right away instead of waiting for the next
     * tick, and refreshes the box, which may shrink to 5/6 of its height.
     */
    public void setNpcSneaking(boolean sneaking) {
        this.field_6011.method_12778(NPC_SNEAKING, sneaking);
        this.method_5660(sneaking);
        this.updateCustomBoundingBox();
    }

    public boolean hasNpcHurtOverlay() {
        return this.field_6011.method_12789(NPC_HURT_OVERLAY);
    }

    /**
     * Applies the same timer values the tick loop enforces, so the effect shows before the next
     * tick.
     */
    public void setNpcHurtOverlay(boolean enabled) {
        this.field_6011.method_12778(NPC_HURT_OVERLAY, enabled);
        if (enabled) {
            this.field_6235 = 10;
            this.field_6254 = 10;
        } else {
            this.field_6235 = 0;
            this.field_6254 = 0;
        }
    }

    public boolean hasNpcBreathing() {
        return this.field_6011.method_12789(NPC_BREATHING);
    }

    public void setNpcBreathing(boolean enabled) {
        this.field_6011.method_12778(NPC_BREATHING, enabled);
    }

    public boolean hasNpcEntityFeatures() {
        return this.field_6011.method_12789(NPC_ENTITY_FEATURES);
    }

    public void setNpcEntityFeatures(boolean enabled) {
        this.field_6011.method_12778(NPC_ENTITY_FEATURES, enabled);
    }

    public boolean hasNoShadow() {
        return this.field_6011.method_12789(NPC_NO_SHADOW);
    }

    public void setNoShadow(boolean enabled) {
        this.field_6011.method_12778(NPC_NO_SHADOW, enabled);
    }

    public boolean isNpcLocked() {
        return this.field_6011.method_12789(NPC_LOCKED);
    }

    public void setNpcLocked(boolean locked) {
        this.field_6011.method_12778(NPC_LOCKED, locked);
    }

    public int getNpcRigType() {
        return this.field_6011.method_12789(NPC_RIG_TYPE);
    }

    public void setNpcRigType(int rigType) {
        this.field_6011.method_12778(NPC_RIG_TYPE, NpcRigType.clampId(rigType));
        this.updateCustomBoundingBox();
    }

    public int getNpcModelType() {
        return this.field_6011.method_12789(NPC_MODEL_TYPE);
    }

    /**
     * Model ids pass through the same clamp-and-remap path as loaded NBT before the box is
     * refreshed for the new dimensions.
     */
    public void setNpcModelType(int modelType) {
        this.field_6011.method_12778(NPC_MODEL_TYPE, resolveModelIdForCompatibility(modelType));
        this.updateCustomBoundingBox();
    }

    public int getNpcVariant() {
        return this.field_6011.method_12789(NPC_VARIANT);
    }

    /**
     * Negative variants become 0. There is no upper bound here.
     */
    public void setNpcVariant(int variant) {
        this.field_6011.method_12778(NPC_VARIANT, Math.max(0, variant));
    }

    public int getVillagerProfession() {
        return this.field_6011.method_12789(VILLAGER_PROFESSION);
    }

    public void setVillagerProfession(int profession) {
        this.field_6011.method_12778(VILLAGER_PROFESSION, clampVillagerProfession(profession));
    }

    public int getVillagerLevel() {
        return this.field_6011.method_12789(VILLAGER_LEVEL);
    }

    public void setVillagerLevel(int level) {
        this.field_6011.method_12778(VILLAGER_LEVEL, clampVillagerLevel(level));
    }

    public int getArmMode() {
        return this.field_6011.method_12789(ARM_MODE);
    }

    public void setArmMode(int armMode) {
        this.field_6011.method_12778(ARM_MODE, clampArmMode(armMode));
    }

    public boolean isAngered() {
        return this.field_6011.method_12789(NPC_ANGERED);
    }

    public void setAngered(boolean angered) {
        this.field_6011.method_12778(NPC_ANGERED, angered);
    }

    /**
     * For example, 7 is kept, while 15 and -1 both become 0.
     */
    public static int clampVillagerProfession(int profession) {
        return profession >= VILLAGER_PROFESSION_NONE && profession <= VILLAGER_PROFESSION_MAX
            ? profession
            : VILLAGER_PROFESSION_NONE;
    }

    public static int clampVillagerLevel(int level) {
        return level >= VILLAGER_LEVEL_MASTER ? VILLAGER_LEVEL_MASTER : VILLAGER_LEVEL_NOVICE;
    }

    /**
     * Only ARM_MODE_FOLDED survives, and every other value turns into ARM_MODE_UNFOLDED.
     */
    public static int clampArmMode(int armMode) {
        return armMode == ARM_MODE_FOLDED ? ARM_MODE_FOLDED : ARM_MODE_UNFOLDED;
    }

    public String getHiddenPartsRaw() {
        return this.field_6011.method_12789(HIDDEN_PARTS);
    }

    public void setHiddenPartsRaw(String raw) {
        this.field_6011.method_12778(HIDDEN_PARTS, raw == null ? "" : raw);
    }

    public class_2487 getPoseExtra() {
        return this.field_6011.method_12789(POSE_EXTRA).method_10553();
    }

    public class_2487 getTranslationExtra() {
        return this.field_6011.method_12789(TRANSLATION_EXTRA).method_10553();
    }

    /**
     * Stores the compound as given, with no check of its keys or zero values. The box refresh
     * happens through method_5674.
     */
    public void setPoseExtra(class_2487 nbt) {
        this.field_6011.method_12778(POSE_EXTRA, nbt);
    }

    public void setTranslationExtra(class_2487 nbt) {
        this.field_6011.method_12778(TRANSLATION_EXTRA, nbt);
    }

    /**
     * Returns field_6283, the value that the tick override restores after the base tick.
     */
    public float method_73188() {
        return this.field_6283;
    }

    public float getPrevBodyYaw() {
        return this.clientPrevBodyYaw;
    }

    /**
     * Writes the same yaw through all three setters so none of them is left with an older value.
     */
    public void setFacingYaw(float yaw) {
        this.method_5636(yaw);
        this.method_36456(yaw);
        this.method_5847(yaw);
    }

    /**
     * Players who fail the permission check get field_5811 and nothing changes. When method_5715
     * is true, the entity receives stack.method_7972() in the slot from getSlotForStack, and the
     * player's own stack is not reduced here. An empty hand therefore sets slot field_6173 to an
     * empty stack.
     */
    public class_1269 method_5992(class_1657 player, class_1268 hand) {
        if (!player.method_75004().hasPermission(class_12099.field_63210)) {
            return class_1269.field_5811;
        } else if (player.method_5715()) {
            class_1799 stack = player.method_5998(hand);
            class_1304 targetSlot = getSlotForStack(stack);
            this.method_5673(targetSlot, stack.method_7972());
            return class_1269.field_5812;
        } else {
            return class_1269.field_5811;
        }
    }

    /**
     * Empty stacks and stacks without the component read here go to field_6173. Stacks with the
     * component go to the slot that component names.
     */
    public static class_1304 getSlotForStack(class_1799 stack) {
        if (stack.method_7960()) {
            return class_1304.field_6173;
        } else {
            class_10192 equippable = stack.method_58694(class_9334.field_54196);
            if (equippable != null) {
                return equippable.comp_3174();
            }
            return class_1304.field_6173;
        }
    }

    /**
     * Starts from class_1314.method_26828 and sets two attributes, to 20.0 and 0.0.
     */
    public static class_5132.class_5133 createPoseableAttributes() {
        return class_1314.method_26828()
            .method_26868(class_5134.field_23716, 20.0)
            .method_26868(class_5134.field_23719, 0.0);
    }

    /**
     * Left empty, so nothing the superclass would do in this method runs for this entity.
     */
    protected void method_5959() {
    }

    public boolean method_5810() {
        return false;
    }

    public boolean isCollidable() {
        return false;
    }

    public boolean isCollidableWith(class_1297 other) {
        return false;
    }

    public boolean method_30949(class_1297 other) {
        return false;
    }

    public void method_5697(class_1297 entity) {
    }

    /**
     * These fields are plain instance state. They are neither tracked nor saved, so an override
     * exists only on the instance where it was set and is gone after a reload.
     */
    private boolean bowPullOverrideActive = false;
    private class_1799 bowPullOverrideStack = class_1799.field_8037;
    private int bowPullOverrideTimeLeft = 0;
    private class_1268 bowPullOverrideHand = class_1268.field_5808;

    /**
     * Stores the stack reference, time and hand as given. While the override is active, the four
     * item-use queries below return these values instead of asking the superclass.
     */
    public void setBowPullOverride(class_1268 hand, class_1799 stack, int timeLeft) {
        this.bowPullOverrideActive = true;
        this.bowPullOverrideStack = stack;
        this.bowPullOverrideTimeLeft = timeLeft;
        this.bowPullOverrideHand = hand;
    }

    /**
     * Resets only the flag and the stack. The old time and hand remain but are ignored until the
     * next setBowPullOverride.
     */
    public void clearBowPullOverride() {
        this.bowPullOverrideActive = false;
        this.bowPullOverrideStack = class_1799.field_8037;
    }

    @Override
    public boolean method_6115() {
        if (this.bowPullOverrideActive) {
            return true;
        }
        return super.method_6115();
    }

    @Override
    public class_1799 method_6030() {
        if (this.bowPullOverrideActive) {
            return this.bowPullOverrideStack;
        }
        return super.method_6030();
    }

    @Override
    public int method_6014() {
        if (this.bowPullOverrideActive) {
            return this.bowPullOverrideTimeLeft;
        }
        return super.method_6014();
    }

    @Override
    public class_1268 method_6058() {
        if (this.bowPullOverrideActive) {
            return this.bowPullOverrideHand;
        }
        return super.method_6058();
    }

    static {
        // The handler has to be registered with Fabric before the two compound keys that use it
        // are created on the next lines.
        FabricTrackedDataRegistry.register(class_2960.method_60655("mannequin", "nbt_compound"), NBT_COMPOUND_HANDLER);
        POSE_EXTRA = class_2945.method_12791(PoseableEntity.class, NBT_COMPOUND_HANDLER);
        TRANSLATION_EXTRA = class_2945.method_12791(PoseableEntity.class, NBT_COMPOUND_HANDLER);
        HIDDEN_PARTS = class_2945.method_12791(PoseableEntity.class, class_2943.field_13326);
        NPC_LOCKED = class_2945.method_12791(PoseableEntity.class, class_2943.field_13323);
        NPC_LABEL = class_2945.method_12791(PoseableEntity.class, class_2943.field_13326);
        NPC_NAMETAG_VISIBLE = class_2945.method_12791(PoseableEntity.class, class_2943.field_13323);
        BLOCK_STATE_ID = class_2945.method_12791(PoseableEntity.class, class_2943.field_13326);
        PARTICLE_SETTINGS = class_2945.method_12791(PoseableEntity.class, class_2943.field_13326);
        ANCHOR_X = class_2945.method_12791(PoseableEntity.class, class_2943.field_13320);
        ANCHOR_Y = class_2945.method_12791(PoseableEntity.class, class_2943.field_13320);
        ANCHOR_Z = class_2945.method_12791(PoseableEntity.class, class_2943.field_13320);
        ROOT_TRANSFORM_REVISION = class_2945.method_12791(PoseableEntity.class, class_2943.field_13327);
        // The arrays are created without a type argument because Java cannot create generic
        // arrays. The loop then registers pose and translation keys in alternating order.
        POSE_DATA = new class_2940[LEGACY_CHANNEL_COUNT];
        TRANSLATION_DATA = new class_2940[LEGACY_CHANNEL_COUNT];

        for (int i = 0; i < LEGACY_CHANNEL_COUNT; i++) {
            POSE_DATA[i] = class_2945.method_12791(PoseableEntity.class, class_2943.field_13320);
            TRANSLATION_DATA[i] = class_2945.method_12791(PoseableEntity.class, class_2943.field_13320);
        }

        forceRenderEnabled = false;
    }

    /**
     * Returns a box for the whole entity, or null to let the dimension-based fallback decide.
     * Boxes that are empty, non-positive or fail method_1013, and thrown runtime exceptions, also
     * lead to the fallback.
     */
    @FunctionalInterface
    public interface GeometryBoundingBoxResolver {
        @Nullable
        class_238 resolve(PoseableEntity entity);
    }

    /**
     * Maps a clamped model id to another id. The result is clamped again, and a thrown exception
     * keeps the input id.
     */
    @FunctionalInterface
    public interface ModelIdCompatibilityResolver {
        int resolve(int modelType);
    }
}
