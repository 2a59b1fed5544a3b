package com.zenridor.mannequin.client.model.importer;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class MannequinModelPackageReader {
    private static final Gson GSON = new Gson();
    private static final int MAX_MANIFEST_BYTES = 16 * 1024 * 1024;
    /** The cap on all texture entries together, so each entry also stays under it. */
    private static final int MAX_TEXTURE_BYTES = 64 * 1024 * 1024;
    private static final int MAX_SOURCE_BYTES = 64 * 1024 * 1024;

    private MannequinModelPackageReader() {
    }

    public static MannequinModelPackage read(Path path) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return read(in);
        }
    }

    public static MannequinModelPackage read(InputStream in) throws IOException {
        CanonicalModel model = null;
        Map<String, byte[]> textures = new LinkedHashMap<>();
        byte[] source = null;
        int textureBytes = 0;
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = normalizeEntryName(entry.getName());
                // Entries may come in any order; a second manifest.json replaces the model from
                // the first.
                if ("manifest.json".equals(name)) {
                    byte[] data = readEntry(zip, MAX_MANIFEST_BYTES);
                    model = GSON.fromJson(JsonParser.parseString(new String(data, StandardCharsets.UTF_8)), CanonicalModel.class);
                } else if (name.startsWith("textures/") && name.endsWith(".png")) {
                    // The cap shrinks by what earlier textures took: after a 40 MiB texture the
                    // next may use only 24 MiB. A repeated id replaces the earlier bytes, but both
                    // still count.
                    byte[] data = readEntry(zip, MAX_TEXTURE_BYTES - textureBytes);
                    textureBytes += data.length;
                    String id = name.substring("textures/".length(), name.length() - ".png".length());
                    textures.put(id, data);
                } else if (name.startsWith("source/") && source == null) {
                    source = readEntry(zip, MAX_SOURCE_BYTES);
                } else {
                    // Unknown entries are drained under the source cap, so an oversized one still
                    // fails the read.
                    readEntry(zip, MAX_SOURCE_BYTES);
                }
            }
        }
        // Also reached when the manifest holds JSON null, which Gson turns into a null model.
        if (model == null) {
            throw new IOException("Missing manifest.json");
        }
        ImportedModelValidator.validate(model);
        return new MannequinModelPackage(model, textures, source);
    }

    private static String normalizeEntryName(String name) throws IOException {
        // The name is returned unchanged; any "..", even inside a file name, is refused.
        if (name == null || name.isBlank() || name.startsWith("/") || name.contains("..") || name.contains("\\")) {
            throw new IOException("Unsafe package entry path: " + name);
        }
        return name;
    }

    private static byte[] readEntry(ZipInputStream zip, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = zip.read(buffer)) >= 0) {
            total += read;
            // The check comes before the write, so at most maxBytes are kept; a cap of zero allows
            // only empty entries.
            if (total > maxBytes) {
                throw new IOException("Package entry is too large");
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
