/*
 * Persists per-skin favorites and custom display names to a pretty-printed JSON file in the
 * loader's config directory. All public methods synchronize on the class and go through data(),
 * which loads the file on first use; each change rewrites the whole file at once. References
 * become normalized, lower-cased keys, so references differing only in case share one entry, and
 * an empty key makes changes do nothing.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.Mannequin;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class SkinLibraryMetadataStore {
	/**
	 * Written into every loaded file, replacing the version that was read.
	 */
	private static final int VERSION = 1;
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path FILE_PATH = FabricLoader.getInstance().getConfigDir().resolve("mannequin_skin_library_metadata.json");

	private static MetadataFile file;

	private SkinLibraryMetadataStore() {
	}

	public static synchronized boolean isFavorite(String reference) {
		String key = key(reference);
		return !key.isEmpty() && data().favorites.contains(key);
	}

	public static synchronized void toggleFavorite(String reference) {
		String key = key(reference);
		if (key.isEmpty()) {
			return;
		}

		MetadataFile data = data();
		// remove returns false when absent, so one call adds a missing key or removes a present
		// one.
		if (!data.favorites.remove(key)) {
			data.favorites.add(key);
		}
		save();
	}

	public static synchronized String getDisplayName(String reference, String fallback) {
		String customName = data().names.get(key(reference));
		if (customName != null && !customName.isBlank()) {
			return customName;
		}
		// Blank stored names also fall back, and a null fallback becomes the empty string.
		return fallback == null ? "" : fallback;
	}

	public static synchronized void rename(String reference, String name) {
		String key = key(reference);
		if (key.isEmpty()) {
			return;
		}

		MetadataFile data = data();
		// Null or blank clears the custom name; other names are stored trimmed.
		if (name == null || name.isBlank()) {
			data.names.remove(key);
		} else {
			data.names.put(key, name.trim());
		}
		save();
	}

	public static synchronized void remove(String reference) {
		String key = key(reference);
		if (key.isEmpty()) {
			return;
		}

		MetadataFile data = data();
		data.favorites.remove(key);
		data.names.remove(key);
		save();
	}

	private static String key(String reference) {
		return SkinReferenceUtil.normalize(reference).toLowerCase(java.util.Locale.ROOT);
	}

	/**
	 * Not synchronized itself; it relies on callers holding the class lock.
	 */
	private static MetadataFile data() {
		if (file == null) {
			file = load();
		}
		return file;
	}

	private static MetadataFile load() {
		if (!Files.exists(FILE_PATH)) {
			return new MetadataFile();
		}

		try {
			MetadataFile loaded = GSON.fromJson(Files.readString(FILE_PATH), MetadataFile.class);
			if (loaded == null) {
				return new MetadataFile();
			}
			loaded.version = VERSION;
			if (loaded.favorites == null) {
				loaded.favorites = new LinkedHashSet<>();
			}
			if (loaded.names == null) {
				loaded.names = new LinkedHashMap<>();
			}
			// Strips nulls and blanks a hand-edited file could hold, so lookups need no null
			// checks.
			loaded.favorites.removeIf(key -> key == null || key.isBlank());
			loaded.names.entrySet().removeIf(entry -> entry.getKey() == null
				|| entry.getKey().isBlank()
				|| entry.getValue() == null
				|| entry.getValue().isBlank());
			return loaded;
		} catch (JsonParseException exception) {
			Mannequin.LOGGER.warn("Failed to parse skin library metadata {}", FILE_PATH, exception);
		} catch (Exception exception) {
			Mannequin.LOGGER.warn("Failed to read skin library metadata {}", FILE_PATH, exception);
		}

		// On parse or read failure the store starts empty, and the next save overwrites the file.
		return new MetadataFile();
	}

	private static void save() {
		try {
			// Failures are only logged; the in-memory change stays in effect.
			Files.createDirectories(FILE_PATH.getParent());
			Files.writeString(FILE_PATH, GSON.toJson(data()));
		} catch (Exception exception) {
			Mannequin.LOGGER.warn("Failed to write skin library metadata {}", FILE_PATH, exception);
		}
	}

	@Environment(EnvType.CLIENT)
	private static final class MetadataFile {
		private int version = VERSION;
		private Set<String> favorites = new LinkedHashSet<>();
		private Map<String, String> names = new LinkedHashMap<>();
	}
}
