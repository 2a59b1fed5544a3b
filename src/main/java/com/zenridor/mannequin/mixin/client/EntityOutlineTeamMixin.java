/*
 * Swaps the team that method_5781 of class_1297 reports on the client for poseable entities, so
 * the outline takes a selection color. Two colored dummy teams are built once at class load on
 * their own class_269 instance, and the selected-entity count picks between them.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.ClientPoseState;
import com.zenridor.mannequin.client.OutlineFallbackDecider;
import com.zenridor.mannequin.entity.PoseableEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_270;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
@Environment(EnvType.CLIENT)
public class EntityOutlineTeamMixin {
    /**
     * Must stay declared above the team fields: static initializers run in order, so moving it
     * lower would hand mannequin$createTeam a null instance.
     */
    private static final class_269 MANNEQUIN_OUTLINE_SCOREBOARD = new class_269();
    private static final class_268 MANNEQUIN_SINGLE_SELECTION_TEAM = mannequin$createTeam("mannequin_outline_single", class_124.field_1075);
    private static final class_268 MANNEQUIN_CROWD_SELECTION_TEAM = mannequin$createTeam("mannequin_outline_crowd", class_124.field_1065);

    /**
     * Registers a named team on the shared instance and applies the given color.
     */
    private static class_268 mannequin$createTeam(String name, class_124 color) {
        class_268 team = new class_268(MANNEQUIN_OUTLINE_SCOREBOARD, name);
        team.method_1141(color);
        return team;
    }

    // Hands out a colored dummy team so the vanilla outline uses the selection color for poseable entities.
    @Inject(method = "method_5781", at = @At("HEAD"), cancellable = true)
    private void mannequin$overrideOutlineTeam(CallbackInfoReturnable<class_270> cir) {
        // The cast through Object is needed because the mixin type isn't a PoseableEntity at
        // compile time; other entities fall through untouched.
        if ((Object) this instanceof PoseableEntity poseable) {
            if (!OutlineFallbackDecider.shouldUseVanillaOutlineFallback(poseable)) {
                // Leaving the return value unset lets the original method run normally.
                return;
            }
            // For example, with three entities selected the crowd team is returned, while with one
            // or zero the single team is returned.
            cir.setReturnValue(ClientPoseState.getSelectedEntityCount() > 1
                    ? MANNEQUIN_CROWD_SELECTION_TEAM
                    : MANNEQUIN_SINGLE_SELECTION_TEAM);
        }
    }
}
