/*
 * Turns an ItemVisualSettings snapshot back into a fresh item stack, and builds edited copies of a
 * snapshot. apply first resolves which item to use from the family's variant axes, with a separate
 * path for copper families. It then sets or removes the armor trim, the glint override and
 * per-item state read from the string controls. Trim lookups go through the registries of the
 * client's loaded world, so a trim can only be set while a world is present. The with* methods
 * leave the input settings unchanged and return a new record with one value replaced.
 */
package com.zenridor.mannequin.client.ui.item;

import com.zenridor.mannequin.client.ui.ItemStateHelper;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8053;
import net.minecraft.class_8054;
import net.minecraft.class_8056;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public final class ItemVisualSettingsApplier {
	private static final String CUSTOM_PREFIX = "mannequin_visual_";

	private ItemVisualSettingsApplier() {
	}

	/**
	 * The original stack is not modified: resolveVariantStack returns a single-item copy on every
	 * path, and the later steps mutate or replace that copy.
	 */
	public static class_1799 apply(class_1799 original, ItemVisualSettings settings) {
		class_1799 stack = resolveVariantStack(original, settings);
		applyArmorTrim(stack, settings);

		// Items the catalog marks as not supporting enchantment settings keep whatever glint
		// override the copied stack already had.
		if (supportsEnchantmentSettings(stack)) {
			if (settings.enchanted()) {
				stack.method_57379(class_9334.field_49641, true);
			} else {
				stack.method_57381(class_9334.field_49641);
			}
		}

		if (stack.method_31574(class_1802.field_8102)) {
			// The helper's returned stack replaces the current one. An unparsable control falls
			// back to 0, e.g. bow_pull "abc" applies state 0.
			stack = ItemStateHelper.applyState(stack, parseInt(settings.control("bow_pull", "0"), 0));
		}
		if (stack.method_31574(class_1802.field_8399)) {
			stack = ItemStateHelper.applyState(stack, parseInt(settings.control("crossbow_state", "0"), 0));
		}
		if (stack.method_31574(class_1802.field_8833)) {
			ItemStateHelper.applyElytraSpread(stack, parseFloat(settings.control("elytra_spread", "0"), 0.0F));
			// The cape flag is written to custom data under the prefixed key, so the prefix loop
			// in ItemVisualSettings.fromStack reads it back as a control.
			putCustomString(stack, ItemVisualSettings.ELYTRA_USE_CAPE_TEXTURE, settings.control(ItemVisualSettings.ELYTRA_USE_CAPE_TEXTURE, "false"));
		}
		// Any item whose registry path ends in _harness gets the goggle position state.
		if (class_7923.field_41178.method_10221(stack.method_7909()).method_12832().endsWith("_harness")) {
			stack = ItemStateHelper.applyState(stack, parseInt(settings.control("goggle_position", "0"), 0));
		}

		return stack;
	}

	private static class_1799 resolveVariantStack(class_1799 original, ItemVisualSettings settings) {
		Optional<ItemVisualCatalog.VisualItemFamily> family = ItemVisualCatalog.familyForStack(original);
		if (family.isEmpty()) {
			return original.method_46651(1);
		}

		String familyKey = family.get().familyId().method_12832();
		// The catalog prefix is stripped so that copper families are recognised by a key starting
		// with copper/.
		if (familyKey.startsWith("visual_item/")) {
			familyKey = familyKey.substring("visual_item/".length());
		}
		if (familyKey.startsWith("copper/")) {
			// Missing oxidation or waxed entries default to what the original item's path implies,
			// so a snapshot without copper axes keeps the original copper state.
			String oxidation = settings.variants().getOrDefault(
				"oxidation",
				ItemVisualCatalog.copperOxidationId(class_7923.field_41178.method_10221(original.method_7909()).method_12832())
			);
			boolean waxed = Boolean.parseBoolean(settings.variants().getOrDefault(
				"waxed",
				ItemVisualCatalog.copperWaxedId(class_7923.field_41178.method_10221(original.method_7909()).method_12832())
			));
			Optional<class_1799> copperVariant = ItemVisualCatalog.resolveCopperVariant(familyKey, oxidation, waxed);
			// When no copper variant matches, control falls through to the generic axis matching
			// below.
			if (copperVariant.isPresent()) {
				return copperVariant.get().method_46651(1);
			}
		}

		class_1799 selected = original.method_46651(1);

		// Each axis whose selected id matches an option replaces the chosen stack, so when several
		// axes match, the last one in the family's order wins. An axis with no match keeps the
		// previous choice.
		for (ItemVisualCatalog.VariantAxis axis : family.get().variantAxes()) {
			String selectedId = settings.variants().get(axis.id());
			for (ItemVisualCatalog.VariantOption option : axis.options()) {
				if (option.id().equals(selectedId)) {
					selected = option.stack().method_46651(1);
					break;
				}
			}
		}
		return selected;
	}

	private static void applyArmorTrim(class_1799 stack, ItemVisualSettings settings) {
		if (!ItemVisualCatalog.supportsArmorTrimSettings(stack)) {
			stack.method_57381(class_9334.field_49607);
			return;
		}

		String patternId = settings.variants().getOrDefault(ItemVisualSettings.ARMOR_TRIM_PATTERN, ItemVisualSettings.NONE_OPTION);
		// A none or blank pattern removes any trim.
		if (ItemVisualSettings.NONE_OPTION.equals(patternId) || patternId.isBlank()) {
			stack.method_57381(class_9334.field_49607);
			return;
		}

		class_310 client = class_310.method_1551();
		// Without a loaded world there are no registries to search, so the copy keeps the trim it
		// inherited.
		if (client == null || client.field_1687 == null) {
			return;
		}

		class_7225.class_7874 registries = client.field_1687.method_30349();
		class_6880<class_8056> pattern = getRegistryEntry(registries, class_7924.field_42082, patternId).orElse(null);
		class_6880<class_8054> material = getTrimMaterial(registries, settings, stack).orElse(null);
		// If either entry cannot be found, the trim is removed rather than built from half a pair.
		if (pattern == null || material == null) {
			stack.method_57381(class_9334.field_49607);
			return;
		}

		stack.method_57379(class_9334.field_49607, new class_8053(material, pattern));
	}

	private static Optional<class_6880.class_6883<class_8054>> getTrimMaterial(class_7225.class_7874 registries, ItemVisualSettings settings, class_1799 stack) {
		class_8053 existing = stack.method_58694(class_9334.field_49607);
		String materialId = settings.variants().get(ItemVisualSettings.ARMOR_TRIM_MATERIAL);
		// When no material is chosen, the stack's current trim material is reused if it has a
		// registry key.
		if (materialId == null || materialId.isBlank() || ItemVisualSettings.NONE_OPTION.equals(materialId)) {
			materialId = existing == null ? "" : existing.comp_3179().method_40230().map(key -> key.method_29177().toString()).orElse("");
		}

		Optional<class_6880.class_6883<class_8054>> selected = getRegistryEntry(registries, class_7924.field_42083, materialId);
		if (selected.isPresent()) {
			return selected;
		}

		// As a last resort, the material whose description text sorts first is used; the result is
		// empty only when the registry has no entries.
		return registries.method_46762(class_7924.field_42083).method_42017()
			.sorted(Comparator.comparing(entry -> entry.comp_349().comp_1212().getString()))
			.findFirst();
	}

	private static <T> Optional<class_6880.class_6883<T>> getRegistryEntry(class_7225.class_7874 registries, class_5321<class_2378<T>> registryKey, String id) {
		// A malformed id parses to null and gives an empty result instead of an exception.
		class_2960 identifier = class_2960.method_12829(id);
		if (identifier == null) {
			return Optional.empty();
		}
		return registries.method_46762(registryKey).method_46746(class_5321.method_29179(registryKey, identifier));
	}

	public static ItemVisualSettings withVariant(ItemVisualSettings settings, String axisId, String optionId) {
		// The variant map is copied so the given settings stay unchanged; an existing axis id has
		// its option replaced.
		Map<String, String> variants = new LinkedHashMap<>(settings.variants());
		variants.put(axisId, optionId);
		return new ItemVisualSettings(settings.familyId(), settings.itemId(), variants, settings.enchanted(), settings.controls());
	}

	public static ItemVisualSettings withControl(ItemVisualSettings settings, String controlId, String value) {
		Map<String, String> controls = new LinkedHashMap<>(settings.controls());
		controls.put(controlId, value);
		return new ItemVisualSettings(settings.familyId(), settings.itemId(), settings.variants(), settings.enchanted(), controls);
	}

	public static ItemVisualSettings withEnchanted(ItemVisualSettings settings, boolean enchanted) {
		return new ItemVisualSettings(settings.familyId(), settings.itemId(), settings.variants(), enchanted, settings.controls());
	}

	private static void putCustomString(class_1799 stack, String id, String value) {
		String key = CUSTOM_PREFIX + id;
		class_2487 nbt = getOrCreateCustomData(stack);
		// Blank, "0" and "normal" count as defaults and remove the key, while "false" is still
		// stored. When the compound ends up empty, the whole custom data component is removed.
		if (value == null || value.isBlank() || value.equals("0") || value.equals("normal")) {
			nbt.method_10551(key);
		} else {
			nbt.method_10582(key, value);
		}
		if (nbt.method_33133()) {
			stack.method_57381(class_9334.field_49628);
		} else {
			stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
		}
	}

	private static boolean supportsEnchantmentSettings(class_1799 stack) {
		return ItemVisualCatalog.supportsEnchantmentSettings(stack);
	}

	private static class_2487 getOrCreateCustomData(class_1799 stack) {
		class_9279 customData = stack.method_58694(class_9334.field_49628);
		// A stack without custom data starts from a new empty compound.
		return customData == null ? new class_2487() : customData.method_57461();
	}

	/**
	 * Returns the fallback for any text Integer.parseInt rejects, e.g. "2.5" gives 0 when the
	 * fallback is 0.
	 */
	private static int parseInt(String value, int fallback) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	/**
	 * Anything Float.parseFloat accepts is returned, "NaN" included; only a NumberFormatException
	 * yields the fallback.
	 */
	private static float parseFloat(String value, float fallback) {
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}
}
