/*
 * Carries one poseable entity's drawing inputs from the entity to the models and features that
 * render it. The inputs are per-part rotation and translation arrays, skin and cape choices,
 * model-type and variant ids, visibility and label settings, and item stacks plus item render
 * states. The biped models read the pose arrays, and the overlay features pick a stack through a
 * getter.
 */
package com.zenridor.mannequin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_10444;
import net.minecraft.class_1799;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public class PoseableEntityRenderState extends class_10055 {
    public int entityId = -1;
    /**
     * The biped models read three floats per part from here, at offsets 3 to 20, so the 1024 slots
     * leave room for other part layouts.
     */
    public float[] poseData = new float[1024];
    /**
     * Indexed exactly like poseData; each value is multiplied by 16 before it is added to a part's
     * position.
     */
    public float[] translationData = new float[1024];
    public String skinUsername = "";
    public String capeTextureOverride = "";
    public class_2960 capeTexture = null;
    public int skinModelOverride = 0;
    public boolean isSlim = false;
    public float scale = 1.0f;
    public float actualAge = 0f;
    public boolean idleAnimationEnabled = false;
    public boolean entityFeaturesEnabled = true;
    public boolean noShadow = false;
    public int npcModelType = 0;
    public int featureModelType = 0;
    public int npcVariant = 0;
    public int villagerProfession = 0;
    public int villagerLevel = 1;
    public int armMode = 0;
    public boolean angered = false;
    public String hiddenPartsRaw = "";
    public boolean nametagVisible = false;
    public String npcLabel = "";
    public String blockStateId = "minecraft:stone";
    /**
     * A pipe-separated settings string; this default applies until a value is copied in.
     */
    public String particleSettings = "minecraft:flame|8|0.35|0.02|true|false";
    public class_1799 equippedSaddleStack = class_1799.field_8037;
    public class_1799 equippedBodyStack = class_1799.field_8037;
    public class_1799 itemDisplayStack = class_1799.field_8037;
    public float itemDisplayScaleX = 1.0f;
    public float itemDisplayScaleY = 1.0f;
    public float itemDisplayScaleZ = 1.0f;
    /**
     * These three item states are final, so the same instances are updated for each frame rather
     * than replaced.
     */
    public final class_10444 previewRightHandItemState = new class_10444();
    public final class_10444 previewLeftHandItemState = new class_10444();
    public final class_10444 itemDisplayScaleSourceItemState = new class_10444();
    public class_1799 previewRightHandStack = class_1799.field_8037;
    public class_1799 previewLeftHandStack = class_1799.field_8037;
}
