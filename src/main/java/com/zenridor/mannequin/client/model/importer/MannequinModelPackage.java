/*
 * Holds what a package yields: the model, textures keyed by id, and the source bytes, which are
 * null when there is no source entry.
 */
package com.zenridor.mannequin.client.model.importer;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record MannequinModelPackage(CanonicalModel model, Map<String, byte[]> textures, byte[] sourceBytes) {
}
