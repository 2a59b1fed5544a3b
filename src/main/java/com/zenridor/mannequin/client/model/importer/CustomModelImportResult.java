/*
 * Pairs the imported model with the path of the package file written or stored for it.
 */
package com.zenridor.mannequin.client.model.importer;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record CustomModelImportResult(CanonicalModel model, Path packagePath) {
}
