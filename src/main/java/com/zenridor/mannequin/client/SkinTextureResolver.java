/*
 * Turns skin references into textures for mannequin rendering and for the UI without blocking the
 * caller. Anything not yet loaded yields WIDE_STEVE_TEXTURE while a background task fills the
 * static caches, so a later call picks up the result. Player names go through an asynchronous
 * profile lookup stored in PROFILE_CACHE, and each profile's skin data comes from a memoized
 * supplier. URL, file and data references are read and decoded on a worker, then registered
 * through class_310.method_1551().execute under the full normalized reference. onClientDisconnect
 * empties every cache.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.GameProfileRepository;
import com.mojang.authlib.ProfileLookupCallback;
import com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_12079;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7920;
import net.minecraft.class_8685;

@Environment(EnvType.CLIENT)
public final class SkinTextureResolver {
    /**
     * Fallback that the resolve methods return while a skin is missing, pending or failed.
     */
    public static final class_2960 WIDE_STEVE_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");
    /**
     * Keys are the name as the caller gave it and, once a lookup succeeds, also the profile's own
     * name. FAILED_PROFILE as a value means a request is still running or found nothing.
     */
    private static final Map<String, GameProfile> PROFILE_CACHE = new ConcurrentHashMap<>();
    /**
     * Holds one supplier per username, created on first use and reused afterwards. Any profile
     * passed on later calls for that name is ignored.
     */
    private static final Map<String, Supplier<class_8685>> PROFILE_SKIN_TEXTURE_SUPPLIERS = new ConcurrentHashMap<>();
    private static final Map<String, class_2960> CUSTOM_TEXTURE_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> CUSTOM_TEXTURE_SLIM = new ConcurrentHashMap<>();
    /**
     * Membership marks a load in progress, and Set.add returning false is what stops a second load
     * for the same key.
     */
    private static final Set<String> CUSTOM_TEXTURE_LOADING = ConcurrentHashMap.newKeySet();
    /**
     * Keys in this set are not retried until onClientDisconnect clears it.
     */
    private static final Set<String> CUSTOM_TEXTURE_FAILED = ConcurrentHashMap.newKeySet();
    private static final class_8685 DEFAULT_SKIN_TEXTURES = class_8685.method_74884(
            new class_12079.class_12080(WIDE_STEVE_TEXTURE, ""), null, null, class_7920.field_41123);
    /**
     * Always compared by identity, so a real profile named "failed" is never mistaken for this
     * marker.
     */
    private static final GameProfile FAILED_PROFILE = new GameProfile(class_156.field_25140, "failed");

    private SkinTextureResolver() {
    }

    public static void applyPlayerSkinState(
            PoseableEntityRenderState state,
            String referenceRaw,
            int skinModelOverride) {
        applyPlayerSkinState(state, referenceRaw, skinModelOverride, "");
    }

    public static void applyPlayerSkinState(
            PoseableEntityRenderState state,
            String referenceRaw,
            int skinModelOverride,
            String capeTextureOverrideRaw) {
        if (state == null) {
            return;
        }

        String reference = SkinReferenceUtil.normalize(referenceRaw);
        state.skinUsername = reference;
        state.skinModelOverride = skinModelOverride;
        state.capeTextureOverride = PoseableEntity.sanitizeCapeTextureOverride(capeTextureOverrideRaw);

        boolean playerModel = state.npcModelType == NpcModelType.PLAYER.id();

        boolean detectedSlim = false;
        class_2960 mojangCapeTexture = null;
        if (playerModel) {
            // Starting from the defaults means any branch below that finds nothing leaves the
            // state on the wide Steve skin.
            state.field_53520 = DEFAULT_SKIN_TEXTURES;

            SkinReferenceUtil.SkinType skinType = SkinReferenceUtil.getType(reference);
            // This branch only reads the caches and starts no lookup. A name gets textures here
            // only after resolveSkinTexture or getResolvedMojangCapeTexture has queued one.
            if (skinType == SkinReferenceUtil.SkinType.USER) {
                String username = SkinReferenceUtil.getValue(reference);
                if (!username.isEmpty()) {
                    GameProfile profile = PROFILE_CACHE.get(username);
                    if (profile != null && profile != FAILED_PROFILE) {
                        class_8685 textures = getCachedUsernameSkinTextures(username, profile);
                        if (textures != null) {
                            state.field_53520 = textures;
                            mojangCapeTexture = textures.comp_1627() == null ? null : textures.comp_1627().comp_3627();
                            if (textures.comp_1629() == class_7920.field_41122) {
                                detectedSlim = true;
                            }
                        }
                    }
                }
            } else {
                // The call starts or continues the asynchronous load. The slim flag stays false
                // until the worker has decoded the image and stored its result.
                resolveSkinTexture(reference);
                detectedSlim = Boolean.TRUE.equals(CUSTOM_TEXTURE_SLIM.get(reference));
            }
        }

        // An override of 1 forces the wide model and 2 forces slim. Any other value, such as 0,
        // uses what was detected.
        state.isSlim = switch (state.skinModelOverride) {
            case 1 -> false;
            case 2 -> true;
            default -> detectedSlim;
        };
        state.capeTexture = playerModel ? resolveCapeTexture(state.capeTextureOverride, mojangCapeTexture) : null;
        // The cape flag needs a player model, entity features enabled and a resolved cape.
        state.field_53532 = playerModel && state.entityFeaturesEnabled && state.capeTexture != null;
    }

    /**
     * A sanitized override of "none" hides the cape even when the profile has one. Any other
     * non-empty override is parsed as a texture id, and an empty override falls back to the given
     * Mojang cape, which may be null.
     */
    public static class_2960 resolveCapeTexture(String capeTextureOverrideRaw, class_2960 mojangCapeTexture) {
        String capeTextureOverride = PoseableEntity.sanitizeCapeTextureOverride(capeTextureOverrideRaw);
        if ("none".equals(capeTextureOverride)) {
            return null;
        }
        if (!capeTextureOverride.isEmpty()) {
            return class_2960.method_12829(capeTextureOverride);
        }
        return mojangCapeTexture;
    }

    public static class_2960 resolveSkinTextureForUi(String reference) {
        return resolveSkinTexture(reference);
    }

    /**
     * A name is ready once its profile and textures are cached, and "Steve" in any case counts as
     * ready at once. Other types are ready when CUSTOM_TEXTURE_CACHE holds the full reference, so
     * the same value under two prefixes is tracked as two entries.
     */
    public static boolean isSkinTextureResolvedForUi(String referenceRaw) {
        String reference = SkinReferenceUtil.normalize(referenceRaw);
        if (reference.isEmpty()) {
            return false;
        }

        SkinReferenceUtil.SkinType type = SkinReferenceUtil.getType(reference);
        String value = SkinReferenceUtil.getValue(reference);
        if (value.isEmpty()) return false;

        return switch (type) {
            case USER -> {
                if (value.equalsIgnoreCase("Steve")) {
                    yield true;
                }
                GameProfile profile = PROFILE_CACHE.get(value);
                if (profile == null || profile == FAILED_PROFILE) {
                    yield false;
                }
                yield getCachedUsernameSkinTextures(value, profile) != null;
            }
            case URL, FILE, DATA -> CUSTOM_TEXTURE_CACHE.containsKey(reference);
        };
    }

    public static String getResolvedUsernameForUi(String referenceRaw) {
        String reference = SkinReferenceUtil.normalize(referenceRaw);
        if (SkinReferenceUtil.getType(reference) != SkinReferenceUtil.SkinType.USER) {
            return "";
        }

        String username = SkinReferenceUtil.getValue(reference);
        if (username.isEmpty()) {
            return "";
        }

        // An exact key match comes first. The case-insensitive scan then finds entries such as
        // "Notch" when asked for "NOTCH". The scan takes the first match in map order, and if that
        // is FAILED_PROFILE the result is "".
        GameProfile profile = PROFILE_CACHE.get(username);
        if (profile == null) {
            String lookup = username.toLowerCase(Locale.ROOT);
            for (Map.Entry<String, GameProfile> entry : PROFILE_CACHE.entrySet()) {
                if (entry.getKey() != null && entry.getKey().toLowerCase(Locale.ROOT).equals(lookup)) {
                    profile = entry.getValue();
                    break;
                }
            }
        }
        if (profile == null || profile == FAILED_PROFILE) {
            return "";
        }
        if (profile.name() == null || profile.name().isBlank()) {
            return "";
        }
        return profile.name();
    }

    public static boolean hasResolvedMojangCape(PoseableEntity entity) {
        return getResolvedMojangCapeTexture(entity) != null;
    }

    public static boolean hasVisibleCape(PoseableEntity entity) {
        if (entity == null || entity.getNpcModelType() != NpcModelType.PLAYER.id() || !entity.hasNpcEntityFeatures()) {
            return false;
        }

        // Mirrors the cape rule in applyPlayerSkinState but works from the entity's own fields.
        return resolveCapeTexture(entity.getCapeTextureOverride(), getResolvedMojangCapeTexture(entity)) != null;
    }

    public static class_2960 getResolvedMojangCapeTexture(PoseableEntity entity) {
        if (entity == null || entity.getNpcModelType() != NpcModelType.PLAYER.id()) {
            return null;
        }

        String reference = SkinReferenceUtil.normalize(entity.getSkinUsername());
        if (SkinReferenceUtil.getType(reference) != SkinReferenceUtil.SkinType.USER) {
            return null;
        }

        String username = SkinReferenceUtil.getValue(reference);
        if (username.isEmpty()) {
            return null;
        }

        GameProfile profile = PROFILE_CACHE.get(username);
        if (profile == null || profile == FAILED_PROFILE) {
            // A missing profile queues a lookup here. Because the placeholder is stored at once,
            // later calls skip the request and return null until the lookup succeeds.
            resolveUsernameTexture(username);
            return null;
        }

        class_8685 textures = getCachedUsernameSkinTextures(username, profile);
        return textures == null || textures.comp_1627() == null ? null : textures.comp_1627().comp_3627();
    }

    /**
     * Clearing the failed set and the FAILED_PROFILE placeholders lets every reference be tried
     * again in the next session.
     */
    public static void onClientDisconnect() {
        PROFILE_CACHE.clear();
        PROFILE_SKIN_TEXTURE_SUPPLIERS.clear();
        CUSTOM_TEXTURE_CACHE.clear();
        CUSTOM_TEXTURE_LOADING.clear();
        CUSTOM_TEXTURE_SLIM.clear();
        CUSTOM_TEXTURE_FAILED.clear();
    }

    /**
     * An empty reference or value gives the fallback. The stream lambdas only run on the worker,
     * so DATA base64 errors and missing files surface there as load failures.
     */
    public static class_2960 resolveSkinTexture(String referenceRaw) {
        String reference = SkinReferenceUtil.normalize(referenceRaw);
        if (reference.isEmpty()) {
            return WIDE_STEVE_TEXTURE;
        }

        SkinReferenceUtil.SkinType type = SkinReferenceUtil.getType(reference);
        String value = SkinReferenceUtil.getValue(reference);
        if (value.isEmpty()) return WIDE_STEVE_TEXTURE;

        return switch (type) {
            case USER -> resolveUsernameTexture(value);
            case URL -> resolveCustomTexture(reference, () -> new URL(value).openStream());
            case FILE -> resolveCustomTexture(reference, () -> Files.newInputStream(Path.of(value)));
            case DATA -> resolveCustomTexture(reference,
                    () -> new ByteArrayInputStream(Base64.getDecoder().decode(value)));
        };
    }

    /**
     * computeIfAbsent stores the supplier from method_73544 once per name, and get() may still
     * return null, which callers check.
     */
    private static class_8685 getCachedUsernameSkinTextures(String username, GameProfile profile) {
        Supplier<class_8685> supplier = PROFILE_SKIN_TEXTURE_SUPPLIERS.computeIfAbsent(
                username,
                ignored -> class_310.method_1551().method_1582().method_73544(profile, false));
        return supplier.get();
    }

    private static class_2960 resolveUsernameTexture(String username) {
        if (username.equalsIgnoreCase("Steve")) {
            return WIDE_STEVE_TEXTURE;
        }

        // containsKey separates a name that was never requested from one that is pending or
        // failed. Both of those give the fallback without a new request.
        if (PROFILE_CACHE.containsKey(username)) {
            GameProfile profile = PROFILE_CACHE.get(username);
            if (profile != null && profile != FAILED_PROFILE) {
                class_8685 textures = getCachedUsernameSkinTextures(username, profile);
                if (textures != null) {
                    return textures.comp_1626().comp_3627();
                }
            }
            return WIDE_STEVE_TEXTURE;
        }

        // Placeholder entry prevents repeated lookups while the async request runs.
        PROFILE_CACHE.put(username, FAILED_PROFILE);

        // The lookup runs in two steps: findProfilesByNames maps the name to a UUID, then
        // fetchProfile(uuid, false) loads the full profile. The profile is stored under the
        // requested name and under its own name.
        CompletableFuture.runAsync(() -> {
            try {
                YggdrasilAuthenticationService authService = new YggdrasilAuthenticationService(Proxy.NO_PROXY);
                GameProfileRepository repo = authService.createProfileRepository();
                repo.findProfilesByNames(new String[]{username}, new ProfileLookupCallback() {
                    @Override
                    public void onProfileLookupSucceeded(String name, UUID uuid) {
                        try {
                            GameProfile loadedProfile = class_310.method_1551().method_73361().comp_837()
                                    .fetchProfile(uuid, false).profile();
                            PROFILE_CACHE.put(username, loadedProfile);
                            if (loadedProfile.name() != null && !loadedProfile.name().isBlank()) {
                                PROFILE_CACHE.put(loadedProfile.name(), loadedProfile);
                            }
                        } catch (Exception exception) {
                            Mannequin.LOGGER.warn("Failed to cache game profile", exception);
                        }
                    }

                    // Leaving this empty keeps the FAILED_PROFILE placeholder, so an unknown name
                    // is not requested again until disconnect.
                    @Override
                    public void onProfileLookupFailed(String username, Exception exception) {
                    }
                });
            } catch (Exception exception) {
                Mannequin.LOGGER.warn("Failed to look up game profile", exception);
            }
        }, class_156.method_18349());

        // The first request always returns the fallback, and the cached profile is picked up on a
        // later call.
        return WIDE_STEVE_TEXTURE;
    }

    private static class_2960 resolveCustomTexture(String cacheKey, InputSupplier source) {
        class_2960 cached = CUSTOM_TEXTURE_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        // The cache check comes first so finished keys return fast. Because add is atomic, only
        // one of several concurrent callers starts a load.
        if (CUSTOM_TEXTURE_FAILED.contains(cacheKey) || !CUSTOM_TEXTURE_LOADING.add(cacheKey)) {
            return WIDE_STEVE_TEXTURE;
        }

        try {
            CompletableFuture.runAsync(() -> {
                class_1011 image = null;
                try (InputStream in = source.open()) {
                    image = class_1011.method_4309(in);
                    if (image == null) {
                        throw new IllegalStateException("Failed to decode image");
                    }
                    // The slim check runs on the worker before the image leaves this thread.
                    CUSTOM_TEXTURE_SLIM.put(cacheKey, isLikelySlimSkin(image));
                    final class_1011 finalImage = image;

                    class_310.method_1551().execute(() -> {
                        try {
                            // The id comes from the key's hash in hex, unsigned for negatives, so
                            // a hash of -1 gives "dynamic/skin_ffffffff".
                            String dynamicName = "dynamic/skin_" + Integer.toHexString(cacheKey.hashCode());
                            class_2960 id = class_2960.method_60655("mannequin", dynamicName);
                            class_310.method_1551().method_1531().method_4616(
                                    id,
                                    new class_1043(() -> dynamicName, finalImage));
                            CUSTOM_TEXTURE_CACHE.put(cacheKey, id);
                        } catch (Exception e) {
                            finalImage.close();
                            CUSTOM_TEXTURE_FAILED.add(cacheKey);
                        } finally {
                            // The loading mark is cleared only after registration succeeds or
                            // fails, leaving no window for a duplicate load.
                            CUSTOM_TEXTURE_LOADING.remove(cacheKey);
                        }
                    });
                    // Ownership passed to the render-thread task.
                    image = null;
                } catch (Exception e) {
                    // A read or decode error marks the key failed. The image is closed here only
                    // if decoding succeeded and a later step threw before the handoff.
                    CUSTOM_TEXTURE_FAILED.add(cacheKey);
                    CUSTOM_TEXTURE_LOADING.remove(cacheKey);
                    if (image != null) {
                        image.close();
                    }
                }
            }, class_156.method_18349());
        } catch (Exception e) {
            // Reached if the task cannot be submitted. The key is marked failed so it is not
            // retried on every frame.
            CUSTOM_TEXTURE_LOADING.remove(cacheKey);
            CUSTOM_TEXTURE_FAILED.add(cacheKey);
        }

        return WIDE_STEVE_TEXTURE;
    }

    /**
     * Images under 64 in either dimension count as wide. Otherwise the 24 pixels at x 54 to 55 and
     * y 20 to 31 are checked, and any pixel whose alpha byte (argb >>> 24) is zero marks the skin
     * slim.
     */
    private static boolean isLikelySlimSkin(class_1011 image) {
        if (image == null) {
            return false;
        }
        int width = image.method_4307();
        int height = image.method_4323();
        if (width < 64 || height < 64) {
            return false;
        }

        for (int y = 20; y <= 31; ++y) {
            for (int x = 54; x <= 55; ++x) {
                int argb = image.method_61940(x, y);
                int alpha = (argb >>> 24) & 0xFF;
                if (alpha == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Lets the stream sources throw checked exceptions, which the worker's catch turns into a
     * failed load.
     */
    @Environment(EnvType.CLIENT)
    private interface InputSupplier {
        InputStream open() throws Exception;
    }
}
