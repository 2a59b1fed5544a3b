/*
 * Intercepts three class_310 input methods so that gizmo and mannequin interactions take priority.
 * method_1536 returns false early while a gizmo axis is hovered or being dragged, or when
 * trySelectMannequinBlockingBlock(true) handles the input. method_1583 is cancelled during a drag,
 * or when trySelectMannequinBlockingBlock(false) handles it. While freecam is active, method_1508
 * first drains two inputs.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.ClientEntityInteraction;
import com.zenridor.mannequin.client.FreecamController;
import com.zenridor.mannequin.client.GizmoInteractionHandler;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public class MinecraftClientInteractionMixin {
    @Inject(method = "method_1536", at = @At("HEAD"), cancellable = true)
    private void mannequin$cancelAttackWhileUsingGizmo(CallbackInfoReturnable<Boolean> cir) {
        // getHoveredAxis reports -1 when no axis is hovered, so any other value blocks this path.
        // The use hook below checks only for a drag, not for hover.
        if (GizmoInteractionHandler.getHoveredAxis() != -1 || GizmoInteractionHandler.isDraggingGizmo()) {
            cir.setReturnValue(false);
            return;
        }
        // The mannequin selection is tried only after the gizmo checks pass, and a true result
        // also makes the method return false.
        if (ClientEntityInteraction.trySelectMannequinBlockingBlock(true)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "method_1583", at = @At("HEAD"), cancellable = true)
    private void mannequin$cancelUseWhileUsingGizmo(CallbackInfo ci) {
        if (GizmoInteractionHandler.isDraggingGizmo()) {
            ci.cancel();
            return;
        }
        if (ClientEntityInteraction.trySelectMannequinBlockingBlock(false)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_1508", at = @At("HEAD"))
    private void mannequin$consumeFreecamConflictingKeys(CallbackInfo ci) {
        if (!FreecamController.isActive()) {
            return;
        }
        class_310 self = (class_310) (Object) this;
        // Before the method body runs, method_1436 is called on field_1822 and then on field_1869
        // until each returns false.
        while (self.field_1690.field_1822.method_1436()) {}
        while (self.field_1690.field_1869.method_1436()) {}
    }
}
