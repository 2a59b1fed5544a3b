/*
 * Builds a posable copy of a living entity's model from a GeneratedMobDefinition, returning null
 * at the first step that fails. The entity type is looked up by id and instantiated with
 * method_5883. Its renderer is fetched, and the first class_3879 held in a renderer field becomes
 * the source model. That model's class_630 tree is cloned, rigged by AutoRigExtractor according to
 * the definition's family, and registered with PoseRigs under modelTypeId. The rig and clone are
 * then wrapped, together with the caller's dummy root, in a PoseableMappedModel.
 */
package com.zenridor.mannequin.client.mob;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.PoseableMappedModel;
import com.zenridor.mannequin.client.rig.AutoRigExtractor;
import com.zenridor.mannequin.client.rig.PoseRig;
import com.zenridor.mannequin.client.rig.PoseRigs;
import com.zenridor.mannequin.mixin.client.ModelPartAccessor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_3730;
import net.minecraft.class_3879;
import net.minecraft.class_630;
import net.minecraft.class_7923;
import net.minecraft.class_897;
import net.minecraft.class_922;

@Environment(EnvType.CLIENT)
public final class GeneratedMobMaterialFactory {
	private GeneratedMobMaterialFactory() {
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static GeneratedMobMaterial build(
		GeneratedMobDefinition definition,
		int modelTypeId,
		class_630 dummyBipedRoot,
		class_310 client
	) {
		// Every failure in build ends in a null return rather than an exception, so callers must
		// handle null. client.field_1687 is checked here because it is passed to method_5883
		// below.
		if (definition == null || dummyBipedRoot == null || client == null || client.field_1687 == null) {
			return null;
		}

		// The lookup result is null-checked, so an unknown id ends the build without reaching
		// instantiation.
		class_1299<?> entityType = class_7923.field_41177.method_63535(definition.entityTypeId());
		if (entityType == null) {
			return null;
		}

		class_1297 rawEntity;
		try {
			// Any Throwable from creating the instance is logged at debug level only and turned
			// into a null result.
			rawEntity = entityType.method_5883(client.field_1687, class_3730.field_16462);
		} catch (Throwable throwable) {
			Mannequin.LOGGER.debug("Generated material build failed to create {}", definition.entityTypeId(), throwable);
			return null;
		}
		// Only class_1309 instances continue; a null or non-living result returns null.
		if (!(rawEntity instanceof class_1309 livingEntity)) {
			return null;
		}

		class_897<? super class_1309, ?> renderer;
		try {
			renderer = client.method_1561().method_3953(livingEntity);
		} catch (Throwable throwable) {
			Mannequin.LOGGER.debug(
				"Generated material build failed to resolve renderer for {}",
				definition.entityTypeId(),
				throwable
			);
			return null;
		}
		// Model discovery below needs a class_922, so any other renderer kind ends the build.
		if (!(renderer instanceof class_922<?, ?, ?> livingRenderer)) {
			return null;
		}

		class_3879 sourceModel = findRendererModel(livingRenderer);
		if (sourceModel == null) {
			return null;
		}

		// method_63514 runs before method_63512 is read, so the clone copies whatever field values
		// that call leaves on the source parts.
		sourceModel.method_63514();
		// Cloning gives the rig and mapped model new part objects, so posing them does not change
		// the source model's parts; cuboid entries are still shared.
		class_630 renderRoot = cloneModelPartTree(sourceModel.method_63512());
		PoseRig rig = buildRig(definition, renderRoot);
		if (rig == null) {
			return null;
		}

		// Registration happens only after buildRig succeeds, so an UNSUPPORTED family or a failed
		// extraction registers nothing for modelTypeId.
		PoseRigs.registerModelRig(modelTypeId, rig);
		PoseableMappedModel mappedModel = new PoseableMappedModel(dummyBipedRoot, renderRoot, rig);
		return new GeneratedMobMaterial(modelTypeId, rig, mappedModel);
	}

	/**
	 * PLAYER_LIKE and HUMANOID share the humanoid extractor; UNSUPPORTED yields null, which build
	 * treats as failure.
	 */
	private static PoseRig buildRig(GeneratedMobDefinition definition, class_630 renderRoot) {
		return switch (definition.family()) {
			case PLAYER_LIKE, HUMANOID -> AutoRigExtractor.extractHumanoid(renderRoot);
			case GENERIC_ROOTED -> AutoRigExtractor.extractGeneric(renderRoot);
			case UNSUPPORTED -> null;
		};
	}

	/**
	 * Walks from the renderer's concrete class up through each superclass and returns the first
	 * non-null field value typed as class_3879 or a subtype. Order inside one class follows
	 * getDeclaredFields, which Java does not specify. Fields that cannot be read are skipped.
	 */
	private static class_3879 findRendererModel(class_922<?, ?, ?> renderer) {
		for (Class<?> current = renderer.getClass(); current != null; current = current.getSuperclass()) {
			for (Field field : current.getDeclaredFields()) {
				if (!class_3879.class.isAssignableFrom(field.getType())) {
					continue;
				}
				try {
					field.setAccessible(true);
					Object value = field.get(renderer);
					if (value instanceof class_3879 model) {
						return model;
					}
				} catch (Throwable ignored) {
				}
			}
		}
		return null;
	}

	/**
	 * Recursively copies the tree depth-first, keeping child order in a LinkedHashMap and dropping
	 * entries with a null key or value. Each clone gets a new cuboid list and copies seven fields
	 * from its source.
	 */
	private static class_630 cloneModelPartTree(class_630 source) {
		if (source == null) {
			return null;
		}
		Map<String, class_630> sourceChildren = getChildrenMap(source);
		LinkedHashMap<String, class_630> clonedChildren = new LinkedHashMap<>();
		if (sourceChildren != null) {
			for (Map.Entry<String, class_630> entry : sourceChildren.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					clonedChildren.put(entry.getKey(), cloneModelPartTree(entry.getValue()));
				}
			}
		}

		class_630 cloned = new class_630(new ArrayList<>(getOwnCuboids(source)), clonedChildren);
		cloned.field_3657 = source.field_3657;
		cloned.field_3656 = source.field_3656;
		cloned.field_3655 = source.field_3655;
		cloned.field_3654 = source.field_3654;
		cloned.field_3675 = source.field_3675;
		cloned.field_3674 = source.field_3674;
		cloned.field_3665 = source.field_3665;
		return cloned;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, class_630> getChildrenMap(class_630 part) {
		try {
			return ((ModelPartAccessor) (Object) part).posely_getChildren();
		} catch (Throwable ignored) {
		}
		try {
			for (Field field : class_630.class.getDeclaredFields()) {
				if (!Map.class.isAssignableFrom(field.getType())) {
					continue;
				}
				field.setAccessible(true);
				Object raw = field.get(part);
				if (raw instanceof Map<?, ?> map) {
					if (map.isEmpty()) {
						return (Map<String, class_630>) raw;
					}
					Object firstKey = map.keySet().iterator().next();
					Object firstValue = map.values().iterator().next();
					if (firstKey instanceof String && firstValue instanceof class_630) {
						return (Map<String, class_630>) raw;
					}
				}
			}
		} catch (Throwable ignored) {
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static List<class_630.class_628> getOwnCuboids(class_630 part) {
		try {
			List<class_630.class_628> cuboids = ((ModelPartAccessor) (Object) part).posely_getCuboids();
			return cuboids != null ? cuboids : Collections.emptyList();
		} catch (Throwable ignored) {
		}
		try {
			for (Field field : class_630.class.getDeclaredFields()) {
				if (!List.class.isAssignableFrom(field.getType())) {
					continue;
				}
				field.setAccessible(true);
				Object raw = field.get(part);
				if (raw instanceof List<?> list) {
					if (!list.isEmpty() && list.get(0) instanceof class_630.class_628) {
						return (List<class_630.class_628>) list;
					}
				}
			}
		} catch (Throwable ignored) {
		}
		return Collections.emptyList();
	}
}
