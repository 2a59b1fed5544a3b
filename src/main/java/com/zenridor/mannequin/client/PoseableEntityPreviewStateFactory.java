/*
 * Builds PoseableEntityRenderState objects for previews. It starts from a state the renderer fills
 * from a source entity, then overwrites the id, model type, variant and light. modelPreview
 * optionally resets villager fields and the pose, then applies the skin and item-display defaults.
 * posePresetPreview always neutralizes, then applies the preset's flags, skin, item defaults, pose
 * and translation values, and a compensating scale. Order matters in both: neutralize clears the
 * flags and arrays that later steps set.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.client.rig.PoseTransforms;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_4050;
import net.minecraft.class_811;

@Environment(EnvType.CLIENT)
public final class PoseableEntityPreviewStateFactory {
    private PoseableEntityPreviewStateFactory() {
    }

    public static PoseableEntityRenderState modelPreview(class_310 client,
                                                         PoseableEntityRenderer renderer,
                                                         PoseableEntity source,
                                                         ModelPreviewRequest request) {
        // Everything method_62355 wrote from source stays unless a later step overwrites it.
        // Without neutralPose, the source's pose arrays and flags remain.
        PoseableEntityRenderState state = createBaseState(renderer, source,
                request.previewEntityId(), request.modelType(), request.variant());
        if (request.resetVillagerProperties()) {
            state.villagerProfession = NpcModelVariants.VILLAGER_PROFESSION_NONE;
            state.villagerLevel = NpcModelVariants.VILLAGER_LEVEL_NOVICE;
        }
        if (request.neutralPose()) {
            neutralize(state);
        }
        applyPreviewSkin(state, request.skinReferenceOverride(), request.skinModelOverride(), request.defaultSkin());
        applyItemDisplayDefaults(client, state, source);
        return state;
    }

    public static PoseableEntityRenderState posePresetPreview(class_310 client,
                                                              PoseableEntityRenderer renderer,
                                                              PoseableEntity source,
                                                              PosePresetStore.PosePreset preset,
                                                              int previewEntityId,
                                                              String defaultSkin) {
        // Preset previews always use variant 0, whatever the source's variant is.
        PoseableEntityRenderState state = createBaseState(renderer, source, previewEntityId, preset.modelType(), 0);
        neutralize(state);
        // These two flags must be set after neutralize, which clears both.
        state.field_53410 = preset.npcSneaking();
        state.field_53460 = preset.npcHurtOverlay();
        // A null or blank preset skin becomes defaultSkin. Because that value is then passed as a
        // non-null override, the preset's skinModelOverride is still applied rather than 0.
        applyPreviewSkin(state,
                preset.skinReference() == null || preset.skinReference().isBlank() ? defaultSkin : preset.skinReference(),
                preset.skinModelOverride(),
                defaultSkin);
        applyItemDisplayDefaults(client, state, source);

        // Using the shorter array's length keeps both writes in range. Each translation is passed
        // through clampTranslation and then the per-index clamp.
        int poseValueCount = Math.min(state.poseData.length, state.translationData.length);
        for (int i = 0; i < poseValueCount; i++) {
            state.poseData[i] = PosePresetStore.valueAt(preset.pose(), i);
            state.translationData[i] = ClientPoseState.clampTranslationForDataIndex(i,
                    ClientPoseState.clampTranslation(PosePresetStore.valueAt(preset.translation(), i)));
        }

        // Floored at 0.01, so the scale is at most 100. A base scale of 0.5 gives 2.0, and 0 is
        // treated as 0.01, giving 100. The stored scale times the floored base scale is always 1.
        float baseScale = Math.max(0.01f, PoseTransforms.getModelBaseScale(state.npcModelType, state.npcVariant));
        state.scale = 1.0f / baseScale;
        return state;
    }

    private static PoseableEntityRenderState createBaseState(PoseableEntityRenderer renderer,
                                                             PoseableEntity source,
                                                             int previewEntityId,
                                                             int modelType,
                                                             int variant) {
        // The entity id is replaced with previewEntityId; the value method_62355 set from source
        // is discarded.
        PoseableEntityRenderState state = renderer.method_55269();
        renderer.method_62355(source, state, 1.0f);
        state.entityId = previewEntityId;
        state.npcModelType = modelType;
        // Must follow the npcModelType assignment, because it is derived from that field.
        state.featureModelType = renderer.getEffectiveFeatureModelType(state.npcModelType);
        state.npcVariant = variant;
        // Full brightness light coordinate
        state.field_61820 = 15728880;
        return state;
    }

    /**
     * Every pose value, flag and equipped stack is reset: arrays to zero, stacks to
     * class_1799.field_8037, item states through method_65605. field_53328, which
     * PoseableEntityModel reads as the arm-swing age, is set to 0. Idle animation is turned off
     * and entity features on.
     */
    private static void neutralize(PoseableEntityRenderState state) {
        Arrays.fill(state.poseData, 0.0f);
        Arrays.fill(state.translationData, 0.0f);
        state.field_53465 = class_4050.field_18076;
        state.field_53410 = false;
        state.field_53460 = false;
        state.idleAnimationEnabled = false;
        state.entityFeaturesEnabled = true;
        state.field_53328 = 0.0f;
        state.actualAge = 0.0f;
        state.hiddenPartsRaw = "";
        state.field_55309 = class_1799.field_8037;
        state.field_53418 = class_1799.field_8037;
        state.field_53419 = class_1799.field_8037;
        state.field_53420 = class_1799.field_8037;
        state.equippedBodyStack = class_1799.field_8037;
        state.equippedSaddleStack = class_1799.field_8037;
        state.itemDisplayStack = class_1799.field_8037;
        state.field_55315 = null;
        state.field_55316 = null;
        state.field_53467.method_65605();
        state.previewRightHandItemState.method_65605();
        state.previewLeftHandItemState.method_65605();
        PoseableEntityRenderer.resetItemDisplayScale(state);
        state.field_55305.method_65605();
        state.field_55307.method_65605();
    }

    /**
     * Does nothing for non-player models. A null override means defaultSkin with skin model 0, and
     * skinModelOverride is ignored in that case.
     */
    private static void applyPreviewSkin(PoseableEntityRenderState state,
                                         String skinReferenceOverride,
                                         int skinModelOverride,
                                         String defaultSkin) {
        if (state.npcModelType != NpcModelType.PLAYER.id()) {
            return;
        }
        String previewSkin = skinReferenceOverride == null ? defaultSkin : skinReferenceOverride;
        int previewSkinModel = skinReferenceOverride == null ? 0 : skinModelOverride;
        SkinTextureResolver.applyPlayerSkinState(state, previewSkin, previewSkinModel);
    }

    /**
     * Only for the ITEM_DISPLAY model. A copy of a fresh class_1802.field_8802 stack goes into
     * itemDisplayStack. The original goes to method_65597 with field_4315 and to the scale update
     * with field_4320, so the two calls use different class_811 values.
     */
    private static void applyItemDisplayDefaults(class_310 client,
                                                 PoseableEntityRenderState state,
                                                 PoseableEntity source) {
        if (state.npcModelType != NpcModelType.ITEM_DISPLAY.id()) {
            return;
        }
        class_1799 previewStack = new class_1799(class_1802.field_8802);
        state.itemDisplayStack = previewStack.method_7972();
        client.method_65386().method_65597(
                state.previewRightHandItemState, previewStack, class_811.field_4315, source);
        PoseableEntityRenderer.updateItemDisplayScaleSource(
                client.method_65386(), state, previewStack, source, class_811.field_4320);
    }

    /**
     * skinReferenceOverride null means defaultSkin is used and skinModelOverride has no effect.
     * villager reset and neutralPose are applied independently of each other.
     */
    @Environment(EnvType.CLIENT)
    public record ModelPreviewRequest(int previewEntityId,
                                      int modelType,
                                      int variant,
                                      boolean neutralPose,
                                      boolean resetVillagerProperties,
                                      String skinReferenceOverride,
                                      int skinModelOverride,
                                      String defaultSkin) {
    }
}
