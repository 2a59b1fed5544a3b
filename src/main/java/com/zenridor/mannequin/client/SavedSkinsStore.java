package com.zenridor.mannequin.client;

import com.zenridor.mannequin.Mannequin;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * The Skins tab's saved skin references, in their order, as a JSON list in the config folder.
 */
@Environment(EnvType.CLIENT)
public final class SavedSkinsStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE_PATH = FabricLoader.getInstance().getConfigDir().resolve("mannequin_saved_skins.json");

    private SavedSkinsStore() {
    }

    public static List<String> load() {
        List<String> skins = new ArrayList<>();
        if (!Files.exists(FILE_PATH)) {
            return skins;
        }
        try {
            List<String> loaded = GSON.fromJson(Files.readString(FILE_PATH), new TypeToken<List<String>>() {
            }.getType());
            if (loaded != null) {
                loaded.removeIf(skin -> skin == null || skin.isBlank());
                skins.addAll(loaded);
            }
        } catch (Exception e) {
            Mannequin.LOGGER.warn("Failed to read saved skins {}", FILE_PATH, e);
        }
        return skins;
    }

    public static void save(List<String> skins) {
        try {
            Files.createDirectories(FILE_PATH.getParent());
            Files.writeString(FILE_PATH, GSON.toJson(skins));
        } catch (IOException e) {
            Mannequin.LOGGER.warn("Failed to save saved skins {}", FILE_PATH, e);
        }
    }
}
