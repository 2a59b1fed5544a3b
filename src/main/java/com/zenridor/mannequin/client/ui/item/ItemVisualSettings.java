/*
 * Captures how an item stack looks as an immutable snapshot: the catalog family and item registry
 * ids, one chosen option per variant axis plus the armor trim pattern and material, whether the
 * glint override is on, and string controls for bow, crossbow, elytra and harness states.
 * fromStack reads all of this from a stack, and ItemVisualSettingsApplier rebuilds a stack from it
 * or derives edited copies. Every value is held as a string, so readers parse controls back
 * through control with a fallback.
 */
package com.zenridor.mannequin.client.ui.item;

import com.zenridor.mannequin.client.ui.ItemStateHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_8053;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public record ItemVisualSettings(
	class_2960 familyId,
	class_2960 itemId,
	Map<String, String> variants,
	boolean enchanted,
	Map<String, String> controls
) {
	/**
	 * Stored for both trim keys when the stack has no trim; the applier treats this value, or a
	 * blank pattern, as a request to remove the trim.
	 */
	public static final String NONE_OPTION = "none";
	public static final String ARMOR_TRIM_PATTERN = "armor_trim";
	public static final String ARMOR_TRIM_MATERIAL = "armor_trim_material";
	public static final String ELYTRA_USE_CAPE_TEXTURE = "elytra_use_cape_texture";

	/**
	 * Copying makes both maps unmodifiable and detached from the caller's maps. Map.copyOf rejects
	 * null keys or values and does not keep the LinkedHashMap order built in fromStack.
	 */
	public ItemVisualSettings {
		variants = Map.copyOf(variants);
		controls = Map.copyOf(controls);
	}

	public static ItemVisualSettings fromStack(class_1799 stack) {
		ItemVisualCatalog.VisualItemFamily family = ItemVisualCatalog.familyForStack(stack).orElse(null);
		// Items outside the catalog use their own registry id as the family id and get no axis
		// entries, only the two trim keys.
		class_2960 familyId = family == null ? class_7923.field_41178.method_10221(stack.method_7909()) : family.familyId();
		class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
		Map<String, String> variants = new LinkedHashMap<>();
		if (family != null) {
			for (ItemVisualCatalog.VariantAxis axis : family.variantAxes()) {
				variants.put(axis.id(), selectedOption(axis, stack));
			}
		}

		class_8053 trim = stack.method_58694(class_9334.field_49607);
		if (trim == null) {
			variants.put(ARMOR_TRIM_PATTERN, NONE_OPTION);
			variants.put(ARMOR_TRIM_MATERIAL, NONE_OPTION);
		} else {
			variants.put(ARMOR_TRIM_PATTERN, registryEntryId(trim.comp_3180()));
			variants.put(ARMOR_TRIM_MATERIAL, registryEntryId(trim.comp_3179()));
		}

		Map<String, String> controls = new LinkedHashMap<>();
		// Controls are recorded for every item whatever its type; the applier reads only those
		// that fit the item it resolves.
		controls.put("bow_pull", Integer.toString(ItemStateHelper.getCurrentState(stack)));
		controls.put("crossbow_state", Integer.toString(ItemStateHelper.getCurrentState(stack)));
		controls.put("elytra_spread", Float.toString(ItemStateHelper.getElytraSpreadAmount(stack)));
		controls.put(ELYTRA_USE_CAPE_TEXTURE, Boolean.toString(ItemVisualRenderOverrides.useElytraCapeTexture(stack)));
		controls.put("goggle_position", Integer.toString(ItemStateHelper.getGogglePosition(stack)));

		// Prefixed custom data entries are carried over as controls under their unprefixed name.
		class_9279 customData = stack.method_58694(class_9334.field_49628);
		if (customData != null) {
			for (String key : customData.method_57461().method_10541()) {
				if (key.startsWith("mannequin_visual_")) {
					// A value that cannot be read as a string is stored as an empty string. These
					// entries can overwrite the controls computed above, e.g.
					// mannequin_visual_elytra_use_cape_texture replaces the value taken from
					// useElytraCapeTexture.
					controls.put(key.substring("mannequin_visual_".length()), customData.method_57461().method_10558(key).orElse(""));
				}
			}
		}

		Boolean glint = stack.method_58694(class_9334.field_49641);
		// A missing glint override counts as not enchanted.
		return new ItemVisualSettings(familyId, itemId, variants, Boolean.TRUE.equals(glint), controls);
	}

	/**
	 * The copper axes are derived from the item path. Any other axis picks the option whose stack
	 * has the same item id, else its first option, or an empty string when the axis has no
	 * options.
	 */
	private static String selectedOption(ItemVisualCatalog.VariantAxis axis, class_1799 stack) {
		class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
		String path = itemId.method_12832();
		if (axis.id().equals("oxidation")) {
			return ItemVisualCatalog.copperOxidationId(path);
		}
		if (axis.id().equals("waxed")) {
			return ItemVisualCatalog.copperWaxedId(path);
		}
		for (ItemVisualCatalog.VariantOption option : axis.options()) {
			if (class_7923.field_41178.method_10221(option.stack().method_7909()).equals(itemId)) {
				return option.id();
			}
		}
		return axis.options().isEmpty() ? "" : axis.options().get(0).id();
	}

	/**
	 * Gives the full namespaced id of a registered holder, or an empty string for a holder without
	 * a registry key.
	 */
	private static <T> String registryEntryId(class_6880<T> entry) {
		return entry.method_40230().map(key -> key.method_29177().toString()).orElse("");
	}

	public String control(String id, String fallback) {
		return this.controls.getOrDefault(id, fallback);
	}
}
