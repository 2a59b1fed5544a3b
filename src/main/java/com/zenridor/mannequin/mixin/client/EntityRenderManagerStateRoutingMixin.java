/*
 * Gives poseable render states their own renderer lookup in class_898. At the head of
 * method_68832, a state that implements PoseableEntityRenderState and has a non-null field_58171
 * key is looked up in the shadowed field_4696 map. A hit is returned at once, and the target's own
 * lookup is skipped. Any other state, a null key, or a key with no mapped renderer falls through
 * to the unmodified method.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.PoseableEntityRenderState;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_1299;
import net.minecraft.class_897;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public abstract class EntityRenderManagerStateRoutingMixin {

    @Shadow @Final private Map<class_1299<?>, class_897<?, ?>> field_4696;

    /**
     * With require = 0, the mixin still applies without error if method_68832 cannot be found; the
     * lookup is then never rerouted.
     */
    @Inject(method = "method_68832", at = @At("HEAD"), cancellable = true, require = 0)
    private <S extends class_10017> void mannequin$routePoseableStateThroughEntityType(S renderState, CallbackInfoReturnable<class_897<?, ? super S>> cir) {
        if (!(renderState instanceof PoseableEntityRenderState) || renderState.field_58171 == null) {
            return;
        }

        // The map's values are typed with wildcards, so this cast only satisfies the generic
        // return type; through erasure it performs no runtime check.
        @SuppressWarnings("unchecked")
        class_897<?, ? super S> renderer = (class_897<?, ? super S>) this.field_4696.get(renderState.field_58171);
        if (renderer != null) {
            cir.setReturnValue(renderer);
        }
    }
}
