/*
 * Writes a model as a zip package: pretty-printed manifest.json first, then one textures/<id>.png
 * per map entry in the map's order, then source/original.<extension> when source bytes are
 * present; the reader takes these apart by the same paths.
 */
package com.zenridor.mannequin.client.model.importer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class MannequinModelPackageWriter {
    public static final String EXTENSION = ".mannequinmodel";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private MannequinModelPackageWriter() {
    }

    public static void write(Path path, CanonicalModel model, Map<String, byte[]> textures, byte[] sourceBytes) throws IOException {
        Files.createDirectories(path.getParent());
        // Files.newOutputStream truncates an existing file, so writing to the same path replaces
        // the package in place.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(path))) {
            put(zip, "manifest.json", GSON.toJson(model).getBytes(StandardCharsets.UTF_8));
            if (textures != null) {
                for (Map.Entry<String, byte[]> entry : textures.entrySet()) {
                    if (entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }
                    put(zip, "textures/" + safeName(entry.getKey()) + ".png", entry.getValue());
                }
            }
            // An empty array is left out, so reading such a package gives null source bytes.
            if (sourceBytes != null && sourceBytes.length > 0) {
                String ext = model.sourceFormat == null ? "dat" : model.sourceFormat.primaryExtension();
                put(zip, "source/original." + ext, sourceBytes);
            }
        }
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
    }

    private static String safeName(String raw) {
        // The reader uses the cleaned name as the id, so an id like skin/face comes back as
        // skin_face, and an empty id becomes texture.
        String safe = raw.replaceAll("[^a-zA-Z0-9._-]", "_");
        return safe.isBlank() ? "texture" : safe;
    }
}
