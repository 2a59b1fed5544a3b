/*
 * Applies one numeric property change to a PoseableEntity and reports what it touched. apply
 * records every class_1304 slot, dispatches on the property id to the entity's setters, then
 * compares the slots against that record. It returns the changed slots and a flag that is true
 * only when a model-type change reset the pose. Model-type and variant changes have extra steps
 * for the ghast, snow golem, villager and item-display models. A caller-supplied resolver maps a
 * model id to a family id for the ghast and snow golem checks.
 */
package com.zenridor.mannequin.entity;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.IntUnaryOperator;

import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;

public final class NpcPropertyTransitions {
    /**
     * Property ids handled by applyInternal. Any other id, such as 2, reaches no branch and leaves
     * the entity untouched, so the result holds no slots and false.
     */
    private static final int PROPERTY_SNEAKING = 0;
    private static final int PROPERTY_HURT_OVERLAY = 1;
    private static final int PROPERTY_RIG_TYPE = 3;
    private static final int PROPERTY_MODEL_TYPE = 4;
    private static final int PROPERTY_NO_SHADOW = 5;
    private static final int PROPERTY_VARIANT = 6;
    private static final int PROPERTY_LOCKED = 7;
    private static final int PROPERTY_ENTITY_FEATURES = 8;
    private static final int PROPERTY_NAMETAG_VISIBLE = 9;
    private static final int PROPERTY_BREATHING = 10;
    private static final int PROPERTY_SKIN_MODEL_OVERRIDE = 11;
    private static final int PROPERTY_VILLAGER_PROFESSION = 12;
    private static final int PROPERTY_VILLAGER_LEVEL = 13;
    private static final int PROPERTY_ARM_MODE = 14;
    private static final int PROPERTY_ANGERED = 15;

    /**
     * With this resolver each model id is its own family, so only GHAST (9) and SNOW_GOLEM (78)
     * themselves pass the family checks.
     */
    private static final IntUnaryOperator IDENTITY_MODEL_RESOLVER = modelType -> modelType;

    private NpcPropertyTransitions() {}

    public static TransitionResult apply(PoseableEntity entity, int propertyId, int value) {
        return apply(entity, propertyId, value, IDENTITY_MODEL_RESOLVER);
    }

    public static TransitionResult apply(PoseableEntity entity, int propertyId, int value, IntUnaryOperator modelFamilyResolver) {
        // A null entity gets the shared empty result before any slot is read.
        if (entity == null) {
            return TransitionResult.empty();
        }

        // The record must be taken before applyInternal runs, because changed slots are found only
        // by comparison afterwards. That comparison also catches side effects such as a harness
        // being added or a default head item being equipped.
        EnumMap<class_1304, class_1799> previousEquipment = snapshotEquipment(entity);
        // A null resolver is swapped for the identity resolver, so the family checks never call a
        // null operator.
        boolean poseReset = applyInternal(entity, propertyId, value, modelFamilyResolver == null ? IDENTITY_MODEL_RESOLVER : modelFamilyResolver);
        // Set.copyOf gives the caller an unmodifiable set, detached from the EnumSet built here.
        return new TransitionResult(Set.copyOf(changedEquipmentSlots(entity, previousEquipment)), poseReset);
    }

    /**
     * Only PLAYER (id 0) may breathe. The same test gates the breathing toggle and forces
     * breathing off when the model type changes.
     */
    public static boolean supportsBreathingToggle(int modelType) {
        return modelType == NpcModelType.PLAYER.id();
    }

    /**
     * Any nonzero value counts as enabled, so a value of 2 turns sneaking on. Rig type, skin
     * override, profession, level and arm mode receive the raw value, with no clamping here. Only
     * the model-type branch can return true.
     */
    private static boolean applyInternal(PoseableEntity entity, int propertyId, int value, IntUnaryOperator modelFamilyResolver) {
        boolean enabled = value != 0;
        if (propertyId == PROPERTY_LOCKED) {
            entity.setNpcLocked(enabled);
        } else if (propertyId == PROPERTY_SNEAKING) {
            entity.setNpcSneaking(enabled);
        } else if (propertyId == PROPERTY_HURT_OVERLAY) {
            entity.setNpcHurtOverlay(enabled);
        } else if (propertyId == PROPERTY_BREATHING) {
            // A request on a non-player model is ignored, and whatever breathing value is already
            // stored is left as it is.
            if (supportsBreathingToggle(entity.getNpcModelType())) {
                entity.setNpcBreathing(enabled);
            }
        } else if (propertyId == PROPERTY_ENTITY_FEATURES) {
            entity.setNpcEntityFeatures(enabled);
        } else if (propertyId == PROPERTY_RIG_TYPE) {
            entity.setNpcRigType(value);
        } else if (propertyId == PROPERTY_MODEL_TYPE) {
            return applyModelType(entity, value, modelFamilyResolver);
        } else if (propertyId == PROPERTY_NO_SHADOW) {
            entity.setNoShadow(enabled);
        } else if (propertyId == PROPERTY_VARIANT) {
            applyVariant(entity, value, modelFamilyResolver);
        } else if (propertyId == PROPERTY_NAMETAG_VISIBLE) {
            entity.setNpcNametagVisible(enabled);
        } else if (propertyId == PROPERTY_SKIN_MODEL_OVERRIDE) {
            entity.setSkinModelOverride(value);
        } else if (propertyId == PROPERTY_VILLAGER_PROFESSION) {
            entity.setVillagerProfession(value);
        } else if (propertyId == PROPERTY_VILLAGER_LEVEL) {
            entity.setVillagerLevel(value);
        } else if (propertyId == PROPERTY_ARM_MODE) {
            entity.setArmMode(value);
            // Reads the arm mode back instead of testing value, so what setArmMode actually stores
            // decides whether both slots held by clearHeldEquipment are emptied.
            if (entity.getArmMode() == PoseableEntity.ARM_MODE_FOLDED) {
                clearHeldEquipment(entity);
            }
        } else if (propertyId == PROPERTY_ANGERED) {
            entity.setAngered(enabled);
        }

        return false;
    }

    /**
     * The requested id first goes through resolveModelIdForCompatibility. A value that resolves to
     * the current type counts as no change: per-model state and pose are kept and the result is
     * false. Even then, the villager equipment wipe and the breathing-off step still run.
     */
    private static boolean applyModelType(PoseableEntity entity, int value, IntUnaryOperator modelFamilyResolver) {
        int previousModelType = entity.getNpcModelType();
        int previousVariant = entity.getNpcVariant();
        int newModelType = PoseableEntity.resolveModelIdForCompatibility(value);
        // Happy-ghast status must be read before anything is reset, because the variant becomes 0
        // below and the check would then always fail.
        boolean wasHappyGhast = isHappyGhast(previousModelType, previousVariant, modelFamilyResolver);
        boolean modelChanged = previousModelType != newModelType;

        if (modelChanged) {
            // Hidden parts, variant, profession, level, arm mode and anger belong to the old
            // model, so they are reset to defaults before the new type is stored.
            entity.setHiddenPartsRaw("");
            entity.setNpcVariant(0);
            entity.setVillagerProfession(PoseableEntity.VILLAGER_PROFESSION_NONE);
            entity.setVillagerLevel(PoseableEntity.VILLAGER_LEVEL_NOVICE);
            entity.setArmMode(PoseableEntity.ARM_MODE_UNFOLDED);
            entity.setAngered(false);
        }

        entity.setNpcModelType(newModelType);
        // A villager model has every slot emptied, whether or not the type actually changed.
        if (newModelType == NpcModelType.VILLAGER.id()) {
            clearAllEquipment(entity);
        }
        if (!supportsBreathingToggle(newModelType)) {
            entity.setNpcBreathing(false);
        }

        if (modelChanged) {
            // Runs after setNpcModelType, so the reset happens with the new model already in
            // place.
            entity.resetPosePreservingRootPosition();
            if (wasHappyGhast) {
                SpecialMobEquipmentHelper.clearHarnessIfPresent(entity);
            }
            // The snow golem and item-display defaults fill only empty slots, so items the entity
            // already wears are kept.
            equipDefaultSnowGolemHeadIfEmpty(entity, modelFamilyResolver);
            equipDefaultItemDisplayStackIfEmpty(entity);
        }
        return modelChanged;
    }

    /**
     * Compares happy-ghast status before and after the variant is written. Becoming one ensures a
     * harness and leaving removes it. Staying one calls ensureHappyGhastHarness again, and it
     * returns early when a harness is already in place. The variant itself is stored unclamped.
     */
    private static void applyVariant(PoseableEntity entity, int variant, IntUnaryOperator modelFamilyResolver) {
        boolean wasHappyGhast = isHappyGhast(entity.getNpcModelType(), entity.getNpcVariant(), modelFamilyResolver);
        entity.setNpcVariant(variant);

        if (isHappyGhast(entity.getNpcModelType(), entity.getNpcVariant(), modelFamilyResolver)) {
            SpecialMobEquipmentHelper.ensureHappyGhastHarness(entity);
        } else if (wasHappyGhast) {
            SpecialMobEquipmentHelper.clearHarnessIfPresent(entity);
        }
    }

    private static boolean isHappyGhast(int modelType, int variant, IntUnaryOperator modelFamilyResolver) {
        // Only variant 1 of the ghast family counts. For example, model 9 with variant 1 is true,
        // and model 9 with variant 0 is false.
        return modelFamilyResolver.applyAsInt(modelType) == NpcModelType.GHAST.id() && variant == 1;
    }

    private static void clearAllEquipment(PoseableEntity entity) {
        for (class_1304 slot : class_1304.values()) {
            // Writes class_1799.field_8037 into every class_1304 value, leaving nothing from the
            // previous model.
            entity.method_5673(slot, class_1799.field_8037);
        }
    }

    private static void clearHeldEquipment(PoseableEntity entity) {
        entity.method_5673(class_1304.field_6173, class_1799.field_8037);
        entity.method_5673(class_1304.field_6171, class_1799.field_8037);
    }

    private static void equipDefaultItemDisplayStackIfEmpty(PoseableEntity entity) {
        // Uses the raw model id with no family resolver, so only ITEM_DISPLAY (84) itself receives
        // the default stack.
        if (entity.getNpcModelType() != NpcModelType.ITEM_DISPLAY.id()) {
            return;
        }

        if (entity.method_6118(class_1304.field_6173).method_7960()) {
            entity.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8802));
        }
    }

    private static void equipDefaultSnowGolemHeadIfEmpty(PoseableEntity entity, IntUnaryOperator modelFamilyResolver) {
        // Unlike the item-display default, this passes the id through the resolver, so any model
        // in the snow golem family gets the class_1802.field_17519 head stack when the field_6169
        // slot is empty.
        if (modelFamilyResolver.applyAsInt(entity.getNpcModelType()) != NpcModelType.SNOW_GOLEM.id()) {
            return;
        }

        if (entity.method_6118(class_1304.field_6169).method_7960()) {
            entity.method_5673(class_1304.field_6169, new class_1799(class_1802.field_17519));
        }
    }

    private static EnumMap<class_1304, class_1799> snapshotEquipment(PoseableEntity entity) {
        // Holds one entry per class_1304 value, so changedEquipmentSlots has a previous stack to
        // compare for every slot.
        EnumMap<class_1304, class_1799> snapshot = new EnumMap<>(class_1304.class);
        for (class_1304 slot : class_1304.values()) {
            snapshot.put(slot, entity.method_6118(slot).method_7972());
        }
        return snapshot;
    }

    private static EnumSet<class_1304> changedEquipmentSlots(PoseableEntity entity, EnumMap<class_1304, class_1799> previousEquipment) {
        EnumSet<class_1304> changed = EnumSet.noneOf(class_1304.class);
        for (class_1304 slot : class_1304.values()) {
            // getOrDefault would treat a missing entry as class_1799.field_8037, though the
            // snapshot always holds every slot. A slot is reported whenever method_7973 finds the
            // old and current stacks unequal.
            if (!class_1799.method_7973(previousEquipment.getOrDefault(slot, class_1799.field_8037), entity.method_6118(slot))) {
                changed.add(slot);
            }
        }
        return changed;
    }

    /**
     * empty() always returns the same instance, with an immutable empty set and poseReset false.
     */
    public record TransitionResult(Set<class_1304> equipmentSlotsChanged, boolean poseReset) {
        private static final TransitionResult EMPTY = new TransitionResult(Set.of(), false);

        public static TransitionResult empty() {
            return EMPTY;
        }
    }
}
