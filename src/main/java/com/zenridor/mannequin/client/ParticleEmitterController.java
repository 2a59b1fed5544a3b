/*
 * Drives every emitter entity on each client tick. tick scans the loaded entities and keeps each
 * PoseableEntity whose model type is the particle emitter, and tickEmitter parses that entity's
 * pipe-separated settings string through Settings.parse. A live emitter scatters count random
 * particles around a point 0.5 above the entity. A frozen one re-emits a cached set of fixed
 * offsets that FROZEN_SNAPSHOTS keeps per entity UUID. previewAtEmitter serves the settings screen
 * with small throttled bursts, and Settings parses, clamps, encodes and resolves the emitter's
 * configuration.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
public final class ParticleEmitterController {
    /**
     * Shared by live emission and previews; frozen snapshots use their own seeded Random instead.
     */
    private static final Random RANDOM = new Random();
    /**
     * Keyed by the UUID from method_5667; an entry is kept while that emitter stays frozen with
     * the same count.
     */
    private static final Map<UUID, FrozenSnapshot> FROZEN_SNAPSHOTS = new HashMap<>();

    /**
     * Throttle state for previewAtEmitter, which the screen calls every frame while a row is
     * hovered.
     */
    private static long lastPreviewMs = 0L;
    private static String lastPreviewKey = "";

    private ParticleEmitterController() {
    }

    public static void tick(class_310 client) {
        if (client == null || client.field_1687 == null) return;
        if (client.method_1493()) return;
        // Returns before the entity loop, so neither live nor frozen particles are emitted and
        // cached snapshots are left untouched.
        if (RenderExportController.shouldFreezeParticles()) return;

        for (class_1297 raw : client.field_1687.method_18112()) {
            if (!(raw instanceof PoseableEntity entity)) continue;
            if (entity.getNpcModelType() != NpcModelType.PARTICLE_EMITTER.id()) continue;
            tickEmitter(client, entity);
        }
    }

    private static void tickEmitter(class_310 client, PoseableEntity entity) {
        Settings settings = Settings.parse(entity.getParticleSettings());
        if (settings.frozen()) {
            renderFrozenSnapshot(client, entity, settings);
            return;
        }

        // Leaving frozen mode drops the cached layout, so freezing again builds a fresh one.
        FROZEN_SNAPSHOTS.remove(entity.method_5667());
        // With looping off or a count of zero, a live emitter emits nothing at all.
        if (!settings.looping() || settings.count() <= 0) return;

        class_2394 effect = settings.effect();
        for (int i = 0; i < settings.count(); i++) {
            // Offsets span plus or minus spread on each axis, for example [-0.35, 0.35) at the
            // default 0.35, while velocity is not doubled, so 0.02 gives [-0.01, 0.01).
            double ox = (RANDOM.nextDouble() - 0.5D) * settings.spread() * 2.0D;
            double oy = (RANDOM.nextDouble() - 0.5D) * settings.spread() * 2.0D;
            double oz = (RANDOM.nextDouble() - 0.5D) * settings.spread() * 2.0D;
            double vx = (RANDOM.nextDouble() - 0.5D) * settings.velocity();
            double vy = (RANDOM.nextDouble() - 0.5D) * settings.velocity();
            double vz = (RANDOM.nextDouble() - 0.5D) * settings.velocity();
            client.field_1687.method_8406(effect, entity.method_23317() + ox, entity.method_23318() + 0.5D + oy, entity.method_23321() + oz, vx, vy, vz);
        }
    }

    public static void previewAtEmitter(PoseableEntity entity, String particleId) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null || entity == null || particleId == null || particleId.isBlank()) return;

        long now = System.currentTimeMillis();
        // The wait applies only to a repeat of the same entity and particle; hovering a different
        // row emits at once.
        String key = entity.method_5845() + "|" + particleId;
        if (key.equals(lastPreviewKey) && (now - lastPreviewMs) < 300L) return;
        lastPreviewKey = key;
        lastPreviewMs = now;

        // Routes the id through parse so effect() applies its usual fallback; count 1 with zero
        // spread and velocity fills the other fields.
        Settings preview = Settings.parse(particleId + "|1|0|0|false|false");
        class_2394 effect = preview.effect();
        // Anchors 0.85 above the method_73189 position; each of the four particles is jittered by
        // up to 0.125 per axis with no velocity.
        class_243 pos = entity.method_73189().method_1031(0.0D, 0.85D, 0.0D);
        for (int i = 0; i < 4; i++) {
            client.field_1687.method_8406(effect,
                    pos.field_1352 + (RANDOM.nextDouble() - 0.5D) * 0.25D,
                    pos.field_1351 + (RANDOM.nextDouble() - 0.5D) * 0.25D,
                    pos.field_1350 + (RANDOM.nextDouble() - 0.5D) * 0.25D,
                    0.0D, 0.0D, 0.0D);
        }
    }

    private static void renderFrozenSnapshot(class_310 client, PoseableEntity entity, Settings settings) {
        // A frozen emitter with count zero clears its snapshot and draws nothing.
        if (settings.count() <= 0) {
            FROZEN_SNAPSHOTS.remove(entity.method_5667());
            return;
        }

        // The layout is rebuilt only when it is missing or the count changed, so editing spread or
        // velocity alone keeps the old layout; the seed mixes the UUID's low bits with nanoTime.
        FrozenSnapshot snapshot = FROZEN_SNAPSHOTS.compute(entity.method_5667(), (uuid, existing) -> {
            if (existing == null || existing.count() != settings.count()) {
                // The 0.01 floor keeps a slight scatter even when spread is zero.
                return FrozenSnapshot.create(settings.count(), Math.max(0.01D, settings.spread()), settings.velocity(),
                        entity.method_5667().getLeastSignificantBits() ^ System.nanoTime());
            }
            return existing;
        });

        class_2394 effect = settings.effect();
        // The same offsets are emitted every tick with zero velocity, which holds the cloud in
        // place.
        for (FrozenParticle particle : snapshot.particles()) {
            client.field_1687.method_8406(
                    effect,
                    entity.method_23317() + particle.offsetX(),
                    entity.method_23318() + 0.5D + particle.offsetY(),
                    entity.method_23321() + particle.offsetZ(),
                    0.0D, 0.0D, 0.0D
            );
        }
    }

    @Environment(EnvType.CLIENT)
    private record FrozenParticle(double offsetX, double offsetY, double offsetZ) {
    }

    @Environment(EnvType.CLIENT)
    private record FrozenSnapshot(FrozenParticle[] particles) {
        /**
         * Velocity becomes upward drift instead of motion: each particle rises by random ×
         * velocity × 3, so velocity 0.02 adds up to 0.06 height.
         */
        static FrozenSnapshot create(int count, double spread, double velocity, long seed) {
            Random random = new Random(seed);
            FrozenParticle[] particles = new FrozenParticle[count];
            for (int i = 0; i < count; i++) {
                double ox = (random.nextDouble() - 0.5D) * spread * 2.0D;
                double oy = (random.nextDouble() - 0.5D) * spread * 2.0D;
                double oz = (random.nextDouble() - 0.5D) * spread * 2.0D;
                double ageDrift = random.nextDouble() * Math.max(0.0D, velocity) * 3.0D;
                particles[i] = new FrozenParticle(ox, oy + ageDrift, oz);
            }
            return new FrozenSnapshot(particles);
        }

        int count() {
            return particles.length;
        }
    }

    @Environment(EnvType.CLIENT)
    public record Settings(String particleId, int count, double spread, double velocity, boolean looping, boolean frozen) {
        public static Settings parse(String raw) {
            // The -1 limit keeps trailing empty fields, and an empty numeric field then fails to
            // parse and takes its default.
            String[] parts = raw == null ? new String[0] : raw.split("\\|", -1);
            String particleId = parts.length > 0 && !parts[0].isBlank() ? parts[0].trim() : "minecraft:flame";
            // Values are clamped instead of rejected: count 500 becomes 128, and non-numeric text
            // such as "abc" gives the default 8.
            int count = parseInt(parts, 1, 8, 0, 128);
            double spread = parseDouble(parts, 2, 0.35D, 0.0D, 8.0D);
            double velocity = parseDouble(parts, 3, 0.02D, 0.0D, 2.0D);
            // A field that is present but not "true" reads as false, so an empty looping field
            // turns looping off, while a missing one leaves it on.
            boolean looping = parseBoolean(parts, 4, true);
            boolean frozen = parseBoolean(parts, 5, false);
            return new Settings(particleId, count, spread, velocity, looping, frozen);
        }

        public String encode() {
            return particleId + "|" + count + "|" + trim(spread) + "|" + trim(velocity) + "|" + looping + "|" + frozen;
        }

        /**
         * An id that does not parse, or a registry entry that is not a class_2394, falls back to
         * class_2398.field_11240.
         */
        public class_2394 effect() {
            class_2960 id = class_2960.method_12829(particleId);
            if (id == null) return class_2398.field_11240;
            var type = class_7923.field_41180.method_63535(id);
            if (type instanceof class_2394 effect) return effect;
            return class_2398.field_11240;
        }

        private static int parseInt(String[] parts, int index, int fallback, int min, int max) {
            try {
                return parts.length > index ? Math.max(min, Math.min(max, Integer.parseInt(parts[index].trim()))) : fallback;
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }

        private static double parseDouble(String[] parts, int index, double fallback, double min, double max) {
            try {
                return parts.length > index ? Math.max(min, Math.min(max, Double.parseDouble(parts[index].trim()))) : fallback;
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }

        private static boolean parseBoolean(String[] parts, int index, boolean fallback) {
            return parts.length > index ? Boolean.parseBoolean(parts[index].trim()) : fallback;
        }

        private static String trim(double value) {
            // Locale.ROOT keeps a dot separator; 0.35 becomes "0.350" and then "0.35", and 2.0
            // goes "2.000", "2.", then "2".
            String text = String.format(Locale.ROOT, "%.3f", value);
            while (text.contains(".") && text.endsWith("0")) text = text.substring(0, text.length() - 1);
            if (text.endsWith(".")) text = text.substring(0, text.length() - 1);
            return text;
        }
    }
}
