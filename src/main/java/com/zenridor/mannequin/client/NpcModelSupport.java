/*
 * Answers, for the client, which entity type a mannequin model id is drawn as and which equipment
 * it may wear. Every query first maps the id to a model type. Equipment checks go through
 * resolveEquipmentModelType, which prefers a generated mob's legacy model type. Entity-type
 * lookups try the ghast variant override, then the generated-mob registry, then a fixed switch
 * over NpcModelType. Armor support is granted when either the model type or the resolved entity
 * type is in a humanoid list. All methods are static and the class holds no fields.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.client.mob.GeneratedMobDefinition;
import com.zenridor.mannequin.client.mob.GeneratedMobRegistry;
import com.zenridor.mannequin.entity.NpcModelType;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_3483;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
public final class NpcModelSupport {
    /**
     * Static-only helper for client code; the private constructor keeps it from being
     * instantiated.
     */
    private NpcModelSupport() {
    }

    /**
     * Variant-to-base mapping is left to NpcModelVariants; every plain model-type lookup in this
     * class ends here, directly or as the fallback of resolveEquipmentModelType.
     */
    public static int resolveModelType(int modelTypeId) {
        return NpcModelVariants.resolveVariantModelType(modelTypeId);
    }

    /**
     * PLAYER is covered only by this list, since getPreviewEntityType gives PLAYER no entity type
     * for the class_1299 overload to match. Resolution uses the equipment model type, so a
     * generated mob whose legacy model type is, say, ZOMBIE counts as humanoid.
     */
    public static boolean supportsHumanoidArmor(int modelTypeId) {
        int resolvedModelType = resolveEquipmentModelType(modelTypeId);
        return resolvedModelType == NpcModelType.PLAYER.id()
                || resolvedModelType == NpcModelType.ZOMBIE.id()
                || resolvedModelType == NpcModelType.SKELETON.id()
                || resolvedModelType == NpcModelType.WITHER_SKELETON.id()
                || resolvedModelType == NpcModelType.STRAY.id()
                || resolvedModelType == NpcModelType.ENDERMAN.id()
                || resolvedModelType == NpcModelType.HUSK.id()
                || resolvedModelType == NpcModelType.DROWNED.id()
                || resolvedModelType == NpcModelType.ZOMBIE_VILLAGER.id()
                || resolvedModelType == NpcModelType.GIANT.id()
                || resolvedModelType == NpcModelType.PIGLIN.id()
                || resolvedModelType == NpcModelType.PIGLIN_BRUTE.id()
                || resolvedModelType == NpcModelType.ZOMBIFIED_PIGLIN.id()
                || resolvedModelType == NpcModelType.PILLAGER.id()
                || resolvedModelType == NpcModelType.VINDICATOR.id()
                || resolvedModelType == NpcModelType.EVOKER.id()
                || resolvedModelType == NpcModelType.ILLUSIONER.id()
                || resolvedModelType == NpcModelType.WITCH.id()
                || resolvedModelType == NpcModelType.WANDERING_TRADER.id()
                || resolvedModelType == NpcModelType.BOGGED.id();
    }

    public static boolean supportsArmorSlot(int modelTypeId, class_1304 slot) {
        int resolvedModelType = resolveEquipmentModelType(modelTypeId);
        // Variant 0 is passed, so the ghast override never applies here and only the registry or
        // the switch decides the type.
        class_1299<?> entityType = getEntityType(modelTypeId, 0);
        // Either list suffices: a model whose resolved entity type is in the class_1299 list
        // qualifies even when its model type is not in the int list.
        boolean humanoidArmor = supportsHumanoidArmor(resolvedModelType) || supportsHumanoidArmor(entityType);
        // Only four slots can ever be true. field_6169 also accepts SNOW_GOLEM, which is not
        // humanoid; the three slots in the next case need humanoid armor; every other slot falls
        // to default and is false.
        return switch (slot) {
            case field_6169 -> resolvedModelType == NpcModelType.SNOW_GOLEM.id() || humanoidArmor;
            case field_6174, field_6172, field_6166 -> humanoidArmor;
            default -> false;
        };
    }

    /**
     * Mirrors the entity types that the switch in getPreviewEntityType returns for the non-PLAYER
     * model types of the int overload, plus field_6131, which no case there returns.
     */
    private static boolean supportsHumanoidArmor(class_1299<?> entityType) {
        return entityType == class_1299.field_6131
                || entityType == class_1299.field_6051
                || entityType == class_1299.field_6137
                || entityType == class_1299.field_6076
                || entityType == class_1299.field_6098
                || entityType == class_1299.field_6091
                || entityType == class_1299.field_6071
                || entityType == class_1299.field_6123
                || entityType == class_1299.field_6054
                || entityType == class_1299.field_6095
                || entityType == class_1299.field_22281
                || entityType == class_1299.field_25751
                || entityType == class_1299.field_6050
                || entityType == class_1299.field_6105
                || entityType == class_1299.field_6117
                || entityType == class_1299.field_6090
                || entityType == class_1299.field_6065
                || entityType == class_1299.field_6145
                || entityType == class_1299.field_17713
                || entityType == class_1299.field_49148;
    }

    /**
     * Collar dyeing is limited to WOLF and CAT after equipment resolution, so a generated mob with
     * a legacy model type is judged by that legacy type.
     */
    public static boolean supportsDyeCollar(int modelTypeId) {
        int resolvedModelType = resolveEquipmentModelType(modelTypeId);
        return resolvedModelType == NpcModelType.WOLF.id()
                || resolvedModelType == NpcModelType.CAT.id();
    }

    /**
     * Pack chests are allowed only for these four model types, judged like the collar check by the
     * equipment model type rather than by the entity type.
     */
    public static boolean supportsPackChest(int modelTypeId) {
        int resolvedModelType = resolveEquipmentModelType(modelTypeId);
        return resolvedModelType == NpcModelType.DONKEY.id()
                || resolvedModelType == NpcModelType.MULE.id()
                || resolvedModelType == NpcModelType.LLAMA.id()
                || resolvedModelType == NpcModelType.TRADER_LLAMA.id();
    }

    /**
     * Unlike the armor checks, this uses the entity type for the given variant, so the ghast
     * override matters. A GHAST model with variant 1 yields field_59668 and returns true. Variant
     * 0 yields field_6107 from the switch, which is not listed, leaving the answer to the
     * method_20210 checks. field_6055, field_6074 and field_17714 are what the switch gives WOLF,
     * LLAMA and TRADER_LLAMA.
     */
    public static boolean supportsBodySlot(int modelTypeId, int variant) {
        class_1299<?> entityType = getEntityType(modelTypeId, variant);
        return entityType == class_1299.field_59668
                || entityType == class_1299.field_6055
                || entityType == class_1299.field_6074
                || entityType == class_1299.field_17714
                || supportsNautilusEquipment(modelTypeId, variant)
                || (entityType != null && entityType.method_20210(class_3483.field_56243));
    }

    /**
     * Shares getEntityType with supportsBodySlot, so any entity type passing this method_20210
     * check also passes the body-slot check.
     */
    public static boolean supportsNautilusEquipment(int modelTypeId, int variant) {
        class_1299<?> entityType = getEntityType(modelTypeId, variant);
        return entityType != null && entityType.method_20210(class_3483.field_63249);
    }

    /**
     * Lookup order is override, then registry by generated model id, then the preview switch. When
     * the registry has a definition, whatever its lookup yields is returned without falling back
     * to the switch.
     */
    public static class_1299<?> getEntityType(int modelTypeId, int variant) {
        class_1299<? extends class_1309> variantType = getVariantOverrideEntityType(modelTypeId, variant);
        if (variantType != null) {
            return variantType;
        }

        GeneratedMobDefinition generated = GeneratedMobRegistry.getInstance().findByGeneratedModelId(modelTypeId);
        if (generated != null) {
            return class_7923.field_41177.method_63535(generated.entityTypeId());
        }

        // Reaching here means no definition was found. getPreviewEntityType then repeats the
        // override and registry checks to no effect and ends in its switch.
        return getPreviewEntityType(modelTypeId, variant);
    }

    /**
     * Same order as getEntityType, but narrowed to types bounded by class_1309. A registry
     * definition whose lookup yields null falls through to the switch instead of returning null.
     */
    public static class_1299<? extends class_1309> getPreviewEntityType(int modelTypeId, int variant) {
        class_1299<? extends class_1309> variantType = getVariantOverrideEntityType(modelTypeId, variant);
        if (variantType != null) {
            return variantType;
        }

        GeneratedMobDefinition generated = GeneratedMobRegistry.getInstance().findByGeneratedModelId(modelTypeId);
        if (generated != null) {
            class_1299<?> generatedType = class_7923.field_41177.method_63535(generated.entityTypeId());
            if (generatedType != null) {
                // The registry lookup only gives class_1299<?>, so the cast to the class_1309
                // bound is unchecked and not verified at run time.
                @SuppressWarnings("unchecked")
                class_1299<? extends class_1309> preview = (class_1299<? extends class_1309>) generatedType;
                return preview;
            }
        }

        int resolvedModelType = resolveModelType(modelTypeId);
        // The switch expression has no default, so every NpcModelType constant needs a case;
        // adding a constant without one fails to compile.
        return switch (NpcModelType.fromId(resolvedModelType)) {
            // PLAYER has no entity type here; callers must handle null, as supportsBodySlot and
            // supportsNautilusEquipment do.
            case PLAYER -> null;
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
            // Display and emitter models are not entities, so they also map to null.
            case ITEM_DISPLAY, BLOCK_DISPLAY, PARTICLE_EMITTER -> null;
        };
    }

    private static int resolveEquipmentModelType(int modelTypeId) {
        // findByModelType is a separate lookup from the findByGeneratedModelId used for entity
        // types, so the two paths can disagree for the same id.
        GeneratedMobDefinition generated = GeneratedMobRegistry.getInstance().findByModelType(modelTypeId);
        // legacyModelTypeId is a nullable Integer, unboxed on return only after this null check;
        // without a definition or a legacy id, plain variant resolution is used.
        if (generated != null && generated.legacyModelTypeId() != null) {
            return generated.legacyModelTypeId();
        }
        return resolveModelType(modelTypeId);
    }

    // Ghast variant 1 is shown with the happy ghast entity type.
    private static class_1299<? extends class_1309> getVariantOverrideEntityType(int modelTypeId, int variant) {
        int resolvedModelType = resolveModelType(modelTypeId);
        // Only the resolved GHAST type with variant exactly 1 is overridden. Any other variant or
        // model type returns null, so callers go on to the registry and the switch.
        if (resolvedModelType == NpcModelType.GHAST.id() && variant == 1) {
            return class_1299.field_59668;
        }
        return null;
    }
}
