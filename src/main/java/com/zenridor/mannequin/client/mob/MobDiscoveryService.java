/*
 * Builds one GeneratedMobDefinition per entity type in class_7923.field_41177, visited in sorted
 * ID order with two IDs excluded. Each type is instantiated, its renderer is resolved through
 * client.method_1561(), and the first model found by reflection on that renderer decides the
 * family. A failure along that path yields a disabled UNSUPPORTED definition instead of an
 * exception. Types whose path matches an NpcModelType constant keep that authored ID; others get a
 * 64-bit FNV-1a style hash reduced into a range starting at
 * GeneratedMobRegistry.GENERATED_MODEL_BASE_ID. discoverLegacyGeneratedIds renumbers the same
 * sorted list sequentially so the registry can build aliases.
 */
package com.zenridor.mannequin.client.mob;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.entity.NpcModelType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3730;
import net.minecraft.class_3879;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_7923;
import net.minecraft.class_897;
import net.minecraft.class_922;

/**
 * Scans the vanilla entity registry for generated-model candidates.
 *
 * <p>The service instantiates each living entity, resolves its vanilla renderer, reflects the entity
 * model instance owned by that renderer, and classifies the model family so the rest of the framework can enable
 * only supported entity-driven bodies.</p>
 */
@Environment(EnvType.CLIENT)
public final class MobDiscoveryService {
    private static final long FNV64_OFFSET_BASIS = 0xcbf29ce484222325L;
    private static final long FNV64_PRIME = 0x100000001b3L;
    /**
     * If all 32 salted hashes collide with used IDs, resolveStableModelId throws, which aborts the
     * whole discovery.
     */
    private static final int MAX_HASH_ATTEMPTS = 32;

    /** Discovers generated-model definitions, leaving transient ID aliases untouched. */
    public List<GeneratedMobDefinition> discover(class_310 client) {
        if (client == null || client.field_1687 == null) {
            return List.of();
        }

        List<class_1299<?>> entityTypes = collectDiscoverableEntityTypes();
        List<GeneratedMobDefinition> discovered = new ArrayList<>(entityTypes.size());
        // Shared across the loop, so collisions are settled in sorted order. The earlier type
        // keeps its attempt-0 ID and the later one moves to attempt 1, so adding a type can change
        // the ID of a type sorted after it.
        Set<Integer> usedModelIds = new HashSet<>();
        for (class_1299<?> entityType : entityTypes) {
            class_2960 entityTypeId = class_7923.field_41177.method_10221(entityType);
            if (entityTypeId == null) {
                continue;
            }
            int generatedModelId = resolveStableModelId(entityTypeId, usedModelIds);
            discovered.add(discoverDefinition(client, entityType, entityTypeId, generatedModelId));
        }
        return discovered;
    }

    /**
     * Reproduces the older sequential model-ID assignment, counting up from the given start in
     * sorted entity type order, for migration of persisted IDs.
     */
    public Map<class_2960, Integer> discoverLegacyGeneratedIds(class_310 client, int startingModelId) {
        if (client == null || client.field_1687 == null) {
            return Map.of();
        }

        Map<class_2960, Integer> legacyIds = new LinkedHashMap<>();
        // Numbering runs over the same filtered, sorted list as discover, including types that
        // turn out unsupported or have authored IDs. With start 10000 the first type gets 10000
        // and the second 10001, so numbers shift whenever a type is added or removed before them.
        int nextModelId = startingModelId;
        for (class_1299<?> entityType : collectDiscoverableEntityTypes()) {
            class_2960 entityTypeId = class_7923.field_41177.method_10221(entityType);
            if (entityTypeId == null) {
                continue;
            }
            legacyIds.put(entityTypeId, nextModelId++);
        }
        return legacyIds;
    }

    private static List<class_1299<?>> collectDiscoverableEntityTypes() {
        List<class_1299<?>> entityTypes = new ArrayList<>();
        for (class_1299<?> entityType : class_7923.field_41177) {
            entityTypes.add(entityType);
        }

        // Sorting compares the full namespace:path string. String.valueOf turns a missing ID into
        // "null", so the comparator never sees null, and such types are removed right after.
        entityTypes.sort(Comparator.comparing(entityType -> String.valueOf(class_7923.field_41177.method_10221(entityType))));
        entityTypes.removeIf(entityType -> {
            class_2960 entityTypeId = class_7923.field_41177.method_10221(entityType);
            return entityTypeId == null || isVariantOnlyEntityType(entityTypeId);
        });
        return entityTypes;
    }

    /** Returns whether the entity type is left out of discovery. */
    private static boolean isVariantOnlyEntityType(class_2960 entityTypeId) {
        // Both IDs are built by method_60656 from a bare path. Matching types get no definition at
        // all, not even an unsupported one.
        return class_2960.method_60656("happy_ghast").equals(entityTypeId)
                || class_2960.method_60656("mannequin").equals(entityTypeId);
    }

    /** Preserves authored IDs for legacy mobs and derives stable generated IDs for all others. */
    private static int resolveStableModelId(class_2960 entityTypeId, Set<Integer> usedModelIds) {
        // The authored ID is reserved so hashed candidates never reuse it, but it is not itself
        // checked against IDs already taken.
        Integer legacyModelTypeId = resolveLegacyModelTypeId(entityTypeId);
        if (legacyModelTypeId != null) {
            usedModelIds.add(legacyModelTypeId);
            return legacyModelTypeId;
        }

        for (int attempt = 0; attempt < MAX_HASH_ATTEMPTS; attempt++) {
            int candidate = stableGeneratedModelId(entityTypeId, attempt);
            if (usedModelIds.add(candidate)) {
                return candidate;
            }
        }
        throw new IllegalStateException("Unable to allocate stable model ID for " + entityTypeId);
    }

    private static int stableGeneratedModelId(class_2960 entityTypeId, int attempt) {
        long hash = stableHash64(entityTypeId.toString(), attempt);
        // range = 2147483647 - 10000 + 1 = 2147473648. The unsigned remainder gives an offset in
        // [0, 2147473647] even for negative hashes, so the result lies in [10000, 2147483647]
        // without int overflow.
        long range = (long) Integer.MAX_VALUE - (long) GeneratedMobRegistry.GENERATED_MODEL_BASE_ID + 1L;
        int offset = (int) Long.remainderUnsigned(hash, range);
        return GeneratedMobRegistry.GENERATED_MODEL_BASE_ID + offset;
    }

    private static long stableHash64(String value, int attempt) {
        long hash = FNV64_OFFSET_BASIS;
        // XORs each UTF-16 char into the hash, then multiplies by the prime, wrapping in 64 bits.
        // Chars are fed in rather than encoded bytes.
        for (int i = 0; i < value.length(); i++) {
            hash ^= value.charAt(i);
            hash *= FNV64_PRIME;
        }
        // Attempt 0 hashes the ID alone. Attempt n continues as if "#n" were appended, so attempt
        // 3 for minecraft:zombie hashes the same as the string "minecraft:zombie#3".
        if (attempt > 0) {
            hash ^= '#';
            hash *= FNV64_PRIME;
            String suffix = Integer.toString(attempt);
            for (int i = 0; i < suffix.length(); i++) {
                hash ^= suffix.charAt(i);
                hash *= FNV64_PRIME;
            }
        }
        return hash;
    }

    private GeneratedMobDefinition discoverDefinition(
            class_310 client,
            class_1299<?> entityType,
            class_2960 entityTypeId,
            int generatedModelId) {

        String displayName = prettify(entityTypeId);
        // The mod's own poseable entity is rejected before anything is instantiated.
        if (entityTypeId.equals(class_7923.field_41177.method_10221(Mannequin.POSEABLE_ENTITY))) {
            return unsupported(
                    generatedModelId,
                    entityTypeId,
                    displayName,
                    "poseable_entity",
                    "",
                    "",
                    "skip_poseable_entity");
        }

        class_1297 rawEntity;
        try {
            // Throwable is caught, so any failure inside the entity constructor becomes an
            // entity_create_failed definition rather than ending discovery.
            rawEntity = entityType.method_5883(client.field_1687, class_3730.field_16462);
        } catch (Throwable throwable) {
            Mannequin.LOGGER.debug("Generated mob discovery failed to create {}", entityTypeId, throwable);
            return unsupported(
                    generatedModelId,
                    entityTypeId,
                    displayName,
                    entityType.getClass().getName(),
                    "",
                    "",
                    "entity_create_failed");
        }

        // A null result records the entity type's class name, since there is no entity class to
        // name.
        if (!(rawEntity instanceof class_1309 livingEntity)) {
            return unsupported(
                    generatedModelId,
                    entityTypeId,
                    displayName,
                    rawEntity == null ? entityType.getClass().getName() : rawEntity.getClass().getName(),
                    "",
                    "",
                    rawEntity == null ? "entity_create_returned_null" : "not_living_entity");
        }

        class_897<? super class_1309, ?> renderer;
        try {
            renderer = client.method_1561().method_3953(livingEntity);
        } catch (Throwable throwable) {
            Mannequin.LOGGER.debug("Generated mob discovery failed to resolve renderer for {}", entityTypeId, throwable);
            return unsupported(
                    generatedModelId,
                    entityTypeId,
                    displayName,
                    livingEntity.getClass().getName(),
                    "",
                    "",
                    "renderer_lookup_failed");
        }

        // Only class_922 renderers are searched for a model. Any other renderer, or null, gives a
        // disabled definition that records the renderer class when there is one.
        if (!(renderer instanceof class_922<?, ?, ?> livingRenderer)) {
            return unsupported(
                    generatedModelId,
                    entityTypeId,
                    displayName,
                    livingEntity.getClass().getName(),
                    renderer == null ? "" : renderer.getClass().getName(),
                    "",
                    "not_living_entity_renderer");
        }

        class_3879 model = findRendererModel(livingRenderer);
        GeneratedMobFamily family = classifyModel(model);
        String modelClassName = model == null ? "" : model.getClass().getName();
        Integer legacyModelTypeId = resolveLegacyModelTypeId(entityTypeId);
        // Enabled mirrors the family, so every supported definition starts enabled. The note
        // records whether an authored ID also exists.
        boolean enabled = family.supportsAutomaticBody();
        String note = family.supportsAutomaticBody()
                ? (legacyModelTypeId == null ? "generated_only_model_id" : "generated_with_legacy_mapping")
                : "unsupported_model_family";

        return new GeneratedMobDefinition(
                generatedModelId,
                entityTypeId,
                displayName,
                livingEntity.getClass().getName(),
                livingRenderer.getClass().getName(),
                modelClassName,
                legacyModelTypeId,
                family,
                enabled,
                note);
    }

    /**
     * These disabled UNSUPPORTED definitions carry a null legacyModelTypeId even when an authored
     * ID exists, though their generatedModelId may still be that authored ID.
     */
    private static GeneratedMobDefinition unsupported(
            int generatedModelId,
            class_2960 entityTypeId,
            String displayName,
            String entityClassName,
            String rendererClassName,
            String modelClassName,
            String note) {

        return new GeneratedMobDefinition(
                generatedModelId,
                entityTypeId,
                displayName,
                entityClassName,
                rendererClassName,
                modelClassName,
                null,
                GeneratedMobFamily.UNSUPPORTED,
                false,
                note);
    }

    /** Resolves the current hand-authored numeric ID for entity types that already have one in-tree. */
    private static Integer resolveLegacyModelTypeId(class_2960 entityTypeId) {
        // Only the path is used, so the namespace is ignored. "zombie_villager" and
        // "zombie-villager" both become "ZOMBIE_VILLAGER" and are compared with each constant name
        // by a linear scan.
        String normalized = entityTypeId.method_12832().replace('-', '_').toUpperCase(Locale.ROOT);
        for (NpcModelType type : NpcModelType.values()) {
            if (type.name().equals(normalized)) {
                return type.id();
            }
        }
        return null;
    }

    private static GeneratedMobFamily classifyModel(class_3879 model) {
        // class_591 is tested first, so a model that is an instance of both classes counts as
        // PLAYER_LIKE. A null model, meaning no model field was found, is the only route to
        // UNSUPPORTED here.
        if (model instanceof class_591) {
            return GeneratedMobFamily.PLAYER_LIKE;
        }
        if (model instanceof class_572) {
            return GeneratedMobFamily.HUMANOID;
        }
        if (model != null) {
            return GeneratedMobFamily.GENERIC_ROOTED;
        }
        return GeneratedMobFamily.UNSUPPORTED;
    }

    /**
     * Reflectively finds the first non-null model field on the renderer class or its superclasses.
     */
    private static class_3879 findRendererModel(class_922<?, ?, ?> renderer) {
        // Searches the concrete class first, then each superclass in turn. Within one class the
        // JDK returns declared fields in no fixed order, so "first" can vary when several model
        // fields are set. Static fields are read too, and null values and access failures are
        // skipped.
        for (Class<?> current = renderer.getClass(); current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (!class_3879.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(renderer);
                    if (value instanceof class_3879 model) {
                        return model;
                    }
                } catch (Throwable ignored) {
                    // Keep scanning for a different model field.
                }
            }
        }
        return null;
    }

    private static String prettify(class_2960 entityTypeId) {
        // Uses only the path: '_' and '-' become spaces, and the first letter at the start or
        // right after a space is uppercased. "zombie_villager" gives "Zombie Villager". In "a 2b"
        // the digit ends capitalization, giving "A 2b".
        String raw = entityTypeId.method_12832().replace('_', ' ').replace('-', ' ');
        StringBuilder display = new StringBuilder(raw.length());
        boolean capitalize = true;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (capitalize && Character.isLetter(c)) {
                display.append(Character.toUpperCase(c));
                capitalize = false;
            } else {
                display.append(c);
                capitalize = c == ' ';
            }
        }
        return display.toString();
    }
}
