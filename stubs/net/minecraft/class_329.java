// Stand-in for the game's in-game HUD (the game can't be had here): rendering it runs the HUD
// callbacks, with a draw context that draws nothing.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class class_329 {
    /** The HUD: the hotbar, the crosshair, then the HUD callbacks. */
    public void method_1753(class_332 context, class_9779 tickCounter) {
        method_55805(context, tickCounter);
        method_1736(context, tickCounter);
        HudRenderCallback.EVENT.invoker().onHudRender(context, tickCounter);
    }

    /** The crosshair: nothing is drawn. */
    private void method_1736(class_332 context, class_9779 tickCounter) {
    }

    /** The hotbar: nothing is drawn. */
    private void method_55805(class_332 context, class_9779 tickCounter) {
    }
}
