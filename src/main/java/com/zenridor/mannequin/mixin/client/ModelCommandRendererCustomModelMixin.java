/*
 * Takes over drawing of model commands whose model is a PoseableMappedModel that asks for it, and
 * sends their vertices through SafeVertexConsumer wrappers. For any other model the HEAD injection
 * returns at once, so the target method runs as usual. A matching model gets a base pass, an
 * optional outline pass and an optional crumbling pass, and then the original method is cancelled.
 * All passes share the shadowed field_61827, and its paired calls around the try block keep it
 * balanced even when drawing throws.
 */
package com.zenridor.mannequin.mixin.client;

import com.zenridor.mannequin.client.PoseableMappedModel;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1088;
import net.minecraft.class_11661;
import net.minecraft.class_11683;
import net.minecraft.class_1921;
import net.minecraft.class_3879;
import net.minecraft.class_4583;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4618;

import org.lwjgl.system.MemoryStack;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_11683.class)
public abstract class ModelCommandRendererCustomModelMixin {
	@Shadow
	@Final
	private class_4587 field_61827;

	@Inject(method = "method_73000", at = @At("HEAD"), cancellable = true, require = 0)
	private <S> void mannequin$renderCustomModelsWithSafeConsumer(class_11661.class_11670<S> modelCommand, class_1921 renderLayer, class_4588 vertexConsumer, class_4618 outlineVertexConsumers, class_4597.class_4598 crumblingOverlayVertexConsumers, CallbackInfo ci) {
		class_3879<? super S> model = modelCommand.comp_4505();
		// Leaving ci uncancelled here is what hands every non-matching model back to the original
		// method.
		if (!(model instanceof PoseableMappedModel mappedModel) || !mappedModel.shouldUseSafeConsumerForModelCommands()) {
			return;
		}

		// This call is paired with method_22909 in finally; without that pairing, a draw that
		// throws would leave field_61827 changed for everything drawn after it.
		this.field_61827.method_22903();
		this.field_61827.method_23760().method_66521(modelCommand.comp_4504());

		try {
			// When comp_4510 is present it wraps each consumer through method_24108; the outline
			// and crumbling passes repeat the same choice, so all passes get the same wrapping.
			class_4588 baseLayerConsumer = modelCommand.comp_4510() == null
				? vertexConsumer
				: modelCommand.comp_4510().method_24108(vertexConsumer);
			class_4588 safeVertexConsumer = new SafeVertexConsumer(baseLayerConsumer);

			((class_3879<S>) model).method_2819(modelCommand.comp_4506());
			((class_3879<S>) model).method_62100(this.field_61827, safeVertexConsumer, modelCommand.comp_4507(), modelCommand.comp_4508(), modelCommand.comp_4509());

			// The outline pass needs a non-zero comp_4511 and a layer that passes either check; a
			// comp_4511 of 0 means no outline is drawn.
			if (modelCommand.comp_4511() != 0 && (renderLayer.method_23289().isPresent() || renderLayer.method_24295())) {
				outlineVertexConsumers.method_23286(modelCommand.comp_4511());
				class_4588 outlineLayerConsumer = outlineVertexConsumers.method_73477(renderLayer);
				class_4588 safeOutlineConsumer = new SafeVertexConsumer(
					modelCommand.comp_4510() == null ? outlineLayerConsumer : modelCommand.comp_4510().method_24108(outlineLayerConsumer)
				);
				((class_3879<S>) model).method_62100(this.field_61827, safeOutlineConsumer, modelCommand.comp_4507(), modelCommand.comp_4508(), modelCommand.comp_4509());
			}

			// Crumbling needs a comp_4651 value and a layer that passes method_23037; comp_4656
			// selects the class_1088.field_21772 entry and comp_4657 is passed to class_4583.
			if (modelCommand.comp_4651() != null && renderLayer.method_23037()) {
				class_4583 crumblingConsumer = new class_4583(
					crumblingOverlayVertexConsumers.method_73477(class_1088.field_21772.get(modelCommand.comp_4651().comp_4656())),
					modelCommand.comp_4651().comp_4657(),
					1.0F
				);
				class_4588 safeCrumblingConsumer = new SafeVertexConsumer(
					modelCommand.comp_4510() == null ? (class_4588)crumblingConsumer : modelCommand.comp_4510().method_24108((class_4588)crumblingConsumer)
				);
				((class_3879<S>) model).method_62100(this.field_61827, safeCrumblingConsumer, modelCommand.comp_4507(), modelCommand.comp_4508(), modelCommand.comp_4509());
			}
		} finally {
			this.field_61827.method_22909();
		}

		// Reached only if all passes finished; an exception skips this line and propagates to the
		// caller.
		ci.cancel();
	}

	@Environment(EnvType.CLIENT)
	private static final class SafeVertexConsumer implements class_4588, VertexBufferWriter {
		private final class_4588 delegate;
		private final boolean canUseIntrinsics;

		private SafeVertexConsumer(class_4588 delegate) {
			this.delegate = delegate;
			// Checked once at construction: whether VertexBufferWriter.tryOf finds a writer behind
			// delegate.
			this.canUseIntrinsics = VertexBufferWriter.tryOf(delegate) != null;
		}

		@Override
		public class_4588 method_22912(float x, float y, float z) {
			this.delegate.method_22912(x, y, z);
			return this;
		}

		@Override
		public class_4588 method_39415(int argb) {
			this.delegate.method_39415(argb);
			return this;
		}

		@Override
		public class_4588 method_1336(int red, int green, int blue, int alpha) {
			this.delegate.method_1336(red, green, blue, alpha);
			return this;
		}

		@Override
		public class_4588 method_22913(float u, float v) {
			this.delegate.method_22913(u, v);
			return this;
		}

		@Override
		public class_4588 method_60796(int textureId, int apply) {
			this.delegate.method_60796(textureId, apply);
			return this;
		}

		@Override
		public class_4588 method_22921(int u, int v) {
			this.delegate.method_22921(u, v);
			return this;
		}

		@Override
		public class_4588 method_22914(float x, float y, float z) {
			this.delegate.method_22914(x, y, z);
			return this;
		}

		@Override
		public void method_23919(float x, float y, float z, int color, float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
			this.delegate.method_23919(x, y, z, color, u, v, overlay, light, normalX, normalY, normalZ);
		}

		@Override
		public class_4588 method_75298(float offset) {
			return this.delegate.method_75298(offset);
		}

		public boolean canUseIntrinsics() {
			return this.canUseIntrinsics;
		}

		@Override
		public void push(MemoryStack stack, long ptr, int count, VertexFormat format) {
			// The delegate's writer is looked up again on every push rather than cached.
			VertexBufferWriter.of(this.delegate).push(stack, ptr, count, format);
		}
	}
}
