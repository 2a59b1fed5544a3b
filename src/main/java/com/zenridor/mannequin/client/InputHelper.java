package com.zenridor.mannequin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_3675;

@Environment(EnvType.CLIENT)
public final class InputHelper {
    private InputHelper() {
    }

    public static boolean hasShiftDown() {
        class_1041 window = class_310.method_1551().method_22683();
        // Each check tests a pair of key codes, so either key of the pair counts as held.
        return class_3675.method_15987(window, 340) || class_3675.method_15987(window, 344);
    }

    public static boolean hasControlDown() {
        class_1041 window = class_310.method_1551().method_22683();
        return class_3675.method_15987(window, 341) || class_3675.method_15987(window, 345);
    }

    public static boolean hasAltDown() {
        class_1041 window = class_310.method_1551().method_22683();
        return class_3675.method_15987(window, 342) || class_3675.method_15987(window, 346);
    }
}
