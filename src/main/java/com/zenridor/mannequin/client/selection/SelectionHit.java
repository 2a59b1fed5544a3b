package com.zenridor.mannequin.client.selection;

import com.zenridor.mannequin.entity.PoseableEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Single ray intersection with a part of a poseable entity.
 */
@Environment(EnvType.CLIENT)
public record SelectionHit(PoseableEntity entity, int partIndex, double distance) {
}
