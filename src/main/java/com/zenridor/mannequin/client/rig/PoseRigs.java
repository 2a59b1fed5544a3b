/*
 * Chooses which shared pose rig an entity uses, from its model type and rig type. Built-in rigs
 * are created once, and a concurrent map holds per-model override rigs that can be added or
 * removed at runtime. The same overrides decide arm-mode support, which then filters which part
 * ids an entity currently shows.
 */
package com.zenridor.mannequin.client.rig;

import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.NpcRigType;
import com.zenridor.mannequin.entity.PoseableEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class PoseRigs {
    private static final PoseRig HUMANOID = new PlayerPoseRig();
    private static final PoseRig QUADRUPED = new QuadrupedPoseRig();
    private static final PoseRig ITEM_DISPLAY = new ItemDisplayPoseRig();
    private static final PoseRig BLOCK_DISPLAY = new SinglePartPoseRig("block", "Block", new Vector3f(0.5F, 0.5F, 0.5F));
    private static final PoseRig PARTICLE_EMITTER = new SinglePartPoseRig("particle", "Particle", new Vector3f(0.35F, 0.35F, 0.35F));
    /**
     * Keyed by model type id. The concurrent map lets registration and lookups run on different
     * threads.
     */
    private static final Map<Integer, PoseRig> MODEL_OVERRIDES = new ConcurrentHashMap<>();

    private PoseRigs() {
    }

    /**
     * The order of checks matters: item display, block display and particle emitter always use
     * their fixed rigs, even if an override is registered for those ids. Overrides come before the
     * quadruped rig type. A null entity, or one that matches none of these, gets the humanoid rig.
     */
    public static PoseRig forEntity(PoseableEntity entity) {
        if (entity != null) {
            if (entity.getNpcModelType() == NpcModelType.ITEM_DISPLAY.id()) {
                return ITEM_DISPLAY;
            }
            if (entity.getNpcModelType() == NpcModelType.BLOCK_DISPLAY.id()) {
                return BLOCK_DISPLAY;
            }
            if (entity.getNpcModelType() == NpcModelType.PARTICLE_EMITTER.id()) {
                return PARTICLE_EMITTER;
            }
            PoseRig modelRig = MODEL_OVERRIDES.get(entity.getNpcModelType());
            if (modelRig != null) {
                return modelRig;
            }
            if (entity.getNpcRigType() == NpcRigType.QUADRUPED.id()) {
                return QUADRUPED;
            }
        }
        return HUMANOID;
    }

    /**
     * Passing a null rig removes any existing override for that model type rather than storing
     * null.
     */
    public static void registerModelRig(int modelTypeId, PoseRig rig) {
        if (rig == null) {
            MODEL_OVERRIDES.remove(modelTypeId);
        } else {
            MODEL_OVERRIDES.put(modelTypeId, rig);
        }
    }

    /**
     * Returns null when no override is registered; unlike forEntity it has no humanoid fallback.
     */
    public static PoseRig getModelRig(int modelTypeId) {
        return MODEL_OVERRIDES.get(modelTypeId);
    }

    public static PoseRig playerRig() {
        return HUMANOID;
    }

    public static PoseRig quadrupedRig() {
        return QUADRUPED;
    }

    public static PoseRig itemDisplayRig() {
        return ITEM_DISPLAY;
    }

    public static PoseRig blockDisplayRig() {
        return BLOCK_DISPLAY;
    }

    public static PoseRig particleEmitterRig() {
        return PARTICLE_EMITTER;
    }

    /**
     * Only a registered override rig that has all of "arms", "right_arm" and "left_arm" qualifies,
     * so built-in rigs never support arm mode. Pillagers are excluded even if their override rig
     * has those parts.
     */
    public static boolean supportsArmMode(PoseableEntity entity) {
        if (entity == null) {
            return false;
        }
        if (entity.getNpcModelType() == NpcModelType.PILLAGER.id()) {
            return false;
        }
        PoseRig rig = MODEL_OVERRIDES.get(entity.getNpcModelType());
        return hasPart(rig, "arms") && hasPart(rig, "right_arm") && hasPart(rig, "left_arm");
    }

    private static boolean hasPart(PoseRig rig, String partId) {
        if (rig == null || partId == null) {
            return false;
        }
        for (int i = 0; i < rig.getPartCount(); i++) {
            if (partId.equals(rig.getPartId(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without arm-mode support, every non-blank id counts as available, even ids the rig lacks.
     * With support, arm mode 1 leaves "arms" available but not "right_arm"; any other mode makes
     * only "arms" unavailable.
     */
    public static boolean isPartAvailable(PoseableEntity entity, String partId) {
        if (entity == null || partId == null || partId.isBlank()) {
            return false;
        }
        if (!supportsArmMode(entity)) {
            return true;
        }
        // Arm mode 1 hides the separate arm and hand parts; otherwise the combined "arms" part is hidden
        if (entity.getArmMode() == 1) {
            return !"right_arm".equals(partId)
                && !"left_arm".equals(partId)
                && !"right_hand_item".equals(partId)
                && !"left_hand_item".equals(partId);
        }
        return !"arms".equals(partId);
    }

}
