/*
 * Handles equipment for two special models: a ghast with variant 1 and the snow golem. Both checks
 * compare raw model ids against GHAST and SNOW_GOLEM, without any family resolver. The harness
 * methods keep a harness in the field_48824 slot, moving one found in field_6169 there or clearing
 * both slots. A stack counts as a harness when the name that class_7923.field_41178 gives for its
 * item ends with "_harness".
 */
package com.zenridor.mannequin.entity;

import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_7923;

public final class SpecialMobEquipmentHelper {
    private SpecialMobEquipmentHelper() {}

    public static boolean isHappyGhast(int modelTypeId, int variant) {
        return modelTypeId == NpcModelType.GHAST.id() && variant == 1;
    }

    public static boolean isHappyGhast(PoseableEntity entity) {
        return entity != null && isHappyGhast(entity.getNpcModelType(), entity.getNpcVariant());
    }

    public static boolean isHarnessItem(class_1799 stack) {
        // A null stack, or one that method_7960 reports empty, is rejected before any registry
        // lookup.
        if (stack == null || stack.method_7960()) {
            return false;
        }

        return class_7923.field_41178.method_10221(stack.method_7909()).method_12832().endsWith("_harness");
    }

    public static boolean isSnowGolemPumpkinItem(class_1799 stack) {
        // Either of two items qualifies, and null is false.
        return stack != null && (stack.method_31574(class_1802.field_17519) || stack.method_31574(class_1802.field_8693));
    }

    public static class_1799 createDefaultHappyGhastHarness() {
        return new class_1799(class_1802.field_59724);
    }

    public static void ensureHappyGhastHarness(PoseableEntity entity) {
        // Does nothing unless the entity is model 9 with variant 1. The steps that follow stop at
        // the first match: a harness already in field_48824 is kept; a harness in field_6169 is
        // copied to field_48824 and its old slot emptied; otherwise a new default harness is
        // written. A non-harness item already in field_48824 is overwritten.
        if (!isHappyGhast(entity)) {
            return;
        }

        class_1799 bodyStack = entity.method_6118(class_1304.field_48824);
        if (isHarnessItem(bodyStack)) {
            return;
        }

        class_1799 legacyHeadStack = entity.method_6118(class_1304.field_6169);
        if (isHarnessItem(legacyHeadStack)) {
            entity.method_5673(class_1304.field_48824, legacyHeadStack.method_7972());
            entity.method_5673(class_1304.field_6169, class_1799.field_8037);
            return;
        }

        entity.method_5673(class_1304.field_48824, createDefaultHappyGhastHarness());
    }

    public static void clearHarnessIfPresent(PoseableEntity entity) {
        if (entity == null) {
            return;
        }

        // The two slots are checked independently, and only harness items are removed, so other
        // items in either slot stay.
        if (isHarnessItem(entity.method_6118(class_1304.field_48824))) {
            entity.method_5673(class_1304.field_48824, class_1799.field_8037);
        }

        if (isHarnessItem(entity.method_6118(class_1304.field_6169))) {
            entity.method_5673(class_1304.field_6169, class_1799.field_8037);
        }
    }

    public static void equipDefaultSnowGolemHeadIfEmpty(PoseableEntity entity) {
        // The model test uses the raw id, and an occupied field_6169 slot is never replaced.
        if (entity == null || entity.getNpcModelType() != NpcModelType.SNOW_GOLEM.id()) {
            return;
        }

        if (entity.method_6118(class_1304.field_6169).method_7960()) {
            entity.method_5673(class_1304.field_6169, new class_1799(class_1802.field_17519));
        }
    }
}
