/*
 * Scans the client's resource manager for PNG textures whose path looks like a cape and turns each
 * into an Entry with a label derived from its file name, sorted by that label. entries() keeps the
 * sorted list in static fields and rescans only when the resource manager instance, or the
 * identity of any of its packs, differs from the last scan. entriesWithResolvedCape and labelFor
 * build on that list, adding a "Worn Cape" entry at the front for a texture the scan did not find.
 */
package com.zenridor.mannequin.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;

/**
 * Discovers cape textures that exist in the currently loaded resource pack stack.
 */
@Environment(EnvType.CLIENT)
public final class CapeTextureCatalog {

    @Environment(EnvType.CLIENT)
    public record Entry(class_2960 texture, String label) {
    }

    /**
     * The cache is keyed on the resource manager's identity and the identities of its current packs.
     * The scan reruns when the client returns a different instance or the pack instances change.
     */
    private static class_3300 cachedResourceManager;
    /**
     * A null cached manager with empty lists makes the first call that has a resource manager
     * scan.
     */
    private static List<?> cachedPacks = List.of();
    private static List<Entry> cachedEntries = List.of();

    private CapeTextureCatalog() {
    }

    public static List<Entry> entries() {
        class_310 client = class_310.method_1551();
        class_3300 resourceManager = client == null ? null : client.method_1478();
        // With no client or no resource manager the result is empty and the cache is left as it
        // was.
        if (resourceManager == null) {
            return List.of();
        }
        // Captured before the scan and stored as the new cache key afterwards.
        List<?> packs = resourceManager.method_29213().toList();
        // Packs are compared by identity, not equals, so rebuilt pack objects trigger a rescan
        // even if they would compare equal.
        if (resourceManager == cachedResourceManager && sameInstances(packs, cachedPacks)) {
            return cachedEntries;
        }

        Map<class_2960, Entry> entries = new LinkedHashMap<>();
        for (var texture : resourceManager.method_14488("textures", CapeTextureCatalog::isCapeTexture).keySet()) {
            entries.put(texture, new Entry(texture, toDisplayName(texture)));
        }

        // toList returns an unmodifiable list, so every caller can share the cached instance.
        cachedEntries = entries.values().stream()
                .sorted(Comparator.comparing(Entry::label, String.CASE_INSENSITIVE_ORDER))
                .toList();
        cachedResourceManager = resourceManager;
        cachedPacks = packs;
        return cachedEntries;
    }

    private static boolean sameInstances(List<?> a, List<?> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i) != b.get(i)) {
                return false;
            }
        }
        return true;
    }

    public static List<Entry> entriesWithResolvedCape(class_2960 resolvedCapeTexture) {
        List<Entry> entries = entries();
        // A null texture, or one the scan already found, returns the cached list itself.
        if (resolvedCapeTexture == null || contains(entries, resolvedCapeTexture)) {
            return entries;
        }
        List<Entry> withResolved = new ArrayList<>(entries.size() + 1);
        // The worn texture is put first, ahead of all scanned entries.
        withResolved.add(new Entry(resolvedCapeTexture, "Worn Cape"));
        withResolved.addAll(entries);
        return List.copyOf(withResolved);
    }

    public static String labelFor(class_2960 texture) {
        if (texture == null) {
            return "None";
        }
        // Because the texture itself is passed in, a texture missing from the scan resolves to
        // "Worn Cape" instead of a derived name.
        for (Entry entry : entriesWithResolvedCape(texture)) {
            if (entry.texture().equals(texture)) {
                return entry.label();
            }
        }
        return toDisplayName(texture);
    }

    private static boolean contains(List<Entry> entries, class_2960 texture) {
        for (Entry entry : entries) {
            if (entry.texture().equals(texture)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isCapeTexture(class_2960 id) {
        // Only paths ending in lowercase ".png" qualify; the lowercasing below applies only to the
        // cape test.
        if (id == null || !id.method_12832().endsWith(".png")) {
            return false;
        }
        String path = id.method_12832().toLowerCase(Locale.ROOT);
        // "entity/player/cape/red.png" and "capes/blue.png" pass, while "entity/elytra.png" does
        // not.
        return path.contains("/cape") || path.contains("capes/");
    }

    private static String toDisplayName(class_2960 texture) {
        String path = texture.method_12832();
        int slash = path.lastIndexOf('/');
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        if (name.endsWith(".png")) {
            name = name.substring(0, name.length() - 4);
        }

        // Hyphens and runs of underscores both split words: "my--red_cape" becomes "My Red Cape",
        // and empty pieces are skipped.
        String[] words = name.replace('-', '_').split("_+");
        StringBuilder label = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (!label.isEmpty()) {
                label.append(' ');
            }
            label.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                label.append(word.substring(1));
            }
        }
        // A name made only of separators, such as "_.png", leaves the label empty and falls back
        // to the full id string.
        return label.isEmpty() ? texture.toString() : label.toString();
    }
}
