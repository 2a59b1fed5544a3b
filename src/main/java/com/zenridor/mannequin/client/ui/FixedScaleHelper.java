/*
 * Picks a GUI scale that is at most 2 and at most the window's own scale, lowering it until the
 * scaled size is at least 480 by 270. The other methods derive from it the ratio to the window's
 * scale and the virtual width and height, each recomputing the scale from the window rather than
 * caching it.
 */
package com.zenridor.mannequin.client.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class FixedScaleHelper {

    private static final int PREFERRED_SCALE = 2;
    private static final int MIN_VIRTUAL_WIDTH = 480;
    private static final int MIN_VIRTUAL_HEIGHT = 270;

    private FixedScaleHelper() {}

    public static int targetScale(class_310 client) {
        class_1041 window = client.method_22683();

        int fbW = window.method_4489();
        int fbH = window.method_4506();

        int vanillaScale = window.method_4495();

        // Example: fbW 800, fbH 600 and vanillaScale 3 give target 2, then 800/2 = 400 < 480 drops
        // it to 1, where the loop stops.
        int target = Math.min(vanillaScale, PREFERRED_SCALE);

        // Step down until the virtual resolution fits the minimum size
        while (target > 1
                && (fbW / target < MIN_VIRTUAL_WIDTH
                    || fbH / target < MIN_VIRTUAL_HEIGHT)) {
            target--;
        }

        return Math.max(target, 1);
    }

    public static double renderScale(class_310 client) {
        return (double) targetScale(client) / client.method_22683().method_4495();
    }

    public static int virtualWidth(class_310 client) {
        return client.method_22683().method_4489() / targetScale(client);
    }

    public static int virtualHeight(class_310 client) {
        return client.method_22683().method_4506() / targetScale(client);
    }
}
