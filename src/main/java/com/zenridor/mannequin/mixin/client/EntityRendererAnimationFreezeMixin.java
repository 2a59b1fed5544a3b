/*
 * Passes the first float argument of class_897.method_62354 through
 * RenderExportController.getFrozenEntityAnimationTickProgress before the method body runs, so the
 * body sees whatever tick progress the controller returns.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.RenderExportController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Lets the export controller freeze the tick progress used for entity render state extraction. */
@Environment(EnvType.CLIENT)
@Mixin(class_897.class)
public class EntityRendererAnimationFreezeMixin {

    /**
     * argsOnly with ordinal 0 selects the first float parameter of the method, never a local
     * variable.
     */
    @ModifyVariable(
        method = "method_62354",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private float mannequin$freezeEntityRenderTickProgress(float tickProgress) {
        return RenderExportController.getFrozenEntityAnimationTickProgress(tickProgress);
    }
}
