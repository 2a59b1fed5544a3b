// Stand-in for the game's in-game HUD (the game can't be had here): rendering it runs the HUD
// callbacks, with a draw context that draws nothing.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class class_329 {
    public void method_1753(class_332 context, class_9779 tickCounter) {
        HudRenderCallback.EVENT.invoker().onHudRender(context, tickCounter);
    }
}
