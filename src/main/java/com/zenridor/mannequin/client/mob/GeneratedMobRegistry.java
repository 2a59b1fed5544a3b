/*
 * Indexes the definitions produced by MobDiscoveryService under three keys (generated ID, entity
 * type ID and legacy model type) and maps older, sequentially numbered generated IDs onto the
 * hashed ones. Lookups return null or empty lists until initializeIfNeeded has run with a client
 * whose field_1687 is non-null; after that, indexing happens once per singleton. Aliases come from
 * a JSON file in the Fabric config directory plus a recomputation of the sequential numbering. The
 * file is rewritten only when that recomputation adds an alias. Every public method is
 * synchronized on the singleton, so lookups never see a half-built index.
 */
package com.zenridor.mannequin.client.mob;

import com.zenridor.mannequin.Mannequin;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Shared registry for the generated-model mob framework.
 */
@Environment(EnvType.CLIENT)
public final class GeneratedMobRegistry {
    /**
     * Lower bound of every hashed generated ID, which MobDiscoveryService places in [10000,
     * Integer.MAX_VALUE]. It is also the first number of the older sequential numbering.
     */
    public static final int GENERATED_MODEL_BASE_ID = 10_000;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * JSON object whose keys are old sequential IDs in decimal and whose values are entity type ID
     * strings.
     */
    private static final Path LEGACY_ALIAS_PATH = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("mannequin_generated_entity_aliases.json");

    private static final GeneratedMobRegistry INSTANCE = new GeneratedMobRegistry();

    private final MobDiscoveryService discoveryService = new MobDiscoveryService();
    /**
     * Insertion order follows discovery's sorted entity type order, which allDefinitions and
     * enabledDefinitions keep. A later definition with a key already in use replaces the earlier
     * one.
     */
    private final Map<Integer, GeneratedMobDefinition> definitionsByGeneratedId = new LinkedHashMap<>();
    private final Map<class_2960, GeneratedMobDefinition> definitionsByEntityType = new LinkedHashMap<>();
    /**
     * Holds only definitions with a non-null legacyModelTypeId. Discovery leaves that null for
     * every unsupported definition, so those are never found here.
     */
    private final Map<Integer, GeneratedMobDefinition> definitionsByLegacyModelType = new LinkedHashMap<>();
    /**
     * Maps an old sequential generated ID to the stable hashed ID of the same entity type; it is
     * read through resolveGeneratedModelId.
     */
    private final Map<Integer, Integer> generatedIdAliases = new LinkedHashMap<>();

    /**
     * Stays false when the guard below returns early, so a later call with a ready client retries
     * discovery.
     */
    private boolean initialized;

    private GeneratedMobRegistry() {
    }

    /** Returns the client singleton. */
    public static GeneratedMobRegistry getInstance() {
        return INSTANCE;
    }

    /** Discovers and indexes generated-mob definitions once the world is available. */
    public synchronized void initializeIfNeeded(class_310 client) {
        if (initialized || client == null || client.field_1687 == null) {
            return;
        }

        // Discovery runs before the maps are cleared, so if it throws, the previous index and the
        // initialized flag stay as they were.
        List<GeneratedMobDefinition> discovered = discoveryService.discover(client);
        definitionsByGeneratedId.clear();
        definitionsByEntityType.clear();
        definitionsByLegacyModelType.clear();
        generatedIdAliases.clear();

        for (GeneratedMobDefinition definition : discovered) {
            definitionsByGeneratedId.put(definition.generatedModelId(), definition);
            definitionsByEntityType.put(definition.entityTypeId(), definition);
            if (definition.legacyModelTypeId() != null) {
                definitionsByLegacyModelType.put(definition.legacyModelTypeId(), definition);
            }
        }

        // Persisted aliases are registered before the recomputed ones, and both use putIfAbsent,
        // so for the same old ID the persisted mapping wins. This map is mutable and gains any new
        // aliases, and it is saved only when registerLegacySequentialAliases reports a change.
        Map<Integer, String> persistedAliases = readPersistedAliases();
        registerPersistedAliases(persistedAliases);
        if (registerLegacySequentialAliases(client, persistedAliases)) {
            savePersistedAliases(persistedAliases);
        }

        initialized = true;
        logDiscoverySummary(discovered);
    }

    /** Returns whether discovery has already run. */
    public synchronized boolean isInitialized() {
        return initialized;
    }

    /** Returns all discovered generated-mob definitions. */
    public synchronized List<GeneratedMobDefinition> allDefinitions() {
        // Returns a copy, so changing the list leaves the index unchanged.
        return new ArrayList<>(definitionsByGeneratedId.values());
    }

    /** Returns the currently enabled generated-mob allowlist. */
    public synchronized List<GeneratedMobDefinition> enabledDefinitions() {
        // toList yields an unmodifiable list in discovery order.
        return definitionsByGeneratedId.values().stream()
                .filter(GeneratedMobDefinition::enabled)
                .toList();
    }

    /** Finds one discovered definition by entity type ID. */
    public synchronized GeneratedMobDefinition findByEntityType(class_2960 entityTypeId) {
        return definitionsByEntityType.get(entityTypeId);
    }

    /** Finds one discovered definition by generated model ID. */
    public synchronized GeneratedMobDefinition findByGeneratedModelId(int generatedModelId) {
        // Old sequential IDs are first followed through the alias chain, so a persisted 10002
        // still finds the definition now keyed by its hashed ID.
        return definitionsByGeneratedId.get(resolveGeneratedModelId(generatedModelId));
    }

    /** Finds one discovered definition by current legacy in-tree model ID. */
    public synchronized GeneratedMobDefinition findByLegacyModelType(int legacyModelTypeId) {
        return definitionsByLegacyModelType.get(legacyModelTypeId);
    }

    /** Finds one discovered definition by either authored or generated model ID. */
    public synchronized GeneratedMobDefinition findByModelType(int modelTypeId) {
        // Discovery reuses an authored ID as the generated ID, so such definitions are usually
        // found here. The fallback below is reached only when the alias-resolved lookup finds
        // nothing.
        GeneratedMobDefinition generated = findByGeneratedModelId(modelTypeId);
        if (generated != null) {
            return generated;
        }
        return definitionsByLegacyModelType.get(modelTypeId);
    }

    /** Returns whether the given legacy in-tree model ID is currently enabled by the live allowlist. */
    public synchronized boolean isEnabledLegacyModelType(int legacyModelTypeId) {
        GeneratedMobDefinition definition = definitionsByLegacyModelType.get(legacyModelTypeId);
        return definition != null && definition.enabled();
    }

    /** Returns whether the given authored or generated model ID is currently enabled by the live allowlist. */
    public synchronized boolean isEnabledModelType(int modelTypeId) {
        GeneratedMobDefinition definition = findByModelType(modelTypeId);
        return definition != null && definition.enabled();
    }

    /**
     * Aliases the older sequentially assigned generated IDs to the stable hashed IDs and records
     * new aliases for persistence. Returns whether any new alias was recorded.
     */
    private boolean registerLegacySequentialAliases(class_310 client, Map<Integer, String> persistedAliases) {
        // Example: if the third type in sorted order once got 10002 and now hashes to 48213377,
        // then 10002 maps to 48213377. If the file lacked key 10002, the pair is recorded with
        // that type's ID string and changed becomes true.
        boolean changed = false;
        Set<Integer> seenAliases = new HashSet<>();

        for (Map.Entry<class_2960, Integer> entry
                : discoveryService.discoverLegacyGeneratedIds(client, GENERATED_MODEL_BASE_ID).entrySet()) {
            GeneratedMobDefinition definition = definitionsByEntityType.get(entry.getKey());
            if (definition == null) {
                continue;
            }

            int legacyGeneratedId = entry.getValue();
            int stableGeneratedId = definition.generatedModelId();
            // An old ID equal to the stable one needs no alias. seenAliases stops the same old ID
            // from being handled twice.
            if (legacyGeneratedId != stableGeneratedId && seenAliases.add(legacyGeneratedId)) {
                generatedIdAliases.putIfAbsent(legacyGeneratedId, stableGeneratedId);
                if (!persistedAliases.containsKey(legacyGeneratedId)) {
                    persistedAliases.put(legacyGeneratedId, entry.getKey().toString());
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** Applies previously persisted legacy aliases for entity types that are still discovered. */
    private void registerPersistedAliases(Map<Integer, String> persistedAliases) {
        for (Map.Entry<Integer, String> entry : persistedAliases.entrySet()) {
            // Entries whose value method_12829 turns into null are skipped. Entries for types no
            // longer discovered are skipped here too, but they stay in the map and so in any
            // rewritten file.
            class_2960 entityTypeId = class_2960.method_12829(entry.getValue());
            if (entityTypeId == null) {
                continue;
            }

            GeneratedMobDefinition definition = definitionsByEntityType.get(entityTypeId);
            if (definition == null) {
                continue;
            }

            int legacyGeneratedId = entry.getKey();
            int stableGeneratedId = definition.generatedModelId();
            if (legacyGeneratedId != stableGeneratedId) {
                generatedIdAliases.putIfAbsent(legacyGeneratedId, stableGeneratedId);
            }
        }
    }

    /**
     * Follows aliases until a number has no alias or repeats, and the seen set ends cycles. With
     * 1→2 and 2→1, input 1 visits 1, then 2, then stops at 1 and returns 1. An ID without an alias
     * comes back unchanged.
     */
    private int resolveGeneratedModelId(int modelId) {
        int resolved = modelId;
        Set<Integer> seen = new HashSet<>();
        while (seen.add(resolved)) {
            Integer alias = generatedIdAliases.get(resolved);
            if (alias == null) {
                break;
            }
            resolved = alias;
        }
        return resolved;
    }

    private Map<Integer, String> readPersistedAliases() {
        // A missing file gives an empty mutable map, which the sequential pass then fills and
        // saves.
        if (!Files.exists(LEGACY_ALIAS_PATH)) {
            return new LinkedHashMap<>();
        }

        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(LEGACY_ALIAS_PATH));
            // A root that is not an object is treated as empty, as is any read or parse failure
            // below. The next save with a new alias then overwrites the file with only the entries
            // known afterwards.
            if (!(parsed instanceof JsonObject object)) {
                return new LinkedHashMap<>();
            }

            Map<Integer, String> aliases = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                // Entries with non-string values, or with keys that are not decimal ints, are
                // dropped one by one, keeping the rest.
                if (!entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isString()) {
                    continue;
                }
                try {
                    aliases.put(Integer.parseInt(entry.getKey()), entry.getValue().getAsString());
                } catch (NumberFormatException ignored) {
                    // Skip non-numeric keys.
                }
            }
            return aliases;
        } catch (Exception exception) {
            Mannequin.LOGGER.warn("Failed to read generated model alias index {}", LEGACY_ALIAS_PATH, exception);
            return new LinkedHashMap<>();
        }
    }

    private void savePersistedAliases(Map<Integer, String> persistedAliases) {
        JsonObject object = new JsonObject();
        for (Map.Entry<Integer, String> entry : persistedAliases.entrySet()) {
            object.addProperty(Integer.toString(entry.getKey()), entry.getValue());
        }

        try {
            // Parent directories are created first. Write failures are only logged, so
            // initialization still completes with the in-memory aliases.
            Files.createDirectories(LEGACY_ALIAS_PATH.getParent());
            Files.writeString(LEGACY_ALIAS_PATH, GSON.toJson(object));
        } catch (Exception exception) {
            Mannequin.LOGGER.warn("Failed to write generated model alias index {}", LEGACY_ALIAS_PATH, exception);
        }
    }

    private static void logDiscoverySummary(List<GeneratedMobDefinition> discovered) {
        // Rejected counts definitions of the UNSUPPORTED family. With discovery as written,
        // enabled equals supported, because each definition's enabled flag is set from its family.
        long supported = discovered.stream().filter(GeneratedMobDefinition::supportsAutomaticBody).count();
        long enabled = discovered.stream().filter(GeneratedMobDefinition::enabled).count();
        long rejected = discovered.size() - supported;

        Mannequin.LOGGER.debug(
                "[Mannequin] Generated mob registry discovered {} candidates: {} supported, {} enabled, {} rejected",
                discovered.size(),
                supported,
                enabled,
                rejected);

        String enabledList = discovered.stream()
                .filter(GeneratedMobDefinition::enabled)
                .map(definition -> definition.entityTypeId().toString())
                .collect(Collectors.joining(", "));
        if (!enabledList.isEmpty()) {
            Mannequin.LOGGER.debug("[Mannequin] Generated mob registry initial allowlist: {}", enabledList);
        }

        // At most ten rejected definitions are summarized, keeping the log line bounded.
        String rejectedSample = discovered.stream()
                .filter(definition -> !definition.supportsAutomaticBody())
                .limit(10)
                .map(GeneratedMobDefinition::shortSummary)
                .collect(Collectors.joining("; "));
        if (!rejectedSample.isEmpty()) {
            Mannequin.LOGGER.debug("[Mannequin] Generated mob registry rejected sample: {}", rejectedSample);
        }
    }
}
