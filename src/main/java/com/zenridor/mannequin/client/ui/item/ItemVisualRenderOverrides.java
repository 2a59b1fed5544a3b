/*
 * Gives renderers a stack to draw and per-stack visual settings. Most settings come from
 * ItemStateHelper, while customState reads string entries stored in the stack's field_49628
 * component.
 */
package com.zenridor.mannequin.client.ui.item;

import com.zenridor.mannequin.client.ui.ItemStateHelper;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public final class ItemVisualRenderOverrides {
    /**
     * Keys are stored with this prefix, for example "mannequin_visual_elytra_use_cape_texture".
     */
    private static final String CUSTOM_PREFIX = "mannequin_visual_";

    private ItemVisualRenderOverrides() {
    }

    public static class_1799 toRenderableStack(class_1799 stack) {
        return stack == null ? class_1799.field_8037 : stack.method_7972();
    }

    public static int bowPullTicks(class_1799 stack) {
        return ItemStateHelper.getBowPullTicks(stack);
    }

    public static float elytraSpread(class_1799 stack) {
        return ItemStateHelper.getElytraSpreadAmount(stack);
    }

    public static boolean useElytraCapeTexture(class_1799 stack) {
        // A missing entry means true; any stored value other than "true", ignoring case, reads as
        // false.
        return Boolean.parseBoolean(customState(stack, "elytra_use_cape_texture", "true"));
    }

    public static int gogglePosition(class_1799 stack) {
        return ItemStateHelper.getGogglePosition(stack);
    }

    /**
     * Returns fallback for a null or empty stack, a missing component, or a missing key.
     */
    public static String customState(class_1799 stack, String id, String fallback) {
        if (stack == null || stack.method_7960()) {
            return fallback;
        }
        class_9279 customData = stack.method_58694(class_9334.field_49628);
        if (customData == null) {
            return fallback;
        }
        return customData.method_57461().method_10558(CUSTOM_PREFIX + id).orElse(fallback);
    }
}
