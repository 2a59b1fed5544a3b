package com.zenridor.mannequin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_630;

/**
 * Drowned model, for both the base body and its outer layer. The drowned is posed exactly like
 * the zombie (neutral pose, slots 3 to 20, biped part visibility); only its geometry differs.
 */
@Environment(EnvType.CLIENT)
public class PoseableDrownedModel extends PoseableZombieModel {
    public PoseableDrownedModel(class_630 root) {
        super(root);
    }
}
