/*
 * Immutable bundle that carries one capture's request, pass spec, render context, target
 * framebuffer and original capture flags together as a single value.
 */
package com.zenridor.mannequin.client.render.capture;

import com.zenridor.mannequin.client.render.compat.CaptureFlags;
import com.zenridor.mannequin.client.render.compat.CaptureRenderContext;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_276;

@Environment(EnvType.CLIENT)
public record CaptureContext(
        CaptureRequest request,
        CapturePassSpec passSpec,
        CaptureRenderContext renderContext,
        class_276 targetFramebuffer,
        CaptureFlags originalFlags
) {
}
