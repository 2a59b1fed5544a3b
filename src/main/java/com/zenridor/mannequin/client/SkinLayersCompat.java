/*
 * Connects mannequin and skull models to the optional skin layers mod with no compile-time
 * dependency. A single Bridge is chosen once when the class initializes: a reflective one that
 * resolves the mod's classes, methods, fields and offset constants up front, or a no-op one if any
 * of that lookup throws. Public calls forward straight to that bridge. The reflective bridge
 * builds per-skin meshes from a 64×64 image, caches them by texture and slim flag, and injects
 * them into model parts, clearing earlier injections first so a model does not keep meshes from a
 * previous skin.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.Mannequin;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_5598;
import net.minecraft.class_630;
import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class SkinLayersCompat {
	/**
	 * Resolved once at class initialization; because loadBridge catches Throwable, missing classes
	 * or members leave a NoOpBridge in place for the life of the class instead of failing class
	 * loading.
	 */
	private static final Bridge BRIDGE = loadBridge();

	private SkinLayersCompat() {
	}

	/**
	 * Replaces the meshes injected into the six player parts with ones for this skin; slim selects
	 * the narrower arm meshes and offsets, and headItem can suppress the hat layer.
	 */
	public static void applyPlayerOuterLayers(PoseableEntityModel model, @Nullable class_2960 skinTexture, boolean slim,
			@Nullable class_1799 headItem) {
		BRIDGE.apply(model, skinTexture, slim, headItem);
	}

	public static void clearPlayerOuterLayers(PoseableEntityModel model) {
		BRIDGE.clear(model);
	}

	/** True when the skin layers mod is there, so its layers go on the player model. */
	public static boolean isAvailable() {
		// loadBridge only ever returns one of the two implementations, so anything other than
		// NoOpBridge means the reflective lookup succeeded.
		return !(BRIDGE instanceof NoOpBridge);
	}

	public static void applySkullHeadLayer(class_5598 model, @Nullable class_2960 skinTexture) {
		BRIDGE.applySkull(model, skinTexture);
	}

	public static void clearSkullHeadLayer(class_5598 model) {
		BRIDGE.clearSkull(model);
	}

	/**
	 * Catching Throwable rather than only ReflectiveOperationException also covers linkage errors
	 * raised when the mod's classes exist but don't match, so the caller always gets a usable
	 * bridge.
	 */
	private static Bridge loadBridge() {
		try {
			return new ReflectiveBridge();
		} catch (Throwable throwable) {
			return new NoOpBridge(throwable);
		}
	}

	@Environment(EnvType.CLIENT)
	private interface Bridge {
		void apply(PoseableEntityModel model, @Nullable class_2960 skinTexture, boolean slim, @Nullable class_1799 headItem);

		void clear(PoseableEntityModel model);

		void applySkull(class_5598 model, @Nullable class_2960 skinTexture);

		void clearSkull(class_5598 model);
	}

	@Environment(EnvType.CLIENT)
	private static final class NoOpBridge implements Bridge {
		/**
		 * Static, so the message is logged on the first apply across all instances rather than
		 * once per instance.
		 */
		private static volatile boolean logged;

		private final Throwable failure;

		private NoOpBridge(Throwable failure) {
			this.failure = failure;
		}

		@Override
		public void apply(PoseableEntityModel model, @Nullable class_2960 skinTexture, boolean slim, @Nullable class_1799 headItem) {
			if (!logged) {
				logged = true;
				Mannequin.LOGGER.debug(
					"3D-Skin-Layers compatibility bridge unavailable; using vanilla player outer layers",
					failure
				);
			}
		}

		@Override
		public void clear(PoseableEntityModel model) {
		}

		@Override
		public void applySkull(class_5598 model, @Nullable class_2960 skinTexture) {
		}

		@Override
		public void clearSkull(class_5598 model) {
		}
	}

	@Environment(EnvType.CLIENT)
	private static final class ReflectiveBridge implements Bridge {
		// Marker for skins that could not be meshed; never stored in the cache.
		private static final MeshSet EMPTY_MESH_SET = new MeshSet(null, null, null, null, null, null);
		private final Method setInjectedMeshMethod;
		private final Class<?> skullModelAccessorClass;
		private final Method injectSkullHatMeshMethod;
		private final Method getTextureMethod;
		private final Method getMeshHelperMethod;
		private final Method create3DMeshMethod;
		private final Field configField;
		private final Field enableHatField;
		private final Field enableJacketField;
		private final Field enableLeftSleeveField;
		private final Field enableRightSleeveField;
		private final Field enableLeftPantsField;
		private final Field enableRightPantsField;
		private final Field hideHeadLayersField;
		private final Object headOffset;
		private final Object skullOffset;
		private final Object bodyOffset;
		private final Object leftArmOffset;
		private final Object leftArmSlimOffset;
		private final Object rightArmOffset;
		private final Object rightArmSlimOffset;
		private final Object leftLegOffset;
		private final Object rightLegOffset;
		/**
		 * Keyed by texture and slim flag; entries are never evicted, so each distinct skin keeps
		 * its meshes for the life of the bridge.
		 */
		private final Map<MeshCacheKey, MeshSet> meshCache = new ConcurrentHashMap<>();

		/**
		 * getMethod and getField find only public members, and get(null) reads static fields; any
		 * missing class, method or field propagates to loadBridge.
		 */
		private ReflectiveBridge() throws ReflectiveOperationException {
			Class<?> modelPartInjectorClass = Class.forName("dev.tr7zw.skinlayers.accessor.ModelPartInjector");
			Class<?> skullModelAccessorClass = Class.forName("dev.tr7zw.skinlayers.accessor.SkullModelAccessor");
			Class<?> meshClass = Class.forName("dev.tr7zw.skinlayers.api.Mesh");
			Class<?> offsetProviderClass = Class.forName("dev.tr7zw.skinlayers.api.OffsetProvider");
			Class<?> skinUtilClass = Class.forName("dev.tr7zw.skinlayers.SkinUtil");
			Class<?> skinLayersApiClass = Class.forName("dev.tr7zw.skinlayers.api.SkinLayersAPI");
			Class<?> meshHelperClass = Class.forName("dev.tr7zw.skinlayers.api.MeshHelper");
			Class<?> skullSettingsClass = Class.forName("dev.tr7zw.skinlayers.accessor.SkullSettings");
			Class<?> configClass = Class.forName("dev.tr7zw.skinlayers.versionless.config.Config");
			Class<?> modBaseClass = Class.forName("dev.tr7zw.skinlayers.versionless.ModBase");
			Class<?> skinLayersModBaseClass = Class.forName("dev.tr7zw.skinlayers.SkinLayersModBase");
			this.setInjectedMeshMethod = modelPartInjectorClass.getMethod("setInjectedMesh", meshClass, offsetProviderClass);
			this.skullModelAccessorClass = skullModelAccessorClass;
			this.injectSkullHatMeshMethod = skullModelAccessorClass.getMethod("injectHatMesh", meshClass);
			this.getTextureMethod = skinUtilClass.getMethod("getTexture", class_2960.class, skullSettingsClass);
			this.getMeshHelperMethod = skinLayersApiClass.getMethod("getMeshHelper");
			this.create3DMeshMethod = meshHelperClass.getMethod(
				"create3DMesh",
				class_1011.class,
				int.class,
				int.class,
				int.class,
				int.class,
				int.class,
				boolean.class,
				float.class
			);
			this.configField = modBaseClass.getField("config");
			this.enableHatField = configClass.getField("enableHat");
			this.enableJacketField = configClass.getField("enableJacket");
			this.enableLeftSleeveField = configClass.getField("enableLeftSleeve");
			this.enableRightSleeveField = configClass.getField("enableRightSleeve");
			this.enableLeftPantsField = configClass.getField("enableLeftPants");
			this.enableRightPantsField = configClass.getField("enableRightPants");
			this.hideHeadLayersField = skinLayersModBaseClass.getField("hideHeadLayers");
			// The offset constants are read once here and only passed on to setInjectedMesh as
			// opaque objects.
			this.headOffset = offsetProviderClass.getField("HEAD").get(null);
			this.skullOffset = offsetProviderClass.getField("SKULL").get(null);
			this.bodyOffset = offsetProviderClass.getField("BODY").get(null);
			this.leftArmOffset = offsetProviderClass.getField("LEFT_ARM").get(null);
			this.leftArmSlimOffset = offsetProviderClass.getField("LEFT_ARM_SLIM").get(null);
			this.rightArmOffset = offsetProviderClass.getField("RIGHT_ARM").get(null);
			this.rightArmSlimOffset = offsetProviderClass.getField("RIGHT_ARM_SLIM").get(null);
			this.leftLegOffset = offsetProviderClass.getField("LEFT_LEG").get(null);
			this.rightLegOffset = offsetProviderClass.getField("RIGHT_LEG").get(null);
		}

		@Override
		public void apply(PoseableEntityModel model, @Nullable class_2960 skinTexture, boolean slim,
				@Nullable class_1799 headItem) {
			// Clearing first means a null texture, missing config, unbuildable skin or disabled
			// part leaves the model with no injected mesh rather than one from an earlier call.
			clear(model);
			if (skinTexture == null) {
				return;
			}

			try {
				// The static config is read on every call, so changes to the mod's settings take
				// effect on the next apply without rebuilding meshes.
				Object config = this.configField.get(null);
				if (config == null) {
					return;
				}

				MeshSet meshes = getOrBuildMeshes(new MeshCacheKey(skinTexture, slim));
				// Identity test against the marker, which getOrBuildMeshes returns when the image
				// could not be loaded, was not 64×64, or a mesh call failed.
				if (meshes == EMPTY_MESH_SET) {
					return;
				}
				// The hat is skipped when the worn head item is in the mod's hide set; the other
				// parts depend only on their config flag.
				if (this.enableHatField.getBoolean(config) && !shouldHideHeadLayer(headItem)) {
					inject(model.field_3394, meshes.head(), this.headOffset);
				}
				if (this.enableJacketField.getBoolean(config)) {
					inject(model.field_3483, meshes.body(), this.bodyOffset);
				}
				if (this.enableLeftSleeveField.getBoolean(config)) {
					// Mesh and offset both follow slim: the cache key already picked the slim arm
					// meshes, and the slim offset is paired with them.
					inject(model.field_3484, meshes.leftArm(), slim ? this.leftArmSlimOffset : this.leftArmOffset);
				}
				if (this.enableRightSleeveField.getBoolean(config)) {
					inject(model.field_3486, meshes.rightArm(), slim ? this.rightArmSlimOffset : this.rightArmOffset);
				}
				if (this.enableLeftPantsField.getBoolean(config)) {
					inject(model.field_3482, meshes.leftLeg(), this.leftLegOffset);
				}
				if (this.enableRightPantsField.getBoolean(config)) {
					inject(model.field_3479, meshes.rightLeg(), this.rightLegOffset);
				}
			} catch (ReflectiveOperationException reflectiveOperationException) {
				// Parts injected before the failure keep their meshes until the next clear.
				Mannequin.LOGGER.debug("Failed to apply 3D-Skin-Layers mannequin compatibility", reflectiveOperationException);
			}
		}

		/**
		 * Two threads that miss together may both build, but putIfAbsent makes both return the
		 * first stored set. Failed builds are not cached, so a skin whose image is not yet
		 * available is retried on the next call.
		 */
		private MeshSet getOrBuildMeshes(MeshCacheKey key) {
			MeshSet cached = this.meshCache.get(key);
			if (cached != null) {
				return cached;
			}

			MeshSet built = buildMeshes(key);
			if (built == EMPTY_MESH_SET) {
				return EMPTY_MESH_SET;
			}
			MeshSet existing = this.meshCache.putIfAbsent(key, built);
			return existing != null ? existing : built;
		}

		@Override
		public void clear(PoseableEntityModel model) {
			try {
				inject(model.field_3394, null, null);
				inject(model.field_3483, null, null);
				inject(model.field_3484, null, null);
				inject(model.field_3486, null, null);
				inject(model.field_3482, null, null);
				inject(model.field_3479, null, null);
			} catch (ReflectiveOperationException reflectiveOperationException) {
				Mannequin.LOGGER.debug("Failed to clear 3D-Skin-Layers mannequin compatibility state", reflectiveOperationException);
			}
		}

		@Override
		public void applySkull(class_5598 model, @Nullable class_2960 skinTexture) {
			clearSkull(model);
			if (model == null || skinTexture == null) {
				return;
			}

			try {
				Object config = this.configField.get(null);
				// Only the head mesh is used for skulls, so only the hat flag gates this path.
				if (config == null || !this.enableHatField.getBoolean(config)) {
					return;
				}

				// Always the non-slim key: buildMeshes makes the head mesh the same either way, so
				// a skull shares cached meshes with a wide-armed player of the same skin.
				MeshSet meshes = getOrBuildMeshes(new MeshCacheKey(skinTexture, false));
				if (meshes == EMPTY_MESH_SET) {
					return;
				}
				// Models implementing the mod's skull accessor take the mesh directly; others get
				// it injected into every part under their head part, using the skull offset.
				if (this.skullModelAccessorClass.isInstance(model)) {
					this.injectSkullHatMeshMethod.invoke(model, meshes.head());
					return;
				}

				for (class_630 part : getSkullLayerParts(model)) {
					inject(part, meshes.head(), this.skullOffset);
				}
			} catch (ReflectiveOperationException reflectiveOperationException) {
				Mannequin.LOGGER.debug("Failed to apply 3D-Skin-Layers skull compatibility", reflectiveOperationException);
			}
		}

		@Override
		public void clearSkull(class_5598 model) {
			if (model == null) {
				return;
			}

			try {
				if (this.skullModelAccessorClass.isInstance(model)) {
					// Wrapping null in an array passes it as one argument; a bare null would be
					// read as an empty argument array and invoke would throw
					// IllegalArgumentException for the count mismatch.
					this.injectSkullHatMeshMethod.invoke(model, new Object[]{null});
					return;
				}

				for (class_630 part : getSkullLayerParts(model)) {
					inject(part, null, null);
				}
			} catch (ReflectiveOperationException reflectiveOperationException) {
				Mannequin.LOGGER.debug("Failed to clear 3D-Skin-Layers skull compatibility state", reflectiveOperationException);
			}
		}

		private boolean shouldHideHeadLayer(@Nullable class_1799 headItem) throws ReflectiveOperationException {
			// A null headItem, or one for which method_7960 returns true, never hides the hat.
			if (headItem == null || headItem.method_7960()) {
				return false;
			}

			Object hiddenItems = this.hideHeadLayersField.get(null);
			// A field value that is not a Collection hides nothing; membership is tested with
			// method_7909 of the item.
			return hiddenItems instanceof Collection<?> collection && collection.contains(headItem.method_7909());
		}

		/**
		 * Returns every part method_32088 yields for the "head" child except head itself; any
		 * exception, such as no "head" child, yields an empty list so applying or clearing does
		 * nothing.
		 */
		private static Collection<class_630> getSkullLayerParts(class_5598 model) {
			try {
				class_630 head = model.method_63512().method_32086("head");
				return head.method_32088()
					.stream()
					.filter(part -> part != head)
					.toList();
			} catch (Exception ignored) {
				return List.of();
			}
		}

		/**
		 * Null mesh and offset clear whatever the mod had injected into the part.
		 */
		private void inject(class_630 part, @Nullable Object mesh, @Nullable Object offsetProvider)
				throws ReflectiveOperationException {
			this.setInjectedMeshMethod.invoke(part, mesh, offsetProvider);
		}

		private MeshSet buildMeshes(MeshCacheKey key) {
			LoadedSkinImage loadedImage = null;
			try {
				loadedImage = loadSkinImage(key.skinTexture());
				class_1011 image = loadedImage.image();
				// Only 64×64 images are meshed; any other size, or no image, returns the uncached
				// marker.
				if (image == null || image.method_4307() != 64 || image.method_4323() != 64) {
					return EMPTY_MESH_SET;
				}

				Object meshHelper = this.getMeshHelperMethod.invoke(null);
				// The numeric arguments go to create3DMesh unchanged; each arm's slim and wide
				// calls differ only in the first argument, 3 versus 4.
				Object head = this.create3DMeshMethod.invoke(meshHelper, image, 8, 8, 8, 32, 0, false, 0.6f);
				Object body = this.create3DMeshMethod.invoke(meshHelper, image, 8, 12, 4, 16, 32, true, 0.0f);
				Object leftArm = key.slim()
					? this.create3DMeshMethod.invoke(meshHelper, image, 3, 12, 4, 48, 48, true, -2.0f)
					: this.create3DMeshMethod.invoke(meshHelper, image, 4, 12, 4, 48, 48, true, -2.0f);
				Object rightArm = key.slim()
					? this.create3DMeshMethod.invoke(meshHelper, image, 3, 12, 4, 40, 32, true, -2.0f)
					: this.create3DMeshMethod.invoke(meshHelper, image, 4, 12, 4, 40, 32, true, -2.0f);
				Object leftLeg = this.create3DMeshMethod.invoke(meshHelper, image, 4, 12, 4, 0, 48, true, 0.0f);
				Object rightLeg = this.create3DMeshMethod.invoke(meshHelper, image, 4, 12, 4, 0, 32, true, 0.0f);

				return new MeshSet(head, body, leftArm, rightArm, leftLeg, rightLeg);
			} catch (ReflectiveOperationException reflectiveOperationException) {
				Mannequin.LOGGER.debug("Failed to build 3D-Skin-Layers meshes for mannequin skin {}", key.skinTexture(), reflectiveOperationException);
				return EMPTY_MESH_SET;
			} finally {
				// Runs on every exit path, but LoadedSkinImage.close releases only images this
				// method read itself.
				if (loadedImage != null) {
					loadedImage.close();
				}
			}
		}

		/**
		 * Tries three sources in order: the mod's own texture lookup, the client texture manager's
		 * image, then decoding the raw resource; only the last creates an image that must be
		 * closed.
		 */
		private LoadedSkinImage loadSkinImage(class_2960 skinTexture) throws ReflectiveOperationException {
			class_1011 skinLayersImage = (class_1011) this.getTextureMethod.invoke(null, skinTexture, null);
			if (skinLayersImage != null) {
				return LoadedSkinImage.borrowed(skinLayersImage);
			}

			class_310 client = class_310.method_1551();
			if (client == null) {
				return LoadedSkinImage.borrowed(null);
			}

			class_1044 texture = client.method_1531().method_4619(skinTexture);
			if (texture instanceof class_1043 nativeTexture && nativeTexture.method_4525() != null) {
				return LoadedSkinImage.borrowed(nativeTexture.method_4525());
			}

			Optional<class_3298> resource = client.method_1478().method_14486(skinTexture);
			if (resource.isPresent()) {
				try (InputStream inputStream = resource.get().method_14482()) {
					// The only newly created image, so it is marked owned and buildMeshes closes
					// it after meshing.
					return LoadedSkinImage.owned(class_1011.method_4309(inputStream));
				} catch (Exception exception) {
					// Read failures are only logged and fall through to an empty result, which
					// buildMeshes treats like any other missing image.
					Mannequin.LOGGER.debug("Failed to read skin resource {} for 3D-Skin-Layers fallback", skinTexture, exception);
				}
			}

			return LoadedSkinImage.borrowed(null);
		}
	}

	@Environment(EnvType.CLIENT)
	private record MeshCacheKey(class_2960 skinTexture, boolean slim) {
	}

	@Environment(EnvType.CLIENT)
	private record MeshSet(@Nullable Object head, @Nullable Object body, @Nullable Object leftArm,
			@Nullable Object rightArm, @Nullable Object leftLeg, @Nullable Object rightLeg) {
	}

	@Environment(EnvType.CLIENT)
	private record LoadedSkinImage(@Nullable class_1011 image, boolean closeWhenDone) implements AutoCloseable {
		private static LoadedSkinImage borrowed(@Nullable class_1011 image) {
			return new LoadedSkinImage(image, false);
		}

		private static LoadedSkinImage owned(@Nullable class_1011 image) {
			return new LoadedSkinImage(image, true);
		}

		@Override
		public void close() {
			if (this.closeWhenDone && this.image != null) {
				this.image.close();
			}
		}
	}
}
