/*
 * Decides which equipment slots a poseable mannequin shows in the editor and which stacks each
 * slot accepts. It also builds the choice lists that the pickers display. Validity and visibility
 * both start with model-type gates, then switch per slot to armor support from NpcModelSupport,
 * equippable-component matching, or rig hand parts. Choice lists come from fixed entries plus a
 * scan of class_7923.field_41178, collapsed to one entry per visual family. A second tier of
 * pickers turns a chosen stack into trim pattern or trim material variants, using a registry
 * lookup the caller supplies.
 */
package com.zenridor.mannequin.client.ui;

import com.zenridor.mannequin.client.NpcModelSupport;
import com.zenridor.mannequin.client.rig.PoseRig;
import com.zenridor.mannequin.client.rig.PoseRigs;
import com.zenridor.mannequin.client.ui.item.ItemVisualCatalog;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;
import com.zenridor.mannequin.entity.SpecialMobEquipmentHelper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10192;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1769;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8053;
import net.minecraft.class_8054;
import net.minecraft.class_8055;
import net.minecraft.class_8056;
import net.minecraft.class_9334;

/**
 * Maps mannequin models to equipment editor slots and builds quick pick lists.
 */
@Environment(EnvType.CLIENT)
public final class EquipmentSelectionHelper {
	/**
	 * Material given to every pattern variant in the pattern picker, resolved through the caller's
	 * wrapperLookup each time the picker is built.
	 */
	private static final class_5321<class_8054> PICKER_TRIM_MATERIAL = class_8055.field_42013;

	/**
	 * Fixed editor order of slots; getVisibleSlots and clearUnsupportedEquipment walk only this
	 * list, so a slot left out is neither shown nor cleared.
	 */
	public static final List<class_1304> SLOT_ORDER = List.of(
		class_1304.field_6169,
		class_1304.field_6174,
		class_1304.field_6172,
		class_1304.field_6166,
		class_1304.field_48824,
		class_1304.field_55946,
		class_1304.field_6173,
		class_1304.field_6171
	);

	private EquipmentSelectionHelper() {
	}

	/**
	 * Keeps SLOT_ORDER's order; a null poseable yields an empty list because isSlotVisible rejects
	 * it.
	 */
	public static List<class_1304> getVisibleSlots(PoseableEntity poseable, PoseRig rig) {
		List<class_1304> slots = new ArrayList<>();
		for (class_1304 slot : SLOT_ORDER) {
			if (isSlotVisible(poseable, rig, slot)) {
				slots.add(slot);
			}
		}
		return slots;
	}

	/**
	 * The gates run in order: null, villager-resolved models, item display (Main Hand only), block
	 * display and particle emitter (nothing); only then does the per-slot switch decide.
	 */
	public static boolean isSlotVisible(PoseableEntity poseable, PoseRig rig, class_1304 slot) {
		if (poseable == null) {
			return false;
		}

		if (blocksAllEquipment(poseable)) {
			return false;
		}

		if (poseable.getNpcModelType() == NpcModelType.ITEM_DISPLAY.id()) {
			return slot == class_1304.field_6173;
		}

		if (poseable.getNpcModelType() == NpcModelType.BLOCK_DISPLAY.id()) {
			return false;
		}

		if (poseable.getNpcModelType() == NpcModelType.PARTICLE_EMITTER.id()) {
			return false;
		}

		return switch (slot) {
			case field_6169, field_6172, field_6166 -> NpcModelSupport.supportsArmorSlot(poseable.getNpcModelType(), slot);
			// The slot labeled Chest shows only when collectSlotChoices finds something: dye items
			// for collar models, the two pack-chest items, or matching equippable items.
			case field_6174 -> !collectSlotChoices(poseable, slot).isEmpty();
			// Body and Saddle show only if at least one registry item passes matchesEquippableSlot
			// for that slot.
			case field_48824 -> hasEquippableChoice(poseable, class_1304.field_48824);
			case field_55946 -> hasEquippableChoice(poseable, class_1304.field_55946);
			case field_6173 -> supportsHeldItemSlot(poseable, rig, slot);
			case field_6171 -> supportsHeldItemSlot(poseable, rig, slot);
			default -> false;
		};
	}

	/**
	 * Starts with a None entry holding class_1799.field_8037. collectSlotChoices returns nothing
	 * for Saddle, Main Hand and Off Hand, so those slots get only None here.
	 */
	public static List<EquipmentChoice> getPickerChoices(PoseableEntity poseable, class_1304 slot) {
		List<EquipmentChoice> choices = new ArrayList<>();
		choices.add(new EquipmentChoice(class_1799.field_8037, "None"));
		choices.addAll(collectSlotChoices(poseable, slot));
		return choices;
	}

	/**
	 * Clear is always first, even when poseable or slot is null. Held Item comes next and carries
	 * useMainHandForStack, so its own stack is only field_8037.
	 */
	public static List<EquipmentChoice> getSearchablePickerChoices(PoseableEntity poseable, PoseRig rig, class_1304 slot) {
		List<EquipmentChoice> choices = new ArrayList<>();
		choices.add(new EquipmentChoice(class_1799.field_8037, class_1799.field_8037, "Clear", "Remove Equipped Item", true, false));
		if (poseable == null || slot == null) {
			return choices;
		}

		choices.add(createHeldItemChoice());
		choices.addAll(collectSlotChoices(poseable, slot));
		// These three slots get nothing from collectSlotChoices, so the registry is scanned with
		// isStackValidForSlot. For the two hand slots that check ignores the stack, so either
		// every item passes or none does.
		if (slot == class_1304.field_55946 || slot == class_1304.field_6173 || slot == class_1304.field_6171) {
			Map<class_2960, EquipmentChoice> groupedChoices = new LinkedHashMap<>();
			for (class_1792 item : class_7923.field_41178) {
				class_1799 stack = new class_1799(item);
				if (stack.method_7960() || !isStackValidForSlot(poseable, rig, slot, stack)) {
					continue;
				}

				addVisualChoice(groupedChoices, stack);
			}

			choices.addAll(groupedChoices.values());
		}
		return choices;
	}

	/**
	 * Chest is labeled Collar for dye-collar models; any slot outside the eight listed falls back
	 * to slot.method_5923().
	 */
	public static String getSlotLabel(PoseableEntity poseable, class_1304 slot) {
		return switch (slot) {
			case field_6169 -> "Head";
			case field_6174 -> poseable != null && supportsDyeCollar(poseable) ? "Collar" : "Chest";
			case field_48824 -> "Body";
			case field_55946 -> "Saddle";
			case field_6172 -> "Legs";
			case field_6166 -> "Feet";
			case field_6173 -> "Main Hand";
			case field_6171 -> "Off Hand";
			default -> slot.method_5923();
		};
	}

	/**
	 * Holds only field_8037 with useMainHandForStack set and allowMoreOptions cleared, so the
	 * stack itself comes from the main hand.
	 */
	public static EquipmentChoice createCustomArmorChoice() {
		return new EquipmentChoice(class_1799.field_8037, class_1799.field_8037, "Custom", "Uses the matching armor item in your main hand", false, true);
	}

	public static EquipmentChoice createHeldItemChoice() {
		return new EquipmentChoice(class_1799.field_8037, class_1799.field_8037, "Held Item", "Use the Currently Held Item", false, true);
	}

	/**
	 * True only for Head, Chest, Legs and Feet, and only when the model supports that armor slot.
	 */
	public static boolean supportsCustomArmorChoice(PoseableEntity poseable, class_1304 slot) {
		return poseable != null
			&& (slot == class_1304.field_6169 || slot == class_1304.field_6174 || slot == class_1304.field_6172 || slot == class_1304.field_6166)
			&& NpcModelSupport.supportsArmorSlot(poseable.getNpcModelType(), slot);
	}

	/**
	 * The stack must also be non-empty and pass matchesEquippableSlot for the same slot.
	 */
	public static boolean isEligibleCustomArmorStack(PoseableEntity poseable, class_1304 slot, class_1799 stack) {
		return supportsCustomArmorChoice(poseable, slot) && stack != null && !stack.method_7960() && matchesEquippableSlot(poseable, stack, slot);
	}

	/**
	 * Opens for stacks that can take a trim pattern or that already carry a field_49607 component.
	 */
	public static boolean canOpenMoreOptionsPicker(class_1799 baseStack) {
		return canOpenTrimPicker(baseStack) || canOpenTrimMaterialPicker(baseStack);
	}

	public static boolean isHarnessMoreOptionsPicker(class_1799 baseStack) {
		return isHarnessBasePickerChoice(baseStack);
	}

	public static boolean isTrimBasePicker(class_1799 baseStack) {
		return canOpenTrimPicker(baseStack);
	}

	public static boolean isTrimMaterialPicker(class_1799 baseStack) {
		return canOpenTrimMaterialPicker(baseStack);
	}

	/**
	 * A stack that already has field_49607 gets the material picker; otherwise the pattern picker,
	 * which returns an empty list if canOpenTrimPicker fails.
	 */
	public static List<EquipmentChoice> getMoreOptionsPickerChoices(class_7225.class_7874 wrapperLookup, class_1799 baseStack) {
		if (canOpenTrimMaterialPicker(baseStack)) {
			return getTrimMaterialPickerChoices(wrapperLookup, baseStack);
		}

		return getTrimPatternPickerChoices(wrapperLookup, baseStack);
	}

	/**
	 * A stack qualifies only if it is non-empty, has no field_49607 component yet and is not
	 * class_1802.field_8833. Its field_54196 component must have a slot of type field_6178 and a
	 * present comp_3176. Its registry id must also be in the "minecraft" namespace.
	 */
	private static boolean canOpenTrimPicker(class_1799 baseStack) {
		if (baseStack == null || baseStack.method_7960()) {
			return false;
		}

		if (baseStack.method_58694(class_9334.field_49607) != null) {
			return false;
		}

		if (baseStack.method_31574(class_1802.field_8833)) {
			return false;
		}

		class_10192 equippable = baseStack.method_58694(class_9334.field_54196);
		class_2960 itemId = class_7923.field_41178.method_10221(baseStack.method_7909());
		return equippable != null
			&& equippable.comp_3174().method_5925() == class_1304.class_1305.field_6178
			&& equippable.comp_3176().isPresent()
			&& "minecraft".equals(itemId.method_12836());
	}

	private static boolean canOpenTrimMaterialPicker(class_1799 baseStack) {
		return baseStack != null
			&& !baseStack.method_7960()
			&& baseStack.method_58694(class_9334.field_49607) != null;
	}

	/**
	 * Gives a Default entry built from cleanBase, then one entry per registered pattern. Each
	 * pattern entry pairs that pattern with PICKER_TRIM_MATERIAL. Those entries set
	 * allowMoreOptions, and their stacks now carry field_49607, so choosing one leads into the
	 * material picker.
	 */
	private static List<EquipmentChoice> getTrimPatternPickerChoices(class_7225.class_7874 wrapperLookup, class_1799 baseStack) {
		List<EquipmentChoice> choices = new ArrayList<>();
		if (wrapperLookup == null || !canOpenTrimPicker(baseStack)) {
			return choices;
		}

		class_1799 cleanBase = baseStack.method_46651(1);
		cleanBase.method_57381(class_9334.field_49607);
		choices.add(new EquipmentChoice(cleanBase, cleanBase, "Default", null, false, false));

		class_6880<class_8054> material = wrapperLookup.method_46762(class_7924.field_42083).method_46747(PICKER_TRIM_MATERIAL);
		for (class_6880<class_8056> pattern : wrapperLookup.method_46762(class_7924.field_42082).method_42017().toList()) {
			// Each variant starts from its own method_7972 copy so that setting field_49607 does
			// not touch cleanBase or the other entries.
			class_1799 trimmed = cleanBase.method_7972();
			trimmed.method_57379(class_9334.field_49607, new class_8053(material, pattern));
			String label = pattern.comp_349().comp_1215().getString();
			choices.add(new EquipmentChoice(trimmed, getTrimTemplatePreviewStack(pattern), label, "Choose trim material", true, false));
		}

		return choices;
	}

	/**
	 * Keeps the pattern of the existing trim (comp_3180) and builds one entry per registered
	 * material. allowMoreOptions is false, so the chain ends here.
	 */
	private static List<EquipmentChoice> getTrimMaterialPickerChoices(class_7225.class_7874 wrapperLookup, class_1799 baseStack) {
		List<EquipmentChoice> choices = new ArrayList<>();
		class_8053 baseTrim = baseStack == null ? null : baseStack.method_58694(class_9334.field_49607);
		if (wrapperLookup == null || baseTrim == null) {
			return choices;
		}

		class_1799 cleanBase = baseStack.method_46651(1);
		cleanBase.method_57381(class_9334.field_49607);
		for (class_6880<class_8054> material : wrapperLookup.method_46762(class_7924.field_42083).method_42017().toList()) {
			class_1799 trimmed = cleanBase.method_7972();
			trimmed.method_57379(class_9334.field_49607, new class_8053(material, baseTrim.comp_3180()));
			choices.add(new EquipmentChoice(trimmed, getTrimMaterialPreviewStack(wrapperLookup, material), material.comp_349().comp_1212().getString(), null, false, false));
		}

		return choices;
	}

	/**
	 * Builds one entry per ItemStateHelper state, each applied to a fresh copy of baseStack; the
	 * same stack serves as the preview.
	 */
	private static List<EquipmentChoice> getHarnessPickerChoices(class_1799 baseStack) {
		List<EquipmentChoice> choices = new ArrayList<>();
		if (!isHarnessBasePickerChoice(baseStack)) {
			return choices;
		}

		for (ItemStateHelper.ItemState state : ItemStateHelper.getStates(baseStack)) {
			class_1799 stateStack = ItemStateHelper.applyState(baseStack.method_7972(), state.id());
			choices.add(new EquipmentChoice(stateStack, stateStack, state.name(), null, false, false));
		}

		return choices;
	}

	private static boolean isHarnessBasePickerChoice(class_1799 baseStack) {
		return SpecialMobEquipmentHelper.isHarnessItem(baseStack);
	}

	/**
	 * Turns the pattern key path into an item path; for example "abc" becomes
	 * "abc_armor_trim_smithing_template". A pattern without a key, or a lookup that returns
	 * class_1802.field_8162, yields field_8037.
	 */
	private static class_1799 getTrimTemplatePreviewStack(class_6880<class_8056> pattern) {
		String itemPath = pattern.method_40230()
			.map(key -> key.method_29177().method_12832() + "_armor_trim_smithing_template")
			.orElse("");
		if (!itemPath.isBlank()) {
			class_1792 item = class_7923.field_41178.method_63535(class_2960.method_60656(itemPath));
			if (item != class_1802.field_8162) {
				return new class_1799(item);
			}
		}

		return class_1799.field_8037;
	}

	/**
	 * Scans the whole registry and returns the first item whose class_8055.method_48440 result
	 * equals the material, or field_8037 if none matches.
	 */
	private static class_1799 getTrimMaterialPreviewStack(class_7225.class_7874 wrapperLookup, class_6880<class_8054> material) {
		for (class_1792 item : class_7923.field_41178) {
			class_1799 stack = new class_1799(item);
			if (class_8055.method_48440(wrapperLookup, stack).filter(material::equals).isPresent()) {
				return stack;
			}
		}

		return class_1799.field_8037;
	}

	public static boolean canToggleSaddle(PoseableEntity poseable) {
		return hasEquippableChoice(poseable, class_1304.field_55946);
	}

	/**
	 * The poseable must be non-null, since method_6118 is called on it directly. Only non-empty
	 * stacks that fail isStackValidForSlot are replaced with field_8037. The returned set lists
	 * those slots and is empty when nothing changed.
	 */
	public static EnumSet<class_1304> clearUnsupportedEquipment(PoseableEntity poseable, PoseRig rig) {
		EnumSet<class_1304> changed = EnumSet.noneOf(class_1304.class);
		for (class_1304 slot : SLOT_ORDER) {
			class_1799 stack = poseable.method_6118(slot);
			if (stack.method_7960() || isStackValidForSlot(poseable, rig, slot, stack)) {
				continue;
			}

			poseable.method_5673(slot, class_1799.field_8037);
			changed.add(slot);
		}

		return changed;
	}

	public static boolean isStackValidForSlot(PoseableEntity poseable, PoseRig rig, class_1304 slot, class_1799 stack) {
		// Null poseable, null stack and empty stack all count as valid, so clearing never touches
		// empty slots.
		if (poseable == null || stack == null || stack.method_7960()) {
			return true;
		}

		if (poseable.getNpcModelType() == NpcModelType.ITEM_DISPLAY.id()) {
			return slot == class_1304.field_6173;
		}

		if (blocksAllEquipment(poseable)) {
			return false;
		}

		if (poseable.getNpcModelType() == NpcModelType.BLOCK_DISPLAY.id()) {
			return false;
		}

		if (poseable.getNpcModelType() == NpcModelType.PARTICLE_EMITTER.id()) {
			return false;
		}

		return switch (slot) {
			// Snow golems take only the two listed items on the head; other models need armor
			// support plus an equippable match.
			case field_6169 -> isSnowGolem(poseable)
				? stack.method_31574(class_1802.field_17519) || stack.method_31574(class_1802.field_8693)
				: NpcModelSupport.supportsArmorSlot(poseable.getNpcModelType(), class_1304.field_6169)
					&& matchesEquippableSlot(poseable, stack, class_1304.field_6169);
			// Precedence runs dye collar (any class_1769 item), then pack chest (the two
			// isPackChestItem items), then ordinary armor matching.
			case field_6174 -> supportsDyeCollar(poseable) ? stack.method_7909() instanceof class_1769
				: supportsPackChest(poseable) ? isPackChestItem(stack)
				: NpcModelSupport.supportsArmorSlot(poseable.getNpcModelType(), class_1304.field_6174)
					&& matchesEquippableSlot(poseable, stack, class_1304.field_6174);
			case field_6172, field_6166 -> NpcModelSupport.supportsArmorSlot(poseable.getNpcModelType(), slot)
				&& matchesEquippableSlot(poseable, stack, slot);
			case field_48824 -> matchesEquippableSlot(poseable, stack, class_1304.field_48824);
			case field_55946 -> matchesEquippableSlot(poseable, stack, class_1304.field_55946);
			// The hand slots ignore the stack and depend only on whether the model and rig can
			// hold an item there.
			case field_6173 -> supportsHeldItemSlot(poseable, rig, slot);
			case field_6171 -> supportsHeldItemSlot(poseable, rig, slot);
			default -> false;
		};
	}

	/**
	 * Special cases return early in order: collar dyes, pack chests, snow golem head, then the
	 * three slots filled elsewhere. After that come an empty Body slot and unsupported armor
	 * slots. Only then are registry items grouped by visual family.
	 */
	private static List<EquipmentChoice> collectSlotChoices(PoseableEntity poseable, class_1304 slot) {
		List<EquipmentChoice> choices = new ArrayList<>();
		if (poseable == null) {
			return choices;
		}

		if (slot == class_1304.field_6174 && supportsDyeCollar(poseable)) {
			for (class_1792 item : class_7923.field_41178) {
				if (item instanceof class_1769 dyeItem) {
					choices.add(createCollarChoice(dyeItem));
				}
			}

			return choices;
		}

		if (slot == class_1304.field_6174 && supportsPackChest(poseable)) {
			choices.add(new EquipmentChoice(new class_1799(class_1802.field_8106), new class_1799(class_1802.field_8106).method_7964().getString()));
			choices.add(new EquipmentChoice(new class_1799(class_1802.field_8247), new class_1799(class_1802.field_8247).method_7964().getString()));
			return choices;
		}

		if (slot == class_1304.field_6169 && isSnowGolem(poseable)) {
			choices.add(new EquipmentChoice(new class_1799(class_1802.field_17519), new class_1799(class_1802.field_17519).method_7964().getString()));
			choices.add(new EquipmentChoice(new class_1799(class_1802.field_8693), new class_1799(class_1802.field_8693).method_7964().getString()));
			return choices;
		}

		if (slot == class_1304.field_55946 || slot == class_1304.field_6173 || slot == class_1304.field_6171) {
			return choices;
		}

		if (slot == class_1304.field_48824 && !hasEquippableChoice(poseable, class_1304.field_48824)) {
			return choices;
		}

		if ((slot == class_1304.field_6169
			|| slot == class_1304.field_6174
			|| slot == class_1304.field_6172
			|| slot == class_1304.field_6166)
			&& !NpcModelSupport.supportsArmorSlot(poseable.getNpcModelType(), slot)) {
			return choices;
		}

		Map<class_2960, EquipmentChoice> groupedChoices = new LinkedHashMap<>();
		for (class_1792 item : class_7923.field_41178) {
			class_1799 stack = new class_1799(item);
			if (stack.method_7960() || !matchesEquippableSlot(poseable, stack, slot)) {
				continue;
			}

			addVisualChoice(groupedChoices, stack);
		}
		choices.addAll(groupedChoices.values());
		return choices;
	}

	/**
	 * Appends exactly one ItemVisualCatalog choice per call, with no family grouping.
	 */
	private static void addChoiceVariants(List<EquipmentChoice> choices, class_1799 baseStack) {
		choices.add(ItemVisualCatalog.createChoice(baseStack));
	}

	/**
	 * The key is the visual family id when the stack has one, otherwise its registry id.
	 * putIfAbsent keeps the first stack seen, and LinkedHashMap keeps registry order, so one entry
	 * per family appears in first-seen order.
	 */
	private static void addVisualChoice(Map<class_2960, EquipmentChoice> choices, class_1799 stack) {
		ItemVisualCatalog.VisualItemFamily family = ItemVisualCatalog.familyForStack(stack).orElse(null);
		class_2960 key = family == null ? class_7923.field_41178.method_10221(stack.method_7909()) : family.familyId();
		choices.putIfAbsent(key, ItemVisualCatalog.createChoice(stack));
	}

	/**
	 * Produces labels like "Name - state" only when stateLabel is non-blank; the boolean parameter
	 * is not read.
	 */
	private static void addChoice(List<EquipmentChoice> choices, class_1799 stack, String stateLabel, boolean ignored) {
		StringBuilder displayName = new StringBuilder(stack.method_7964().getString());
		if (stateLabel != null && !stateLabel.isBlank()) {
			displayName.append(" - ").append(stateLabel);
		}

		choices.add(new EquipmentChoice(stack, displayName.toString()));
	}

	/**
	 * Callers pass a non-null poseable, because the armor branch and the fallback dereference it.
	 * The field_54196 component's slot must equal the requested slot exactly. An empty comp_3177
	 * accepts any entity; otherwise the mapped entity type must pass method_64015.
	 */
	private static boolean matchesEquippableSlot(PoseableEntity poseable, class_1799 stack, class_1304 slot) {
		if (blocksAllEquipment(poseable)) {
			return false;
		}

		if (slot == class_1304.field_6169
			|| slot == class_1304.field_6174
			|| slot == class_1304.field_6172
			|| slot == class_1304.field_6166) {
			if (!NpcModelSupport.supportsArmorSlot(poseable.getNpcModelType(), slot)) {
				return false;
			}
		}

		class_10192 equippable = stack.method_58694(class_9334.field_54196);
		if (equippable == null || equippable.comp_3174() != slot) {
			return false;
		}

		if (equippable.comp_3177().isEmpty()) {
			return true;
		}

		class_1299<?> entityType = getEquipmentEntityType(poseable);
		if (entityType != null && equippable.method_64015(entityType)) {
			return true;
		}

		// Fallback: the requested slot is of type field_6178 and the model supports that armor
		// slot, so the stack is accepted even when the entity check fails.
		return slot.method_5925() == class_1304.class_1305.field_6178
			&& equippable.comp_3174().method_5925() == class_1304.class_1305.field_6178
			&& NpcModelSupport.supportsArmorSlot(poseable.getNpcModelType(), slot);
	}

	/**
	 * Stops at the first match, but a slot with no match scans the whole registry, and
	 * isSlotVisible calls this for Body and Saddle.
	 */
	private static boolean hasEquippableChoice(PoseableEntity poseable, class_1304 slot) {
		if (poseable == null || slot == null) {
			return false;
		}

		for (class_1792 item : class_7923.field_41178) {
			class_1799 stack = new class_1799(item);
			if (!stack.method_7960() && matchesEquippableSlot(poseable, stack, slot)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Any model that resolves to VILLAGER is treated as taking no equipment at all.
	 */
	private static boolean blocksAllEquipment(PoseableEntity poseable) {
		return poseable != null && NpcModelSupport.resolveModelType(poseable.getNpcModelType()) == NpcModelType.VILLAGER.id();
	}

	/**
	 * Off Hand is always allowed when the mapped entity type is class_1299.field_6131, and Main
	 * Hand when the model resolves to VEX. Other cases need the hand part both available on the
	 * poseable and present in the rig.
	 */
	private static boolean supportsHeldItemSlot(PoseableEntity poseable, PoseRig rig, class_1304 slot) {
		if (slot == class_1304.field_6171 && getEquipmentEntityType(poseable) == class_1299.field_6131) {
			return true;
		}

		int resolvedModelType = poseable == null ? -1 : NpcModelSupport.resolveModelType(poseable.getNpcModelType());
		if (resolvedModelType == NpcModelType.VEX.id() && slot == class_1304.field_6173) {
			return true;
		}

		String partId = slot == class_1304.field_6171 ? "left_hand_item" : "right_hand_item";
		return PoseRigs.isPartAvailable(poseable, partId) && supportsItemPart(rig, partId);
	}

	private static class_1299<?> getEquipmentEntityType(PoseableEntity poseable) {
		if (poseable == null) {
			return null;
		}

		return NpcModelSupport.getEntityType(poseable.getNpcModelType(), poseable.getNpcVariant());
	}

	/**
	 * The index must be in range and map back to the same id, so a rig without the part returns
	 * false; a null rig or blank id also fails.
	 */
	private static boolean supportsItemPart(PoseRig rig, String partId) {
		if (rig == null || partId == null || partId.isBlank()) {
			return false;
		}

		int partIndex = rig.getPartIndexById(partId);
		return partIndex >= 0 && partIndex < rig.getPartCount() && partId.equals(rig.getPartId(partIndex));
	}

	private static boolean isWolf(PoseableEntity poseable) {
		return NpcModelSupport.resolveModelType(poseable.getNpcModelType()) == NpcModelType.WOLF.id();
	}

	private static boolean supportsDyeCollar(PoseableEntity poseable) {
		return poseable != null && NpcModelSupport.supportsDyeCollar(poseable.getNpcModelType());
	}

	private static boolean isSnowGolem(PoseableEntity poseable) {
		return NpcModelSupport.resolveModelType(poseable.getNpcModelType()) == NpcModelType.SNOW_GOLEM.id();
	}

	private static boolean supportsPackChest(PoseableEntity poseable) {
		return NpcModelSupport.supportsPackChest(poseable.getNpcModelType());
	}

	private static boolean isPackChestItem(class_1799 stack) {
		return stack.method_31574(class_1802.field_8106) || stack.method_31574(class_1802.field_8247);
	}

	private static EquipmentChoice createCollarChoice(class_1769 dyeItem) {
		class_1799 stack = new class_1799(dyeItem);
		return new EquipmentChoice(stack, getCollarChoiceLabel(dyeItem));
	}

	/**
	 * Strips a trailing "_dye", splits on underscores, skips empty segments and capitalizes each
	 * word. For example "light_blue_dye" becomes "Light Blue Collar".
	 */
	private static String getCollarChoiceLabel(class_1769 dyeItem) {
		StringBuilder label = new StringBuilder();
		String colorPath = class_7923.field_41178.method_10221(dyeItem).method_12832();
		if (colorPath.endsWith("_dye")) {
			colorPath = colorPath.substring(0, colorPath.length() - 4);
		}

		String[] words = colorPath.split("_");
		for (int index = 0; index < words.length; index++) {
			String word = words[index];
			if (word.isEmpty()) {
				continue;
			}

			if (label.length() > 0) {
				label.append(' ');
			}

			label.append(Character.toUpperCase(word.charAt(0)));
			if (word.length() > 1) {
				label.append(word.substring(1));
			}
		}

		return label.append(" Collar").toString();
	}

	/**
	 * allowMoreOptions lets the picker open a follow-up options picker for the chosen stack.
	 * useMainHandForStack means the stack field is only a placeholder. The shorter constructors
	 * set allowMoreOptions true and useMainHandForStack false. The two-stack-less forms reuse
	 * stack as previewStack.
	 */
	@Environment(EnvType.CLIENT)
	public record EquipmentChoice(
		class_1799 stack,
		class_1799 previewStack,
		String label,
		String description,
		boolean allowMoreOptions,
		boolean useMainHandForStack
	) {
		public EquipmentChoice(class_1799 stack, class_1799 previewStack, String label, String description) {
			this(stack, previewStack, label, description, true, false);
		}

		public EquipmentChoice(class_1799 stack, class_1799 previewStack, String label) {
			this(stack, previewStack, label, null, true, false);
		}

		public EquipmentChoice(class_1799 stack, String label) {
			this(stack, stack, label, null, true, false);
		}

		public EquipmentChoice(class_1799 stack, String label, String description) {
			this(stack, stack, label, description, true, false);
		}
	}
}
