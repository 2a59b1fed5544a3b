/*
 * Replaces the first float argument of class_922.method_62355 with whatever
 * RenderExportController.getFrozenEntityAnimationTickProgress returns for it, before the method
 * body runs.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.RenderExportController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Lets the export controller freeze the tick progress used for living entity render state extraction. */
@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
public class LivingEntityRendererAnimationFreezeMixin {

    /**
     * argsOnly with ordinal 0 picks the first float parameter, never a local variable.
     */
    @ModifyVariable(
        method = "method_62355",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private float mannequin$freezeLivingEntityRenderTickProgress(float tickProgress) {
        return RenderExportController.getFrozenEntityAnimationTickProgress(tickProgress);
    }
}
