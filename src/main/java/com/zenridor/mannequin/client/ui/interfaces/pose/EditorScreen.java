package com.zenridor.mannequin.client.ui.interfaces.pose;

import com.zenridor.mannequin.client.PoseScreen;
import com.zenridor.mannequin.entity.PoseableEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The pose editor under the name its openers use; PoseScreen and its panels do the work.
 */
@Environment(EnvType.CLIENT)
public class EditorScreen extends PoseScreen {
    public EditorScreen(PoseableEntity entity, int initialPartIndex) {
        super(entity, initialPartIndex);
    }
}
