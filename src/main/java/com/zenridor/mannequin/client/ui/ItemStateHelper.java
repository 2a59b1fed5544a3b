/*
 * Maps certain items to a short list of named poses, and reads or writes the chosen pose on a
 * stack. The crossbow pose lives in a class_9278 component, while bow pull, elytra spread and
 * harness goggle position are integers under private keys in the stack's custom data compound. A
 * key is removed rather than stored as zero. getStates and getCurrentState feed a pose picker and
 * applyState writes a preset id. The bow and elytra getters and appliers also accept finer values
 * beyond the preset range, which the readers tell apart by size.
 */
package com.zenridor.mannequin.client.ui;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_7923;
import net.minecraft.class_9278;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public final class ItemStateHelper {

    /**
     * Keys inside the custom data compound; a stack that lacks a key reads as state 0.
     */
    private static final String BOW_PULL_KEY = "posely_bow_pull";
    private static final String GOGGLE_POS_KEY = "posely_goggle_pos";
    private static final String ELYTRA_SPREAD_KEY = "posely_elytra_spread";

    /**
     * id is the value applyState stores and getCurrentState returns; name is the label shown for
     * it.
     */
    @Environment(EnvType.CLIENT)
    public record ItemState(int id, String name) {}

    private static final List<ItemState> CROSSBOW_STATES = List.of(
        new ItemState(0, "Uncharged"),
        new ItemState(1, "Arrow Loaded"),
        new ItemState(2, "Rocket Loaded")
    );

    private static final List<ItemState> BOW_STATES = List.of(
        new ItemState(0, "Relaxed"),
        new ItemState(1, "Pulling (Start)"),
        new ItemState(2, "Pulling (Half)"),
        new ItemState(3, "Pulling (Full)")
    );

    private static final List<ItemState> HARNESS_STATES = List.of(
        new ItemState(0, "Goggles on Head"),
        new ItemState(1, "Goggles on Eyes")
    );

    private static final List<ItemState> ELYTRA_STATES = List.of(
        new ItemState(0, "Default"),
        new ItemState(1, "Slight Spread"),
        new ItemState(2, "Open"),
        new ItemState(3, "Wide"),
        new ItemState(4, "Full Span")
    );

    private ItemStateHelper() {}

    /**
     * Returns null, not an empty list, for items with no poses, so callers must null-check; the
     * crossbow, bow and elytra tests run before the harness name test.
     */
    public static List<ItemState> getStates(class_1799 stack) {
        if (stack.method_31574(class_1802.field_8399)) return CROSSBOW_STATES;
        if (stack.method_31574(class_1802.field_8102)) return BOW_STATES;
        if (stack.method_31574(class_1802.field_8833)) return ELYTRA_STATES;
        if (isHarnessItem(stack)) return HARNESS_STATES;
        return null;
    }

    private static boolean isHarnessItem(class_1799 stack) {
        if (stack.method_7960()) return false;
        // Harness detection is by name: any item whose registry path string ends in _harness
        // qualifies.
        return class_7923.field_41178.method_10221(stack.method_7909()).method_12832().endsWith("_harness");
    }

    public static int getCurrentState(class_1799 stack) {
        if (stack.method_31574(class_1802.field_8399)) {
            class_9278 charged = stack.method_58694(class_9334.field_49649);
            // No component, or one for which method_57442 is true, is state 0; otherwise the
            // result is 2 when it holds field_8639 and 1 otherwise.
            if (charged == null || charged.method_57442()) return 0;
            return charged.method_57438(class_1802.field_8639) ? 2 : 1;
        }
        if (stack.method_31574(class_1802.field_8102)) {
            return getCustomDataInt(stack, BOW_PULL_KEY);
        }
        if (stack.method_31574(class_1802.field_8833)) {
            return getCustomDataInt(stack, ELYTRA_SPREAD_KEY);
        }
        if (isHarnessItem(stack)) {
            return getCustomDataInt(stack, GOGGLE_POS_KEY);
        }
        return 0;
    }

    public static int getBowPullTicks(class_1799 stack) {
        if (!stack.method_31574(class_1802.field_8102)) return 0;
        int state = getCurrentState(stack);
        // Values above the preset range are stored as raw ticks
        if (state > 3) return clamp(state, 0, 20);
        return switch (state) {
            case 1 -> 5;
            case 2 -> 14;
            case 3 -> 19;
            default -> 0;
        };
    }

    public static int getGogglePosition(class_1799 stack) {
        if (!isHarnessItem(stack)) return 0;
        return getCurrentState(stack);
    }

    public static int getElytraSpread(class_1799 stack) {
        if (!stack.method_31574(class_1802.field_8833)) return 0;
        int stored = getCurrentState(stack);
        // Presets 0 to 4 pass through; a larger stored value is thousandths, so 600 gives 0.6 * 4
        // = 2.4, rounded to spread 2.
        if (stored <= 4) return stored;
        return Math.round(getElytraSpreadAmount(stack) * 4.0f);
    }

    public static float getElytraSpreadAmount(class_1799 stack) {
        if (!stack.method_31574(class_1802.field_8833)) return 0f;
        int stored = getCurrentState(stack);
        // Values up to 4 are presets; larger values are thousandths
        if (stored <= 4) return clamp(stored / 4.0f, 0f, 1f);
        return clamp(stored / 1000.0f, 0f, 1f);
    }

    public static void applyBowPullTicks(class_1799 stack, int ticks) {
        if (!stack.method_31574(class_1802.field_8102)) return;
        // Zero or negative ticks drop the key, so the bow reads back as Relaxed; positive ticks
        // are capped at 20.
        if (ticks <= 0) {
            removeCustomDataInt(stack, BOW_PULL_KEY);
        } else {
            putCustomDataInt(stack, BOW_PULL_KEY, clamp(ticks, 0, 20));
        }
    }

    public static void applyElytraSpread(class_1799 stack, float amount) {
        if (!stack.method_31574(class_1802.field_8833)) return;
        // Example: 0.25 stores 250; amounts that round to 0 remove the key, and 1.0 stores 1000.
        int stored = Math.round(clamp(amount, 0f, 1f) * 1000.0f);
        if (stored <= 0) {
            removeCustomDataInt(stack, ELYTRA_SPREAD_KEY);
        } else {
            putCustomDataInt(stack, ELYTRA_SPREAD_KEY, stored);
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static class_1799 applyState(class_1799 original, int stateId) {
        // All edits below go to the stack returned by method_7972, which is what the method
        // returns.
        class_1799 stack = original.method_7972();

        if (stack.method_31574(class_1802.field_8399)) {
            // State ids outside 0 to 2 leave the crossbow component as it was.
            switch (stateId) {
                case 0 -> stack.method_57379(class_9334.field_49649, class_9278.field_49298);
                case 1 -> stack.method_57379(class_9334.field_49649,
                    class_9278.method_57439(new class_1799(class_1802.field_8107)));
                case 2 -> stack.method_57379(class_9334.field_49649,
                    class_9278.method_57439(new class_1799(class_1802.field_8639)));
                default -> {
                }
            }
        }

        // These checks are separate ifs, not else-ifs, and write stateId without range checks; 0
        // removes the key so the stack carries no leftover custom data.
        if (stack.method_31574(class_1802.field_8102)) {
            if (stateId == 0) {
                removeCustomDataInt(stack, BOW_PULL_KEY);
            } else {
                putCustomDataInt(stack, BOW_PULL_KEY, stateId);
            }
        }

        if (stack.method_31574(class_1802.field_8833)) {
            if (stateId == 0) {
                removeCustomDataInt(stack, ELYTRA_SPREAD_KEY);
            } else {
                putCustomDataInt(stack, ELYTRA_SPREAD_KEY, stateId);
            }
        }

        if (isHarnessItem(stack)) {
            if (stateId == 0) {
                removeCustomDataInt(stack, GOGGLE_POS_KEY);
            } else {
                putCustomDataInt(stack, GOGGLE_POS_KEY, stateId);
            }
        }

        return stack;
    }

    private static int getCustomDataInt(class_1799 stack, String key) {
        // Both a missing component and a missing key read as 0.
        class_9279 customData = stack.method_58694(class_9334.field_49628);
        if (customData == null) return 0;
        return customData.method_57461().method_10550(key).orElse(0);
    }

    private static void putCustomDataInt(class_1799 stack, String key, int value) {
        class_2487 nbt = getOrCreateCustomData(stack);
        nbt.method_10569(key, value);
        // The edited compound is wrapped in a new component and set back on the stack, so the
        // change reaches the stack itself.
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
    }

    private static void removeCustomDataInt(class_1799 stack, String key) {
        class_9279 customData = stack.method_58694(class_9334.field_49628);
        if (customData == null) return;
        class_2487 nbt = customData.method_57461();
        nbt.method_10551(key);
        // When method_33133 holds after the key is removed, the whole component is dropped instead
        // of being written back.
        if (nbt.method_33133()) {
            stack.method_57381(class_9334.field_49628);
        } else {
            stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
        }
    }

    private static class_2487 getOrCreateCustomData(class_1799 stack) {
        class_9279 customData = stack.method_58694(class_9334.field_49628);
        // Without existing custom data a fresh compound is returned; putCustomDataInt attaches it.
        if (customData == null) return new class_2487();
        return customData.method_57461();
    }
}
