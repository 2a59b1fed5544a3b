/*
 * Lists the supported source formats with a display name and the extension used for a package's
 * source entry, and picks a format from a file name.
 */
package com.zenridor.mannequin.client.model.importer;

import java.nio.file.Path;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum CustomModelSourceFormat {
    BLOCKBENCH("Blockbench Model", "bbmodel");

    private final String displayName;
    private final String primaryExtension;

    CustomModelSourceFormat(String displayName, String primaryExtension) {
        this.displayName = displayName;
        this.primaryExtension = primaryExtension;
    }

    public String displayName() {
        return this.displayName;
    }

    public String primaryExtension() {
        return this.primaryExtension;
    }

    /**
     * Matches case-insensitively on the file name, so Model.BBMODEL gives BLOCKBENCH; a null path,
     * a path with no file name or any other extension gives null.
     */
    public static CustomModelSourceFormat fromPath(Path path) {
        if (path == null || path.getFileName() == null) {
            return null;
        }
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".bbmodel")) {
            return BLOCKBENCH;
        }
        return null;
    }
}
