/*
 * Turns a source file, a re-supplied source, or ready package bytes into a stored package and
 * returns the model with its path. The first two run the Blockbench importer and then
 * MannequinModelPackageWriter; the third stores the bytes as given and reads them back through
 * MannequinModelPackageReader, which validates the model.
 */
package com.zenridor.mannequin.client.model.importer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class CustomModelImportService {
    private final BlockbenchProjectImporter blockbenchImporter;

    public CustomModelImportService() {
        this.blockbenchImporter = new BlockbenchProjectImporter();
    }

    public CustomModelImportResult importFile(Path source, CustomModelSourceFormat format, CustomModelImportOptions options, Path packagePath) throws IOException {
        return switch (format) {
            case BLOCKBENCH -> {
                BlockbenchProjectImporter.Imported imported = this.blockbenchImporter.importFile(source);
                MannequinModelPackageWriter.write(packagePath, imported.model(), imported.textures(), imported.sourceBytes());
                yield new CustomModelImportResult(imported.model(), packagePath);
            }
        };
    }

    public CustomModelImportResult reimportBlockbenchSource(byte[] sourceBytes, String sourceFileName, Path textureBasePath, Path packagePath, Map<String, byte[]> fallbackTextures) throws IOException {
        // Textures the importer produced win; a fallback entry is added only for an id the
        // importer did not return, after the imported ones in the copy's order, and a null
        // fallback map adds nothing.
        BlockbenchProjectImporter.Imported imported = this.blockbenchImporter.importSource(sourceBytes, sourceFileName, textureBasePath);
        Map<String, byte[]> textures = new LinkedHashMap<>(imported.textures());
        if (fallbackTextures != null) {
            for (Map.Entry<String, byte[]> entry : fallbackTextures.entrySet()) {
                textures.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
        MannequinModelPackageWriter.write(packagePath, imported.model(), textures, imported.sourceBytes());
        return new CustomModelImportResult(imported.model(), packagePath);
    }

    public CustomModelImportResult importPackageBytes(byte[] packageBytes, Path packagePath) throws IOException {
        // The bytes reach disk before they are parsed, so a package that fails reading or
        // validation is still left at packagePath when the call throws.
        Files.createDirectories(packagePath.getParent());
        Files.write(packagePath, packageBytes);
        MannequinModelPackage pkg = MannequinModelPackageReader.read(new ByteArrayInputStream(packageBytes));
        return new CustomModelImportResult(pkg.model(), packagePath);
    }
}
