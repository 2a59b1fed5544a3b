/*
 * Renders a slowly turning preview of an item stack being edited for an equipment slot by reusing
 * the poseable entity's own renderer. render extracts a render state from the live entity and then
 * chooses one of two setups. configureEquippedPreview picks a model type from the resolved slot,
 * the harness check or the item's registry path and places the stack in the matching equipment
 * field. configureItemDisplayPreview shows the stack as a floating item display. Both setups first
 * reset every equipment field through clearPreviewEquipment. submitEntityPreview then computes a
 * time-based yaw, fits the model's bounds into the square and queues the draw on the GUI renderer.
 */
package com.zenridor.mannequin.client.ui.item;

import com.zenridor.mannequin.client.PoseableEntityGuiElementRenderState;
import com.zenridor.mannequin.client.PoseableEntityGuiElementRenderer;
import com.zenridor.mannequin.client.PoseableEntityPreviewFit;
import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.mob.GeneratedMobDefinition;
import com.zenridor.mannequin.client.mob.GeneratedMobRegistry;
import com.zenridor.mannequin.client.ui.ItemStateHelper;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;
import com.zenridor.mannequin.entity.SpecialMobEquipmentHelper;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10192;
import net.minecraft.class_11256;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2190;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_7923;
import net.minecraft.class_8030;
import net.minecraft.class_811;
import net.minecraft.class_897;
import net.minecraft.class_898;
import net.minecraft.class_9334;
import net.minecraft.class_970;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Shared live preview for the Item settings screens.
 *
 * <p>Translates the current slot + stack pair into the same
 * {@link PoseableEntityRenderState} fields the entity renderer consumes.
 * Worn and held items are shown on an entity model; everything else is shown
 * as a floating item display.</p>
 */
@Environment(EnvType.CLIENT)
public final class ItemSettingsPreview {
	/**
	 * Base id for preview states; render subtracts the slot's ordinal, so a slot with ordinal 2
	 * gets -7,300,002 and each slot's preview has its own id.
	 */
	private static final int PREVIEW_ENTITY_ID = -7_300_000;
	private static final float MODEL_PREVIEW_DEFAULT_YAW = 180.0F;
	/**
	 * 0.025 degrees per millisecond over the 14,400 ms period adds exactly 360 degrees, so the
	 * turntable completes one full turn every 14.4 seconds and wraps without a jump.
	 */
	private static final float MODEL_PREVIEW_HOVER_ROTATION_DEGREES_PER_MS = 0.025F;
	private static final long MODEL_PREVIEW_ROTATION_PERIOD_MS = 14_400L;

	private ItemSettingsPreview() {
	}

	/**
	 * Renders the shared Item preview into the requested rectangle.
	 *
	 * @param context active draw context
	 * @param guiRenderer queued GUI renderer for the poseable entity
	 * @param entity preview source entity instance
	 * @param slot equipment slot currently being edited
	 * @param stack transient stack to render
	 * @param x left edge
	 * @param y top edge
	 * @param size square preview size in pixels
	 */
	public static void render(class_332 context, PoseableEntityGuiElementRenderer guiRenderer,
	                          PoseableEntity entity, class_1304 slot, class_1799 stack,
	                          int x, int y, int size) {
		// A non-positive size or a missing entity or renderer draws nothing.
		if (size <= 0 || entity == null || guiRenderer == null) {
			return;
		}

		class_1799 previewStack = stack;
		// With no stack, only the item-display model gets a placeholder of class_1802.field_8802;
		// every other model type falls through to the empty check and draws nothing.
		if ((previewStack == null || previewStack.method_7960())
				&& entity.getNpcModelType() == NpcModelType.ITEM_DISPLAY.id()) {
			previewStack = new class_1799(class_1802.field_8802);
		}
		if (previewStack == null || previewStack.method_7960()) {
			return;
		}
		// Every later decision uses this converted stack, not the caller's stack.
		class_1799 renderStack = ItemVisualRenderOverrides.toRenderableStack(previewStack);

		class_310 client = class_310.method_1551();
		if (client == null) {
			return;
		}

		class_898 dispatcher = client.method_1561();
		class_897<? super PoseableEntity, ?> rawRenderer = dispatcher.method_3953(entity);
		// Entities whose renderer is not a PoseableEntityRenderer are not previewed.
		if (!(rawRenderer instanceof PoseableEntityRenderer renderer)) {
			return;
		}

		PoseableEntityRenderState state = renderer.method_55269();
		// The state is filled from the live entity first; the lines after it and the configure
		// methods then override only the fields the preview needs.
		renderer.method_62355(entity, state, client.method_61966().method_60637(false));
		state.entityId = PREVIEW_ENTITY_ID - slot.ordinal();
		state.field_61820 = 0xF000F0;
		// Shadow and name tag are turned off so only the model and item appear in the square.
		state.noShadow = true;
		state.nametagVisible = false;
		// Both branches end in the same submit call; they differ only in how the state is
		// configured.
		if (shouldRenderAsEquipped(slot, renderStack)) {
			configureEquippedPreview(client, entity, renderer, state, slot, renderStack);
			submitEntityPreview(context, client, guiRenderer, renderer, state, x, y, size);
			return;
		}

		configureItemDisplayPreview(client, entity, state, slot, renderStack);
		submitEntityPreview(context, client, guiRenderer, renderer, state, x, y, size);
	}

	private static void configureItemDisplayPreview(class_310 client,
	                                                PoseableEntity entity,
	                                                PoseableEntityRenderState state,
	                                                class_1304 slot,
	                                                class_1799 stack) {
		// Reset first so only the stack set below remains in the equipment fields.
		clearPreviewEquipment(state);
		state.npcModelType = NpcModelType.ITEM_DISPLAY.id();
		state.featureModelType = NpcModelType.ITEM_DISPLAY.id();
		state.npcVariant = 0;
		state.scale = 1.0F;
		state.hiddenPartsRaw = "";
		// Zeroing the pose and translation arrays keeps the entity's own pose from tilting or
		// shifting the floating item.
		Arrays.fill(state.poseData, 0.0F);
		Arrays.fill(state.translationData, 0.0F);
		state.itemDisplayStack = stack.method_7972();

		// Bow-like items get a temporary pull override while their model state is resolved.
		boolean bowOverride = activateBowPullOverride(entity, stack, slot);
		// The right-hand item state is resolved with display context field_4315, while the scale
		// source below uses field_4320.
		client.method_65386().method_65597(state.previewRightHandItemState, stack,
				class_811.field_4315, entity);

		PoseableEntityRenderer.updateItemDisplayScaleSource(client.method_65386(),
				state, stack, entity, class_811.field_4320);

		if (bowOverride) {
			entity.clearBowPullOverride();
		}
	}

	private static void configureEquippedPreview(class_310 client,
	                                             PoseableEntity entity,
	                                             PoseableEntityRenderer renderer,
	                                             PoseableEntityRenderState state,
	                                             class_1304 slot,
	                                             class_1799 stack) {
		// Same reset as the item-display path, plus entity features turned on so worn equipment is
		// drawn.
		clearPreviewEquipment(state);
		state.entityFeaturesEnabled = true;
		state.hiddenPartsRaw = "";
		state.scale = 1.0F;
		Arrays.fill(state.poseData, 0.0F);
		Arrays.fill(state.translationData, 0.0F);

		// Harness items are checked before slot resolution and always use the ghast model with
		// variant 1 and the stack in the body slot.
		if (SpecialMobEquipmentHelper.isHarnessItem(stack)) {
			setPreviewModel(state, renderer, NpcModelType.GHAST.id(), 1);
			state.npcVariant = 1;
			state.equippedBodyStack = stack.method_7972();
			return;
		}

		// The stack's own equippable slot wins, so a helmet edited from a hand slot still goes to
		// the head case.
		class_1304 resolvedSlot = resolveEquipmentSlot(slot, stack);
		// Body-slot items choose their model by registry path, for example "iron_horse_armor"
		// matches the "_horse_armor" suffix and gets the horse model.
		String itemPath = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
		switch (resolvedSlot) {
			case field_6169 -> {
				setPreviewModel(state, renderer, NpcModelType.PLAYER.id(), 0);
				state.field_55309 = stack.method_7972();
				configureHeadItemState(client, entity, state, stack);
			}
			case field_6174 -> {
				setPreviewModel(state, renderer, NpcModelType.PLAYER.id(), 0);
				state.field_53418 = stack.method_7972();
			}
			case field_6172 -> {
				setPreviewModel(state, renderer, NpcModelType.PLAYER.id(), 0);
				state.field_53419 = stack.method_7972();
			}
			case field_6166 -> {
				setPreviewModel(state, renderer, NpcModelType.PLAYER.id(), 0);
				state.field_53420 = stack.method_7972();
			}
			case field_48824 -> {
				// A body item with no matching path keeps the model type copied from the entity,
				// with only the body stack set.
				state.equippedBodyStack = stack.method_7972();
				if (itemPath.equals("wolf_armor")) {
					setPreviewModel(state, renderer, NpcModelType.WOLF.id(), 0);
				} else if (itemPath.endsWith("_horse_armor")) {
					setPreviewModel(state, renderer, NpcModelType.HORSE.id(), 0);
				} else if (itemPath.endsWith("_nautilus_armor")) {
					// The nautilus model comes from the generated-mob registry, with a horse
					// fallback inside the helper.
					setGeneratedEntityPreviewModel(client, state, renderer,
							class_2960.method_60656("nautilus"));
				} else if (itemPath.endsWith("_carpet")) {
					setPreviewModel(state, renderer, NpcModelType.LLAMA.id(), 0);
				}
			}
			case field_55946 -> {
				setPreviewModel(state, renderer, NpcModelType.HORSE.id(), 0);
				state.equippedSaddleStack = stack.method_7972();
			}
			case field_6173 -> configureHeldItemPreview(client, entity, renderer, state, stack, false);
			case field_6171 -> configureHeldItemPreview(client, entity, renderer, state, stack, true);
			// Slots not listed above fall back to the floating item display, using the resolved
			// slot for the bow hand choice.
			default -> configureItemDisplayPreview(client, entity, state, resolvedSlot, stack);
		}
	}

	private static void configureHeldItemPreview(class_310 client,
	                                             PoseableEntity entity,
	                                             PoseableEntityRenderer renderer,
	                                             PoseableEntityRenderState state,
	                                             class_1799 stack,
	                                             boolean leftHand) {
		// Held items always use the player model with variant 0; the left hand resolves with
		// context field_4323 and the right hand with field_4320.
		setPreviewModel(state, renderer, NpcModelType.PLAYER.id(), 0);
		if (leftHand) {
			state.previewLeftHandStack = stack.method_7972();
			client.method_65386().method_65597(state.previewLeftHandItemState, stack,
					class_811.field_4323, entity);
		} else {
			state.previewRightHandStack = stack.method_7972();
			client.method_65386().method_65597(state.previewRightHandItemState, stack,
					class_811.field_4320, entity);
		}
	}

	private static void setPreviewModel(PoseableEntityRenderState state,
	                                    PoseableEntityRenderer renderer,
	                                    int modelType, int variant) {
		state.npcModelType = modelType;
		// The feature model type is derived by the renderer and may differ from the model type
		// itself.
		state.featureModelType = renderer.getEffectiveFeatureModelType(modelType);
		state.npcVariant = variant;
	}

	private static void setGeneratedEntityPreviewModel(class_310 client,
	                                                   PoseableEntityRenderState state,
	                                                   PoseableEntityRenderer renderer,
	                                                   class_2960 entityTypeId) {
		GeneratedMobRegistry registry = GeneratedMobRegistry.getInstance();
		// The registry is initialized on demand before the lookup, so the first preview call can
		// trigger its setup.
		registry.initializeIfNeeded(client);
		GeneratedMobDefinition definition = registry.findByEntityType(entityTypeId);
		// A missing or disabled definition falls back to the horse model rather than leaving the
		// extracted model in place.
		if (definition == null || !definition.enabled()) {
			setPreviewModel(state, renderer, NpcModelType.HORSE.id(), 0);
			return;
		}

		setPreviewModel(state, renderer, definition.generatedModelId(), 0);
	}

	private static void configureHeadItemState(class_310 client,
	                                           PoseableEntity entity,
	                                           PoseableEntityRenderState state,
	                                           class_1799 stack) {
		// Skull block items fill the two skull fields and clear field_53467; other items clear the
		// skull fields and may resolve an item model into field_53467 instead.
		if (stack.method_7909() instanceof class_1747 blockItem && blockItem.method_7711() instanceof class_2190 skullBlock) {
			state.field_55315 = skullBlock.method_9327();
			state.field_55316 = stack.method_58694(class_9334.field_49617);
			state.field_53467.method_65605();
			return;
		}

		state.field_55315 = null;
		state.field_55316 = null;
		// The head item model is resolved only when class_970.method_64081 returns false for this
		// stack in the head slot.
		if (!class_970.method_64081(stack, class_1304.field_6169)) {
			client.method_65386().method_65597(state.field_53467, stack,
					class_811.field_4316, entity);
		}
	}

	private static void submitEntityPreview(class_332 context, class_310 client,
	                                        PoseableEntityGuiElementRenderer guiRenderer,
	                                        PoseableEntityRenderer poseableRenderer,
	                                        PoseableEntityRenderState renderState,
	                                        int x, int y, int size) {
		// Continuous turntable rotation driven by wall-clock time.
		float animatedYaw = MODEL_PREVIEW_DEFAULT_YAW
				+ (System.currentTimeMillis() % MODEL_PREVIEW_ROTATION_PERIOD_MS)
				* MODEL_PREVIEW_HOVER_ROTATION_DEGREES_PER_MS;
		float yaw = wrapDegrees(animatedYaw);
		// Rotations are applied in order: pi about Z, an 18-degree tilt about X, then the animated
		// yaw about Y.
		Quaternionf rotation = new Quaternionf()
				.rotateZ((float) Math.PI)
				.rotateX((float) Math.toRadians(18.0D))
				.rotateY((float) Math.toRadians(yaw));
		PoseableEntityPreviewFit.Bounds bounds = previewBounds(poseableRenderer, renderState);
		// The fit scale and translation are derived from the bounds under the current rotation for
		// a size by size square.
		PoseableEntityPreviewFit.Fit fit = PoseableEntityPreviewFit.stableRotationEnvelope(
				bounds, rotation, 18.0F, size, size, 0.98F);
		// The same square is passed as both rectangles of the render state.
		class_8030 previewRect = class_11256.method_71535(x, y, x + size, y + size, null);
		// The preview is queued on the GUI renderer with the draw context's field and the window's
		// method_4495 value, not drawn at this point.
		guiRenderer.method_70913(
				new PoseableEntityGuiElementRenderState(
						poseableRenderer,
						renderState,
						fit.translation(),
						rotation,
						x,
						y,
						x + size,
						y + size,
						fit.scale(),
						previewRect,
						previewRect),
				context.field_59826,
				client.method_22683().method_4495());
	}

	private static PoseableEntityPreviewFit.Bounds previewBounds(
			PoseableEntityRenderer renderer, PoseableEntityRenderState state) {
		// Bounds computed by the renderer take precedence; the fixed sizes below are used only
		// when it returns null.
		PoseableEntityPreviewFit.Bounds rendererBounds = renderer.computePreviewBounds(state);
		if (rendererBounds != null) {
			return rendererBounds;
		}
		if (state.npcModelType == NpcModelType.ITEM_DISPLAY.id()) {
			// The item display is a 0.72 square whose center is raised by half its height.
			return PoseableEntityPreviewFit.Bounds.centered(0.72F, 0.72F, new Vector3f(0.0F, 0.36F, 0.0F));
		}
		if (state.npcModelType == NpcModelType.HORSE.id()) {
			return PoseableEntityPreviewFit.Bounds.centered(1.45F, 1.60F, null);
		}
		if (state.npcModelType == NpcModelType.WOLF.id()) {
			return PoseableEntityPreviewFit.Bounds.centered(0.72F, 0.90F, null);
		}
		if (state.npcModelType == NpcModelType.GHAST.id()) {
			return PoseableEntityPreviewFit.Bounds.centered(4.0F, 4.0F, new Vector3f(0.0F, 2.0F, 0.0F));
		}
		// Model types of 10000 or more that have no renderer bounds share one 1.0 by 0.8 box.
		if (state.npcModelType >= 10000) {
			return PoseableEntityPreviewFit.Bounds.centered(1.0F, 0.80F, null);
		}
		// Any other model uses a 0.6 by 1.8 box.
		return PoseableEntityPreviewFit.Bounds.centered(0.6F, 1.8F, null);
	}

	private static boolean shouldRenderAsEquipped(class_1304 slot, class_1799 stack) {
		if (SpecialMobEquipmentHelper.isHarnessItem(stack)) {
			return true;
		}

		class_1304 resolvedSlot = resolveEquipmentSlot(slot, stack);
		// Since && binds tighter than ||, the class_1802.field_8255 check applies only to the two
		// hand slots; any other stack in a hand slot is shown as an item display.
		return resolvedSlot == class_1304.field_6169
				|| resolvedSlot == class_1304.field_6174
				|| resolvedSlot == class_1304.field_6172
				|| resolvedSlot == class_1304.field_6166
				|| resolvedSlot == class_1304.field_48824
				|| resolvedSlot == class_1304.field_55946
				|| stack.method_31574(class_1802.field_8255)
				&& (resolvedSlot == class_1304.field_6173 || resolvedSlot == class_1304.field_6171);
	}

	// Prefers the item's own equippable slot over the provided fallback.
	private static class_1304 resolveEquipmentSlot(class_1304 fallback, class_1799 stack) {
		class_10192 equippable = stack.method_58694(class_9334.field_54196);
		if (equippable != null) {
			// The slot comes from the stack's equippable component when one is present.
			return equippable.comp_3174();
		}
		return fallback;
	}

	private static void clearPreviewEquipment(PoseableEntityRenderState state) {
		// Every equipment, hand and display stack is set to class_1799.field_8037, and the skull
		// fields, item states and display scale are reset, so only what the configure methods set
		// afterwards remains.
		state.field_55309 = class_1799.field_8037;
		state.field_53418 = class_1799.field_8037;
		state.field_53419 = class_1799.field_8037;
		state.field_53420 = class_1799.field_8037;
		state.equippedBodyStack = class_1799.field_8037;
		state.equippedSaddleStack = class_1799.field_8037;
		state.itemDisplayStack = class_1799.field_8037;
		state.field_55315 = null;
		state.field_55316 = null;
		state.field_53467.method_65605();
		state.previewRightHandItemState.method_65605();
		state.previewLeftHandItemState.method_65605();
		state.previewRightHandStack = class_1799.field_8037;
		state.previewLeftHandStack = class_1799.field_8037;
		PoseableEntityRenderer.resetItemDisplayScale(state);
		state.field_55305.method_65605();
		state.field_55307.method_65605();
	}

	private static boolean activateBowPullOverride(PoseableEntity entity, class_1799 stack,
	                                               class_1304 slot) {
		// A stack with no pull ticks returns false, so the caller skips clearing the override.
		int pullTicks = ItemStateHelper.getBowPullTicks(stack);
		if (pullTicks <= 0) {
			return false;
		}

		class_1268 hand = slot == class_1304.field_6171
				? class_1268.field_5810
				: class_1268.field_5808;
		// The override is given maxUseTime minus pullTicks, so if method_7935 returned 100 and
		// pullTicks were 20, the value passed would be 80.
		int maxUseTime = stack.method_7935(entity);
		entity.setBowPullOverride(hand, stack, maxUseTime - pullTicks);
		return true;
	}

	/**
	 * Java's % keeps the sign of the dividend, so -30 gives -30 here and is raised to 330, while
	 * 370 becomes 10.
	 */
	private static float wrapDegrees(float degrees) {
		float wrapped = degrees % 360.0F;
		if (wrapped < 0.0F) {
			wrapped += 360.0F;
		}

		return wrapped;
	}
}
