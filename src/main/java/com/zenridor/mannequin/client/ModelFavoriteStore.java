/*
 * Persists a set of favourite model keys as pretty-printed JSON in the config directory. The set
 * loads lazily on first access and then stays cached in a static field, and each toggle rewrites
 * the whole file.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.Mannequin;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class ModelFavoriteStore {
	private static final int VERSION = 1;
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path FILE_PATH = FabricLoader.getInstance().getConfigDir().resolve("mannequin_model_favorites.json");
	private static FavoriteFile file;

	private ModelFavoriteStore() {
	}

	/**
	 * A null key returns false without triggering a load.
	 */
	public static synchronized boolean isFavorite(String key) {
		return key != null && data().favorites.contains(key);
	}

	public static synchronized void toggleFavorite(String key) {
		if (key == null || key.isBlank()) {
			return;
		}
		FavoriteFile data = data();
		// remove returns false when the key was absent, so one call either drops the key or adds
		// it.
		if (!data.favorites.remove(key)) {
			data.favorites.add(key);
		}
		save();
	}

	private static FavoriteFile data() {
		if (file == null) {
			file = load();
		}
		return file;
	}

	/**
	 * A missing file, empty JSON or an absent favorites list all yield an empty set. Blank keys
	 * are dropped and version is overwritten with the current value. Read and parse errors are
	 * logged and also yield an empty set, which data() then caches.
	 */
	private static FavoriteFile load() {
		if (!Files.exists(FILE_PATH)) {
			return new FavoriteFile();
		}
		try {
			FavoriteFile loaded = GSON.fromJson(Files.readString(FILE_PATH), FavoriteFile.class);
			if (loaded == null || loaded.favorites == null) {
				return new FavoriteFile();
			}
			loaded.version = VERSION;
			loaded.favorites.removeIf(key -> key == null || key.isBlank());
			return loaded;
		} catch (JsonParseException exception) {
			Mannequin.LOGGER.warn("Failed to parse model favorites {}", FILE_PATH, exception);
		} catch (Exception exception) {
			Mannequin.LOGGER.warn("Failed to read model favorites {}", FILE_PATH, exception);
		}
		return new FavoriteFile();
	}

	/**
	 * Writes the cached data after creating the config directory; on failure the error is logged
	 * and the in-memory set keeps the change.
	 */
	private static void save() {
		try {
			Files.createDirectories(FILE_PATH.getParent());
			Files.writeString(FILE_PATH, GSON.toJson(data()));
		} catch (Exception exception) {
			Mannequin.LOGGER.warn("Failed to write model favorites {}", FILE_PATH, exception);
		}
	}

	@Environment(EnvType.CLIENT)
	private static final class FavoriteFile {
		private int version = VERSION;
		private Set<String> favorites = new LinkedHashSet<>();
	}
}
