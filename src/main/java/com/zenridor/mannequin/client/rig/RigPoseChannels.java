/*
 * Static helpers that resolve a part id and axis to a flat data index through the rig, then read a
 * rotation or translation value from the entity at that index. Resolution goes getPartIndexById,
 * then toDataIndex. A negative index means no read happens and the value is 0.
 */
package com.zenridor.mannequin.client.rig;

import com.zenridor.mannequin.entity.PoseableEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class RigPoseChannels {
    private RigPoseChannels() {
    }

    static float getPose(PoseableEntity entity, PoseRig rig, String partId, int axis) {
        int partIndex = rig.getPartIndexById(partId);
        int dataIndex = rig.toDataIndex(partIndex, axis);
        if (dataIndex < 0) {
            return 0.0f;
        }
        return entity.getPoseData(dataIndex);
    }

    static float getTranslation(PoseableEntity entity, PoseRig rig, String partId, int axis) {
        int partIndex = rig.getPartIndexById(partId);
        int dataIndex = rig.toDataIndex(partIndex, axis);
        if (dataIndex < 0) {
            return 0.0f;
        }
        return entity.getTranslationData(dataIndex);
    }

    /**
     * Returns the index unchecked, so a negative result reaches the caller as is.
     */
    static int getPoseDataIndex(PoseRig rig, String partId, int axis) {
        int partIndex = rig.getPartIndexById(partId);
        return rig.toDataIndex(partIndex, axis);
    }
}
