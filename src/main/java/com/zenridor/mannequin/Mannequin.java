/*
 * Registers the poseable NPC entity type, its spawn egg and every network payload, then applies
 * client edit requests to PoseableEntity instances on the server and adds /mannequin commands for
 * creating, deleting and locking them in bulk. Each edit receiver hands its work to
 * context.server().execute. It then checks permission, looks the target up by int entity id,
 * limits distance, takes a short per-entity edit lock, honours the NPC lock and validates values
 * before calling setters. Static maps keyed by player UUID or entity id hold edit locks, duplicate
 * cooldowns and per-player undo and redo stacks. Duplicates and bulk deletes push lifecycle
 * actions, and the undo and redo receivers later replay them through EntityDataSnapshot.
 */
package com.zenridor.mannequin;

import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.NpcPropertyTransitions;
import com.zenridor.mannequin.entity.PoseableEntity;
import com.zenridor.mannequin.entity.SpecialMobEquipmentHelper;
import com.zenridor.mannequin.network.CustomModelSyncServer;
import com.zenridor.mannequin.network.packet.BlockStatePayload;
import com.zenridor.mannequin.network.packet.BulkAbsoluteRootTransformPayload;
import com.zenridor.mannequin.network.packet.BulkAbsoluteRootTransformResultPayload;
import com.zenridor.mannequin.network.packet.BulkDeletePayload;
import com.zenridor.mannequin.network.packet.BulkDuplicatePayload;
import com.zenridor.mannequin.network.packet.BulkDuplicateResultPayload;
import com.zenridor.mannequin.network.packet.BulkMovePayload;
import com.zenridor.mannequin.network.packet.BulkNpcPropertyPayload;
import com.zenridor.mannequin.network.packet.BulkPosePayload;
import com.zenridor.mannequin.network.packet.BulkRotatePayload;
import com.zenridor.mannequin.network.packet.BulkTranslationPayload;
import com.zenridor.mannequin.network.packet.CapePayload;
import com.zenridor.mannequin.network.packet.CustomModelDeletePayload;
import com.zenridor.mannequin.network.packet.CustomModelRequestPayload;
import com.zenridor.mannequin.network.packet.CustomModelSyncChunkPayload;
import com.zenridor.mannequin.network.packet.CustomModelUploadChunkPayload;
import com.zenridor.mannequin.network.packet.DeleteEntityPayload;
import com.zenridor.mannequin.network.packet.DuplicateEntityPayload;
import com.zenridor.mannequin.network.packet.EquipmentPayload;
import com.zenridor.mannequin.network.packet.FacingPayload;
import com.zenridor.mannequin.network.packet.HidePartsPayload;
import com.zenridor.mannequin.network.packet.ModTogglePayload;
import com.zenridor.mannequin.network.packet.NpcLabelPayload;
import com.zenridor.mannequin.network.packet.NpcListRequestPayload;
import com.zenridor.mannequin.network.packet.NpcListResponsePayload;
import com.zenridor.mannequin.network.packet.NpcPropertyPayload;
import com.zenridor.mannequin.network.packet.ParticleSettingsPayload;
import com.zenridor.mannequin.network.packet.PosePayload;
import com.zenridor.mannequin.network.packet.RedoLifecyclePayload;
import com.zenridor.mannequin.network.packet.SkinPayload;
import com.zenridor.mannequin.network.packet.TranslationPayload;
import com.zenridor.mannequin.network.packet.UndoLifecyclePayload;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.class_12099;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1311;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1826;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_5321;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The entity type, the egg item and every map below are static fields, so one set of edit locks,
 * cooldowns and lifecycle histories is shared by all players on the server.
 */
public class Mannequin implements ModInitializer {
    public static final String MOD_ID = "mannequin";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Upper bound for the count argument of create and create circle. The automatic grid in
     * createMannequins turns 16384 into exactly 128 by 128, the same size the grid command allows
     * through its own width and depth limits.
     */
    private static final int MAX_CREATE_COMMAND_COUNT = 16_384;
    /**
     * Limit of 64.0 * 64.0 = 4096 used by the bulk pose, translation, move, rotate and absolute
     * transform paths. The single-entity receivers compare the same method_5858 value against
     * 256.0 instead, and the label receiver against 64.0 * 64.0.
     */
    private static final double BULK_EDIT_MAX_DISTANCE_SQUARED = 64.0 * 64.0;
    /**
     * Minimum gap between two single duplicate requests from one player. Example: a request
     * accepted at 1000 ms makes one at 1300 ms fail (300 < 500), while one at 1500 ms passes.
     */
    private static final long DUPLICATE_COOLDOWN_MS = 500L;
    /**
     * Last accepted duplicate time per player UUID. Entries are written on every accepted request
     * and are never removed, so the map keeps one entry per player who ever duplicated.
     */
    private static final Map<java.util.UUID, Long> DUPLICATE_COOLDOWNS = new java.util.HashMap<>();
    /**
     * How long an edit lock holds after its last refresh. Each successful acquireEditLock call,
     * including one by the current holder, moves expiry to now + 1200 ms.
     */
    private static final long EDIT_LOCK_TIMEOUT_MS = 1_200L;
    /**
     * Edit lock per entity, keyed by the int from method_5628. Entries are only ever overwritten,
     * never removed, so an expired entry stays in place until the next caller replaces it.
     */
    private static final Map<Integer, EditLock> ENTITY_EDIT_LOCKS = new java.util.HashMap<>();

    // ── Lifecycle undo/redo ──────────────────────────────────────────────────
    private static final int LIFECYCLE_HISTORY_LIMIT = 20;
    /**
     * Undo history per player UUID. The head of each deque is the newest action, because push adds
     * at the front and trimming removes from the back.
     */
    private static final Map<java.util.UUID, java.util.ArrayDeque<LifecycleAction>> LIFECYCLE_UNDO = new java.util.HashMap<>();
    /**
     * Redo history per player UUID. Only undoLifecycle fills it, and pushLifecycleUndo empties it
     * whenever a fresh user action is recorded.
     */
    private static final Map<java.util.UUID, java.util.ArrayDeque<LifecycleAction>> LIFECYCLE_REDO = new java.util.HashMap<>();

    /**
     * Creates an empty deque on first use, so callers never receive null. The map gains one entry
     * for each player who ever touches the history.
     */
    private static java.util.ArrayDeque<LifecycleAction> getLifecycleUndo(java.util.UUID playerId) {
        return LIFECYCLE_UNDO.computeIfAbsent(playerId, k -> new java.util.ArrayDeque<>());
    }
    /**
     * Same lazy creation as getLifecycleUndo, for the redo side.
     */
    private static java.util.ArrayDeque<LifecycleAction> getLifecycleRedo(java.util.UUID playerId) {
        return LIFECYCLE_REDO.computeIfAbsent(playerId, k -> new java.util.ArrayDeque<>());
    }

    /**
     * Records a new user action. It pushes the action on top, trims to LIFECYCLE_HISTORY_LIMIT by
     * dropping the oldest entries from the tail, and clears redo, because redo entries only fit
     * the state before this action. Example: with 20 entries stored, a 21st push makes the size 21
     * and the loop removes the single oldest.
     */
    private static void pushLifecycleUndo(java.util.UUID playerId, LifecycleAction action) {
        var stack = getLifecycleUndo(playerId);
        stack.push(action);
        while (stack.size() > LIFECYCLE_HISTORY_LIMIT) {
            stack.removeLast();
        }
        // Clearing here is what ends a redo chain. redoLifecycle pushes onto the undo deque
        // directly, so a redo does not trigger this clear.
        getLifecycleRedo(playerId).clear();
    }

    /**
     * Trims the same way as pushLifecycleUndo but leaves the undo deque alone, since it is called
     * in the middle of an undo.
     */
    private static void pushLifecycleRedo(java.util.UUID playerId, LifecycleAction action) {
        var stack = getLifecycleRedo(playerId);
        stack.push(action);
        while (stack.size() > LIFECYCLE_HISTORY_LIMIT) {
            stack.removeLast();
        }
    }

    /**
     * Pops the newest action, performs its inverse, and records that inverse on the redo deque.
     * Returns false only when the deque is empty. A popped action whose entities have all vanished
     * still returns true and pushes an inverse with an empty list.
     */
    private static boolean undoLifecycle(class_1657 player) {
        var undo = getLifecycleUndo(player.method_5667());
        if (undo.isEmpty()) return false;
        LifecycleAction action = undo.pop();
        // The world from method_73183 is cast to class_3218, the type that the UUID lookup and
        // EntityDataSnapshot.spawn take.
        class_3218 world = (class_3218) player.method_73183();
        return switch (action) {
            case LifecycleAction.Creation creation -> {
                // Undo creation = delete entities
                List<EntityDataSnapshot> saved = new ArrayList<>();
                // Creation actions store UUIDs rather than int ids. Any UUID whose entity is not
                // found, is not a PoseableEntity or fails the method_31481 test is skipped and
                // left out of the saved list.
                for (java.util.UUID uuid : creation.entityUuids()) {
                    class_1297 entity = world.method_66347(uuid);
                    if (entity instanceof PoseableEntity poseable && !poseable.method_31481()) {
                        // The capture comes before method_31472, so the snapshot holds the entity
                        // exactly as it was just before deletion.
                        saved.add(EntityDataSnapshot.capture(poseable));
                        poseable.method_31472();
                    }
                }
                // Removing these entities is reversed by spawning the saved snapshots again, so a
                // Deletion goes onto redo.
                pushLifecycleRedo(player.method_5667(), new LifecycleAction.Deletion(saved));
                yield true;
            }
            case LifecycleAction.Deletion deletion -> {
                // Undo deletion = re-spawn entities
                List<java.util.UUID> newUuids = new ArrayList<>();
                // Each snapshot spawns a brand new entity with a new UUID. Collecting those new
                // UUIDs is what lets a later redo find and delete exactly these entities. Any
                // snapshot whose spawn returns null is dropped from the action.
                for (EntityDataSnapshot snap : deletion.snapshots()) {
                    PoseableEntity created = snap.spawn(world);
                    if (created != null) {
                        newUuids.add(created.method_5667());
                    }
                }
                pushLifecycleRedo(player.method_5667(), new LifecycleAction.Creation(newUuids));
                yield true;
            }
        };
    }

    /**
     * Mirror of undoLifecycle that pops from redo and pushes the inverse straight onto the undo
     * deque. Because it skips pushLifecycleUndo, the remaining redo entries survive, and the
     * 20-entry trim is not applied on this path.
     */
    private static boolean redoLifecycle(class_1657 player) {
        var redo = getLifecycleRedo(player.method_5667());
        if (redo.isEmpty()) return false;
        LifecycleAction action = redo.pop();
        class_3218 world = (class_3218) player.method_73183();
        return switch (action) {
            // A Creation on the redo deque comes only from undoing a deletion, so redoing it
            // deletes the respawned entities again.
            case LifecycleAction.Creation creation -> {
                // Redo creation = delete entities
                List<EntityDataSnapshot> saved = new ArrayList<>();
                for (java.util.UUID uuid : creation.entityUuids()) {
                    class_1297 entity = world.method_66347(uuid);
                    if (entity instanceof PoseableEntity poseable && !poseable.method_31481()) {
                        saved.add(EntityDataSnapshot.capture(poseable));
                        poseable.method_31472();
                    }
                }
                // A later undo of this redo respawns the entities from these fresh snapshots.
                getLifecycleUndo(player.method_5667()).push(new LifecycleAction.Deletion(saved));
                yield true;
            }
            case LifecycleAction.Deletion deletion -> {
                // Redo deletion = re-spawn entities
                List<java.util.UUID> newUuids = new ArrayList<>();
                for (EntityDataSnapshot snap : deletion.snapshots()) {
                    // As in undo, each spawn makes a fresh entity, so the new UUIDs replace the
                    // ones the entities had before.
                    PoseableEntity created = snap.spawn(world);
                    if (created != null) {
                        newUuids.add(created.method_5667());
                    }
                }
                getLifecycleUndo(player.method_5667()).push(new LifecycleAction.Creation(newUuids));
                yield true;
            }
        };
    }

    /**
     * Namespaced id shared by ENTITY_KEY and, through it, by the entity type registration below.
     */
    public static final class_2960 ENTITY_ID = class_2960.method_60655(MOD_ID, "poseable_npc");
    public static final class_5321<class_1299<?>> ENTITY_KEY = class_5321.method_29179(
        class_7924.field_41266,
        ENTITY_ID
    );
    /**
     * Registered in the static initializer, so the entity type is in the registry as soon as this
     * class loads, before onInitialize runs. PoseableEntity::new is the constructor reference
     * given to the builder, and ENTITY_KEY is passed both to the registration and to the builder.
     */
    public static final class_1299<PoseableEntity> POSEABLE_ENTITY = class_2378.method_39197(
        class_7923.field_41177,
        ENTITY_KEY,
        class_1299.class_1300.method_5903(PoseableEntity::new, class_1311.field_6294)
            .method_17687(1.0f, 2.0f)
            .method_5905(ENTITY_KEY)
    );
    public static final class_2960 EGG_ID = class_2960.method_60655(MOD_ID, "poseable_npc_spawn_egg");
    public static final class_5321<class_1792> EGG_KEY = class_5321.method_29179(class_7924.field_41197, EGG_ID);
    /**
     * The egg item is built here with EGG_KEY and POSEABLE_ENTITY, but it is registered only in
     * onInitialize.
     */
    public static final class_1792 POSEABLE_SPAWN_EGG = new class_1826(
        new class_1792.class_1793()
            .method_63686(EGG_KEY)
            .method_72499(POSEABLE_ENTITY)
    );

    /**
     * Each payload codec is registered with PayloadTypeRegistry before its receiver, and S2C types
     * are registered for the results that handlers send back. Every receiver defers its body to
     * context.server().execute, so the static maps are only read or written from tasks the server
     * runs.
     */
    @Override
    public void onInitialize() {
        // Runs before any receiver below is registered, so its setup precedes the handling of any
        // custom model packet.
        CustomModelSyncServer.initialize();
        // Commands are added through the callback each time it fires with a dispatcher, rather
        // than once directly here.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> registerCommands(dispatcher));
        class_2378.method_39197(class_7923.field_41178, EGG_KEY, POSEABLE_SPAWN_EGG);
        // Supplies PoseableEntity.createPoseableAttributes as the default attributes for the
        // registered type.
        FabricDefaultAttributeRegistry.register(POSEABLE_ENTITY, PoseableEntity.createPoseableAttributes());
        // Adds the spawn egg to the item group class_7706.field_40205.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205)
            .register(content -> content.method_45421(POSEABLE_SPAWN_EGG));
        // Single pose channel edit. The checks run in this order: permission, entity lookup by int
        // id, method_5858 against 256.0, edit lock, NPC lock, then a finite value. Because the
        // edit lock comes before the NPC lock and value tests, even a request rejected by those
        // later tests refreshes the sender's hold on the entity.
        PayloadTypeRegistry.playC2S().register(PosePayload.ID, PosePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            PosePayload.ID,
            (payload, context) -> context.server().execute(() -> {
                // Permission gate shared by every edit receiver: hasPermission on method_75004()
                // with class_12099.field_63210.
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                // The id comes from the client. Anything that is not a PoseableEntity, including
                // no entity at all, fails the instanceof test and ends the task quietly.
                class_1297 target = context.player().method_51469().method_8469(payload.entityId());
                if (!(target instanceof PoseableEntity entity)) {
                    return;
                }
                // Single-entity edits use 256.0 here, a far smaller reach than the 4096 allowed to
                // bulk edits.
                if (context.player().method_5858(entity) > 256.0) return;
                if (!acquireEditLock(context.player(), entity)) return;
                if (entity.isNpcLocked()) return;
                float value = payload.value();
                if (!Float.isFinite(value)) return;
                int type = payload.typeId();
                // SCALE_TYPE_ID is tested first, so it takes effect even if its value lies outside
                // 0 to MAX_CHANNELS - 1. Any other id outside that range is ignored. Channels 0, 1
                // and 2 also bump the root transform revision, which makes an absolute root
                // transform still carrying the old revision fail.
                if (type == PosePayload.SCALE_TYPE_ID) {
                    entity.setPoseScale(value);
                } else if (type >= 0 && type < PoseableEntity.MAX_CHANNELS) {
                    entity.setPoseData(type, value);
                    if (type < 3) entity.bumpRootTransformRevision();
                }
            })
        );
        // Bulk pose edits go through applyBulkPoseUpdates with the wider 4096 distance limit. Only
        // the permission test runs in the receiver itself.
        PayloadTypeRegistry.playC2S().register(BulkPosePayload.ID, BulkPosePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            BulkPosePayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                applyBulkPoseUpdates(context.player(), context.player().method_51469(), payload.updates());
            })
        );
        // Single translation channel edit. Unlike the pose receiver there is no scale id, so any
        // type outside 0 to MAX_CHANNELS - 1 is dropped before the entity is changed.
        PayloadTypeRegistry.playC2S().register(TranslationPayload.ID, TranslationPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            TranslationPayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                class_1297 target = context.player().method_51469().method_8469(payload.entityId());
                if (!(target instanceof PoseableEntity entity)) {
                    return;
                }
                if (context.player().method_5858(entity) > 256.0) return;
                if (!acquireEditLock(context.player(), entity)) return;
                if (entity.isNpcLocked()) return;
                float value = payload.value();
                if (!Float.isFinite(value)) return;
                int type = payload.typeId();
                if (type < 0 || type >= PoseableEntity.MAX_CHANNELS) return;
                entity.setTranslationData(type, value);
                // Translation channels 0 to 2 hold the offset from the anchor that applyBulkMove
                // and applyBulkRotate also write. Changing them moves the root, so the revision is
                // bumped.
                if (type < 3) entity.bumpRootTransformRevision();
            })
        );
        PayloadTypeRegistry.playC2S().register(BulkTranslationPayload.ID, BulkTranslationPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            BulkTranslationPayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                // Per-entry checks happen inside applyBulkTranslationUpdates, so a batch is never
                // rejected as a whole here.
                applyBulkTranslationUpdates(context.player(), context.player().method_51469(), payload.updates());
            })
        );
        PayloadTypeRegistry.playC2S().register(BulkMovePayload.ID, BulkMovePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            BulkMovePayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                // The three offsets travel as separate fields and become one class_243.
                // applyBulkMove rejects the whole batch if any of them is not finite.
                applyBulkMove(context.player(), context.player().method_51469(), payload.entityIds(),
                    new class_243(payload.offsetX(), payload.offsetY(), payload.offsetZ()));
            })
        );
        PayloadTypeRegistry.playC2S().register(BulkRotatePayload.ID, BulkRotatePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            BulkRotatePayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                // The axis is an index from 0 to 2, and the angle goes to JOML, which works in
                // radians. The pivot is rebuilt from three separate fields.
                applyBulkRotate(context.player(), context.player().method_51469(),
                    payload.entityIds(), payload.axis(), payload.angle(),
                    new class_243(payload.pivotX(), payload.pivotY(), payload.pivotZ()));
            })
        );
        // The C2S request and its S2C result are registered together because
        // applyBulkAbsoluteRootTransforms answers the sender with the result payload.
        PayloadTypeRegistry.playC2S().register(BulkAbsoluteRootTransformPayload.ID, BulkAbsoluteRootTransformPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(BulkAbsoluteRootTransformResultPayload.ID, BulkAbsoluteRootTransformResultPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            BulkAbsoluteRootTransformPayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                applyBulkAbsoluteRootTransforms(context.player(), context.player().method_51469(), payload.updates());
            })
        );
        PayloadTypeRegistry.playC2S().register(NpcPropertyPayload.ID, NpcPropertyPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            NpcPropertyPayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                class_1297 target = context.player().method_51469().method_8469(payload.entityId());
                if (!(target instanceof PoseableEntity entity)) {
                    return;
                }
                if (context.player().method_5858(entity) > 256.0) return;
                if (!acquireEditLock(context.player(), entity)) return;
                // A locked NPC accepts only PROPERTY_LOCKED, so the lock can still be turned off.
                // Every property, including the lock, is then delegated to
                // NpcPropertyTransitions.apply, which the bulk handler also uses for all
                // properties except the lock.
                if (entity.isNpcLocked() && payload.propertyId() != NpcPropertyPayload.PROPERTY_LOCKED) {
                    return;
                }
                NpcPropertyTransitions.apply(entity, payload.propertyId(), payload.value());
            })
        );
        PayloadTypeRegistry.playC2S().register(BlockStatePayload.ID, BlockStatePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            BlockStatePayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                class_1297 target = context.player().method_51469().method_8469(payload.entityId());
                if (!(target instanceof PoseableEntity entity)) {
                    return;
                }
                if (context.player().method_5858(entity) > 256.0) return;
                if (!acquireEditLock(context.player(), entity)) return;
                if (entity.isNpcLocked()) return;
                // Null becomes the empty string, and surrounding whitespace is trimmed before
                // parsing.
                String blockId = payload.blockId() == null ? "" : payload.blockId().trim();
                class_2960 identifier = class_2960.method_12829(blockId);
                // Only an id that parses with method_12829 and passes
                // class_7923.field_41175.method_10250 is kept. The entity receives
                // identifier.toString(), not the raw text from the payload.
                if (identifier == null || !class_7923.field_41175.method_10250(identifier)) return;
                entity.setBlockStateId(identifier.toString());
            })
        );
        PayloadTypeRegistry.playC2S().register(ParticleSettingsPayload.ID, ParticleSettingsPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            ParticleSettingsPayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                class_1297 target = context.player().method_51469().method_8469(payload.entityId());
                if (!(target instanceof PoseableEntity entity)) {
                    return;
                }
                if (context.player().method_5858(entity) > 256.0) return;
                if (!acquireEditLock(context.player(), entity)) return;
                if (entity.isNpcLocked()) return;
                // Trimmed settings of 1 to 256 characters are stored as given. Null or blank input
                // is ignored, so it does not clear an existing value.
                String settings = payload.settings() == null ? "" : payload.settings().trim();
                if (settings.isEmpty() || settings.length() > 256) return;
                entity.setParticleSettings(settings);
            })
        );
        PayloadTypeRegistry.playC2S().register(BulkNpcPropertyPayload.ID, BulkNpcPropertyPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            BulkNpcPropertyPayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                // applyBulkNpcPropertyUpdates treats PROPERTY_LOCKED apart from the other
                // properties, so a batch can lock or unlock NPCs.
                applyBulkNpcPropertyUpdates(context.player(), context.player().method_51469(), payload.updates());
            })
        );
        PayloadTypeRegistry.playC2S().register(SkinPayload.ID, SkinPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            SkinPayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                class_1297 target = context.player().method_51469().method_8469(payload.entityId());
                if (!(target instanceof PoseableEntity entity)) {
                    return;
                }
                if (context.player().method_5858(entity) > 256.0) return;
                if (!acquireEditLock(context.player(), entity)) return;
                if (entity.isNpcLocked()) return;
                // A skin reference takes one of three forms: user: followed by a name of 1 to 16
                // characters, a url:, file: or data: reference up to the 32760 cap, or a bare
                // string of at most 16 characters. Examples: user:Alex passes, and a 20-character
                // string without a prefix is rejected.
                String skinReference = payload.username() == null ? "" : payload.username().trim();
                if (skinReference.isEmpty() || skinReference.length() > 32760) return;

                // Validate skin reference format
                if (skinReference.startsWith("user:")) {
                    // Validate username part
                    String username = skinReference.substring("user:".length()).trim();
                    // The length test uses the trimmed name after the prefix, but the entity
                    // stores the whole trimmed reference, including the user: prefix and any inner
                    // spaces.
                    if (username.isEmpty() || username.length() > 16) return;
                } else if (skinReference.startsWith("url:")
                        || skinReference.startsWith("file:")
                        || skinReference.startsWith("data:")) {
                    // custom skin reference — pass through
                } else if (skinReference.length() > 16) {
                    return; // reject unrecognized long strings
                }
                entity.setSkinUsername(skinReference);
            })
        );
        PayloadTypeRegistry.playC2S().register(CapePayload.ID, CapePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            CapePayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                class_1297 target = context.player().method_51469().method_8469(payload.entityId());
                if (!(target instanceof PoseableEntity entity)) {
                    return;
                }
                if (context.player().method_5858(entity) > 256.0) return;
                if (!acquireEditLock(context.player(), entity)) return;
                if (entity.isNpcLocked()) return;
                // The override first passes through sanitizeCapeTextureOverride. Empty and none
                // are stored as they are. Any other value must parse with method_12829, or the
                // request is dropped without changing the entity.
                String texture = PoseableEntity.sanitizeCapeTextureOverride(payload.capeTextureOverride());
                if (!texture.isEmpty() && !"none".equals(texture)) {
                    class_2960 identifier = class_2960.method_12829(texture);
                    if (identifier == null) return;
                }
                entity.setCapeTextureOverride(texture);
            })
        );
        PayloadTypeRegistry.playC2S().register(EquipmentPayload.ID, EquipmentPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            EquipmentPayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                class_1297 target = context.player().method_51469().method_8469(payload.entityId());
                if (!(target instanceof PoseableEntity entity)) {
                    return;
                }
                if (context.player().method_5858(entity) > 256.0) return;
                if (!acquireEditLock(context.player(), entity)) return;
                if (entity.isNpcLocked()) return;
                // Find the slot matching the payload's slot name
                class_1304 targetSlot = null;
                // The slot name is compared with method_5923() of each class_1304 value. An
                // unknown name leaves targetSlot null, and the request then does nothing.
                for (class_1304 slot : class_1304.values()) {
                    if (slot.method_5923().equals(payload.slotName())) {
                        targetSlot = slot;
                        break;
                    }
                }
                if (targetSlot != null) {
                    // Villager NPCs only accept clearing a slot
                    if (entity.getNpcModelType() == NpcModelType.VILLAGER.id()) {
                        if (!payload.stack().method_7960()) return;
                    }
                    // For a GHAST model with variant 1, slot class_1304.field_48824 accepts only
                    // an empty stack or an item that SpecialMobEquipmentHelper.isHarnessItem
                    // accepts.
                    if (targetSlot == class_1304.field_48824
                        && entity.getNpcModelType() == NpcModelType.GHAST.id()
                        && entity.getNpcVariant() == 1) {
                        if (!payload.stack().method_7960() && !SpecialMobEquipmentHelper.isHarnessItem(payload.stack())) return;
                    }
                    // The entity receives method_7972() of the payload stack, not the decoded
                    // stack itself.
                    entity.method_5673(targetSlot, payload.stack().method_7972());
                }
            })
        );
        PayloadTypeRegistry.playC2S().register(HidePartsPayload.ID, HidePartsPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            HidePartsPayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                class_1297 target = context.player().method_51469().method_8469(payload.entityId());
                if (!(target instanceof PoseableEntity entity)) {
                    return;
                }
                if (context.player().method_5858(entity) > 256.0) return;
                if (!acquireEditLock(context.player(), entity)) return;
                if (entity.isNpcLocked()) return;
                // The raw text is stored untrimmed. Only its length is checked, against the 512
                // cap, and its format is left to setHiddenPartsRaw.
                String raw = payload.hiddenPartIds();
                if (raw.length() > 512) return;
                entity.setHiddenPartsRaw(raw);
            })
        );
        PayloadTypeRegistry.playC2S().register(DuplicateEntityPayload.ID, DuplicateEntityPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            DuplicateEntityPayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                // The cooldown is stamped before the entity lookup, so a request that names a
                // missing or distant entity still starts the 500 ms wait.
                long now = System.currentTimeMillis();
                java.util.UUID pid = context.player().method_5667();
                Long last = DUPLICATE_COOLDOWNS.get(pid);
                // A player with no stored time has no last value and always passes the cooldown
                // test.
                if (last != null && now - last < DUPLICATE_COOLDOWN_MS) return;
                DUPLICATE_COOLDOWNS.put(pid, now);
                class_1297 target = context.player().method_51469().method_8469(payload.entityId());
                if (!(target instanceof PoseableEntity source)) {
                    return;
                }
                if (context.player().method_5858(source) > 256.0) return;
                // No edit lock or NPC lock test runs before copying, and the copy takes npcLocked
                // from the snapshot, so duplicating a locked NPC gives a locked copy.
                class_3218 world = context.player().method_51469();
                // Snapshot source and spawn a copy offset slightly in X
                EntityDataSnapshot snap = EntityDataSnapshot.capture(source);
                class_243 anchor = source.getAnchorPosition();
                // The snapshot is rebuilt field by field so that only the anchor changes: its X
                // becomes the source anchor X plus 1.5. The translation channels are copied
                // unchanged, so the copy keeps the same offset from its own anchor. Example:
                // anchor (10, 64, 10) gives the copy the anchor (11.5, 64, 10).
                double offsetX = 1.5;
                // Override anchor X with the offset position
                PoseableEntity copy = new EntityDataSnapshot(
                    snap.scale(), snap.skinUsername(), snap.capeTextureOverride(), snap.skinModelOverride(),
                    snap.npcSneaking(), snap.npcHurtOverlay(), snap.npcBreathing(), snap.npcNoShadow(), snap.npcLocked(), snap.npcNametagVisible(),
                    snap.npcLabel(), snap.npcRigType(), snap.npcModelType(), snap.npcVariant(),
                    snap.villagerProfession(), snap.villagerLevel(), snap.armMode(), snap.angered(), snap.hiddenPartsRaw(), snap.blockStateId(), snap.particleSettings(),
                    snap.poseExtra(), snap.translationExtra(),
                    snap.poseData(), snap.translationData(), snap.equipment(),
                    snap.yaw(), anchor.field_1352 + offsetX, anchor.field_1351, anchor.field_1350
                ).spawn(world);
                // Only a successful spawn is recorded, as a one-entity Creation, so undo deletes
                // the copy. Pushing also clears this player's redo history.
                if (copy != null) {
                    pushLifecycleUndo(context.player().method_5667(), new LifecycleAction.Creation(List.of(copy.method_5667())));
                }
            })
        );
        PayloadTypeRegistry.playC2S().register(DeleteEntityPayload.ID, DeleteEntityPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            DeleteEntityPayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                class_1297 target = context.player().method_51469().method_8469(payload.entityId());
                if (!(target instanceof PoseableEntity entity)) {
                    return;
                }
                if (context.player().method_5858(entity) > 256.0) return;
                if (!acquireEditLock(context.player(), entity)) return;
                if (entity.isNpcLocked()) return;
                // Deletes without capturing a snapshot or pushing a lifecycle action, so lifecycle
                // undo does not bring back an entity deleted this way.
                entity.method_31472();
            })
        );
        PayloadTypeRegistry.playC2S().register(FacingPayload.ID, FacingPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            FacingPayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                class_1297 target = context.player().method_51469().method_8469(payload.entityId());
                if (!(target instanceof PoseableEntity entity)) {
                    return;
                }
                if (context.player().method_5858(entity) > 256.0) return;
                if (!acquireEditLock(context.player(), entity)) return;
                if (entity.isNpcLocked()) return;
                float yaw = payload.bodyYaw();
                // The yaw is rejected only when it is not finite. Any finite value goes to
                // setFacingYaw as it is.
                if (!Float.isFinite(yaw)) return;
                entity.setFacingYaw(yaw);
                // The facing counts as part of the root transform, so changing it makes an
                // absolute root transform that carries the older revision fail.
                entity.bumpRootTransformRevision();
            })
        );
        // ── Custom model sync packets ───────────────────────────────────────
        PayloadTypeRegistry.playC2S().register(CustomModelUploadChunkPayload.ID, CustomModelUploadChunkPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            CustomModelUploadChunkPayload.ID,
            (payload, context) -> context.server().execute(() -> {
                // The custom model receivers skip the permission test that the edit receivers use.
                // They pass the player and the raw payload fields to CustomModelSyncServer, and
                // chunkIndex and totalChunks are not checked in this method.
                CustomModelSyncServer.handleUploadChunk(
                    context.player(),
                    payload.modelId(),
                    payload.displayName(),
                    payload.chunkIndex(),
                    payload.totalChunks(),
                    payload.chunkData()
                );
            })
        );
        PayloadTypeRegistry.playC2S().register(CustomModelRequestPayload.ID, CustomModelRequestPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            CustomModelRequestPayload.ID,
            (payload, context) -> context.server().execute(() -> {
                CustomModelSyncServer.handleModelRequest(context.player(), payload.modelId());
            })
        );
        PayloadTypeRegistry.playC2S().register(CustomModelDeletePayload.ID, CustomModelDeletePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            CustomModelDeletePayload.ID,
            (payload, context) -> context.server().execute(() -> {
                CustomModelSyncServer.handleModelDelete(context.player(), payload.modelId());
            })
        );
        // Server-to-client payloads for model chunks and deletions. CustomModelDeletePayload is
        // registered in both directions with the same id and codec.
        PayloadTypeRegistry.playS2C().register(CustomModelSyncChunkPayload.ID, CustomModelSyncChunkPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(CustomModelDeletePayload.ID, CustomModelDeletePayload.CODEC);

        // ── Bulk duplicate ─────────────────────────────────────────────────────
        PayloadTypeRegistry.playS2C().register(BulkDuplicateResultPayload.ID, BulkDuplicateResultPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(BulkDuplicatePayload.ID, BulkDuplicatePayload.CODEC);
        // Uses the same copy rule as the single duplicate for each listed id. Ids that are
        // missing, not a PoseableEntity or beyond 256.0 are skipped. No cooldown is read or
        // written, and all the copies go into one Creation, so a single undo removes them
        // together.
        ServerPlayNetworking.registerGlobalReceiver(
            BulkDuplicatePayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                List<Integer> entityIds = payload.entityIds();
                // An empty list returns before anything else, so it creates no empty lifecycle
                // entry.
                if (entityIds.isEmpty()) return;
                class_3218 world = context.player().method_51469();
                List<java.util.UUID> createdUuids = new ArrayList<>();
                List<Integer> createdIds = new ArrayList<>();
                for (int sourceId : entityIds) {
                    class_1297 target = world.method_8469(sourceId);
                    if (!(target instanceof PoseableEntity source)) continue;
                    if (context.player().method_5858(source) > 256.0) continue;
                    EntityDataSnapshot snap = EntityDataSnapshot.capture(source);
                    class_243 anchor = source.getAnchorPosition();
                    double offsetX = 1.5;
                    PoseableEntity copy = new EntityDataSnapshot(
                        snap.scale(), snap.skinUsername(), snap.capeTextureOverride(), snap.skinModelOverride(),
                        snap.npcSneaking(), snap.npcHurtOverlay(), snap.npcBreathing(), snap.npcNoShadow(), snap.npcLocked(), snap.npcNametagVisible(),
                        snap.npcLabel(), snap.npcRigType(), snap.npcModelType(), snap.npcVariant(),
                        snap.villagerProfession(), snap.villagerLevel(), snap.armMode(), snap.angered(), snap.hiddenPartsRaw(), snap.blockStateId(), snap.particleSettings(),
                        snap.poseExtra(), snap.translationExtra(),
                        snap.poseData(), snap.translationData(), snap.equipment(),
                        snap.yaw(), anchor.field_1352 + offsetX, anchor.field_1351, anchor.field_1350
                    ).spawn(world);
                    if (copy != null) {
                        createdUuids.add(copy.method_5667());
                        // Both ids are kept for each copy: the UUID for the undo history and the
                        // int id for the optional BulkDuplicateResultPayload reply.
                        createdIds.add(copy.method_5628());
                    }
                }
                if (!createdUuids.isEmpty()) {
                    pushLifecycleUndo(context.player().method_5667(), new LifecycleAction.Creation(createdUuids));
                }
                // The reply is sent only when the request asked for it and at least one copy
                // exists.
                if (payload.selectDuplicates() && !createdIds.isEmpty()) {
                    net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(
                        context.player(), new BulkDuplicateResultPayload(createdIds)
                    );
                }
            })
        );

        // ── Bulk delete ────────────────────────────────────────────────────────
        PayloadTypeRegistry.playC2S().register(BulkDeletePayload.ID, BulkDeletePayload.CODEC);
        // Skips locked NPCs without a message and captures each entity right before deleting it.
        // One Deletion action then holds everything this request removed, so a single undo
        // respawns them all.
        ServerPlayNetworking.registerGlobalReceiver(
            BulkDeletePayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                List<Integer> entityIds = payload.entityIds();
                if (entityIds.isEmpty()) return;
                class_3218 world = context.player().method_51469();
                List<EntityDataSnapshot> snapshots = new ArrayList<>();
                for (int entityId : entityIds) {
                    class_1297 target = world.method_8469(entityId);
                    if (!(target instanceof PoseableEntity entity)) continue;
                    // Each entity is tested on its own, so ids beyond 256.0 or locked NPCs are
                    // skipped without stopping the loop.
                    if (context.player().method_5858(entity) > 256.0) continue;
                    if (entity.isNpcLocked()) continue;
                    snapshots.add(EntityDataSnapshot.capture(entity));
                    entity.method_31472();
                }
                // When nothing was deleted, no action is pushed, so the redo history survives.
                if (!snapshots.isEmpty()) {
                    pushLifecycleUndo(context.player().method_5667(), new LifecycleAction.Deletion(snapshots));
                }
            })
        );

        // ── Lifecycle undo/redo ─────────────────────────────────────────────
        PayloadTypeRegistry.playC2S().register(UndoLifecyclePayload.ID, UndoLifecyclePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            UndoLifecyclePayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                // Undo and redo act only on the sender's own history. Their boolean results are
                // ignored, so an empty history does nothing and sends no reply.
                undoLifecycle(context.player());
            })
        );
        PayloadTypeRegistry.playC2S().register(RedoLifecyclePayload.ID, RedoLifecyclePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            RedoLifecyclePayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                redoLifecycle(context.player());
            })
        );

        // ── NPC label ───────────────────────────────────────────────────────────
        PayloadTypeRegistry.playC2S().register(NpcLabelPayload.ID, NpcLabelPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            NpcLabelPayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                class_1297 target = context.player().method_51469().method_8469(payload.entityId());
                if (!(target instanceof PoseableEntity entity)) {
                    return;
                }
                // Compared against 64.0 * 64.0 rather than 256.0, and no NPC lock test follows, so
                // a label can still be changed on a locked NPC.
                if (context.player().method_5858(entity) > 64.0 * 64.0) return;
                if (!acquireEditLock(context.player(), entity)) return;
                String label = payload.label();
                if (label == null) label = "";
                // A label longer than 64 characters is cut to its first 64 rather than rejected.
                if (label.length() > 64) label = label.substring(0, 64);
                entity.setNpcLabel(label);
            })
        );

        // ── NPC Report ──────────────────────────────────────────────────────────
        PayloadTypeRegistry.playC2S().register(NpcListRequestPayload.ID, NpcListRequestPayload.CODEC);
        // ModTogglePayload is sent only by the disable, enable and config commands, but it is
        // registered here along with the other S2C types.
        PayloadTypeRegistry.playS2C().register(NpcListResponsePayload.ID, NpcListResponsePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ModTogglePayload.ID, ModTogglePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
            NpcListRequestPayload.ID,
            (payload, context) -> context.server().execute(() -> {
                if (!context.player().method_75004().hasPermission(class_12099.field_63210)) return;
                class_3218 world = context.player().method_51469();
                StringBuilder sb = new StringBuilder();
                int count = 0;
                // Walks method_27909() of the sender's world and packs at most 500 NPCs, one per
                // line, as id|label|skin|modelType|rigType|x|y|z|scale|locked. Coordinates and
                // scale use two decimals, and locked is written as 1 or 0. Example line:
                // 42|Guard||0|0|10.50|64.01|-3.50|1.00|1.
                for (class_1297 e : world.method_27909()) {
                    // The count cap bounds the reply size. NPCs past the 500th are left out, with
                    // no marker in the text.
                    if (count >= 500) break;
                    if (e instanceof PoseableEntity npc && !npc.method_31481()) {
                        // Records are separated by newlines, so a separator is written before
                        // every record except the first.
                        if (count > 0) sb.append('\n');
                        class_243 pos = npc.method_73189();
                        // Label and skin pass through sanitizePacked because they are free text
                        // that could contain the | or newline separators.
                        sb.append(npc.method_5628()).append('|')
                            .append(sanitizePacked(npc.getNpcLabel())).append('|')
                            .append(sanitizePacked(npc.getSkinUsername())).append('|')
                            .append(npc.getNpcModelType()).append('|')
                            .append(npc.getNpcRigType()).append('|')
                            .append(String.format("%.2f", pos.field_1352)).append('|')
                            .append(String.format("%.2f", pos.field_1351)).append('|')
                            .append(String.format("%.2f", pos.field_1350)).append('|')
                            .append(String.format("%.2f", npc.getPoseScale())).append('|')
                            .append(npc.isNpcLocked() ? 1 : 0);
                        count++;
                    }
                }
                // Sent even when no NPC matched, in which case the text is the empty string.
                net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(
                    context.player(), new NpcListResponsePayload(sb.toString())
                );
            })
        );
    }

    /**
     * Builds the /mannequin tree with Brigadier. The create, delete and lock branches each require
     * the same permission as the network edits. The disable, enable and config branches have no
     * requires clause and send ModTogglePayload to the player from method_9207.
     */
    private static void registerCommands(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(
            class_2170.method_9247("mannequin")
                .then(
                    class_2170.method_9247("create")
                        .requires(source -> source.method_75037().hasPermission(class_12099.field_63210))
                        .executes(context -> createMannequins(context.getSource(), 1, 1.6f))
                        .then(
                            class_2170.method_9244("count", IntegerArgumentType.integer(1, MAX_CREATE_COMMAND_COUNT))
                                .executes(context -> createMannequins(
                                    context.getSource(),
                                    IntegerArgumentType.getInteger(context, "count"),
                                    1.6f
                                ))
                                .then(
                                    class_2170.method_9244("spacing", FloatArgumentType.floatArg(0.5f, 8.0f))
                                        .executes(context -> createMannequins(
                                            context.getSource(),
                                            IntegerArgumentType.getInteger(context, "count"),
                                            FloatArgumentType.getFloat(context, "spacing")
                                        ))
                                )
                        )
                        .then(
                            class_2170.method_9247("grid")
                                .then(
                                    class_2170.method_9244("width", IntegerArgumentType.integer(1, 128))
                                        .then(
                                            class_2170.method_9244("depth", IntegerArgumentType.integer(1, 128))
                                                .executes(context -> createGridFromStandingBlock(
                                                    context.getSource(),
                                                    IntegerArgumentType.getInteger(context, "width"),
                                                    IntegerArgumentType.getInteger(context, "depth"),
                                                    1.6f
                                                ))
                                                .then(
                                                    class_2170.method_9244("spacing", FloatArgumentType.floatArg(0.5f, 8.0f))
                                                        .executes(context -> createGridFromStandingBlock(
                                                            context.getSource(),
                                                            IntegerArgumentType.getInteger(context, "width"),
                                                            IntegerArgumentType.getInteger(context, "depth"),
                                                            FloatArgumentType.getFloat(context, "spacing")
                                                        ))
                                                )
                                        )
                                )
                        )
                        .then(
                            class_2170.method_9247("circle")
                                .then(
                                    class_2170.method_9244("count", IntegerArgumentType.integer(1, MAX_CREATE_COMMAND_COUNT))
                                        .then(
                                            class_2170.method_9244("radius", FloatArgumentType.floatArg(1.0f, 64.0f))
                                                .executes(context -> createCircleFromStandingBlock(
                                                    context.getSource(),
                                                    IntegerArgumentType.getInteger(context, "count"),
                                                    FloatArgumentType.getFloat(context, "radius")
                                                ))
                                        )
                                )
                        )
                )
                .then(
                    class_2170.method_9247("delete")
                        .requires(source -> source.method_75037().hasPermission(class_12099.field_63210))
                        .executes(context -> deleteNearestMannequin(context.getSource(), 8.0f))
                        .then(
                            class_2170.method_9244("radius", FloatArgumentType.floatArg(1.0f, 64.0f))
                                .executes(context -> deleteNearestMannequin(
                                    context.getSource(),
                                    FloatArgumentType.getFloat(context, "radius")
                                ))
                        )
                        .then(
                            class_2170.method_9247("all")
                                .executes(context -> deleteMannequinsInRadius(context.getSource(), 8.0f))
                                .then(
                                    class_2170.method_9244("radius", FloatArgumentType.floatArg(1.0f, 64.0f))
                                        .executes(context -> deleteMannequinsInRadius(
                                            context.getSource(),
                                            FloatArgumentType.getFloat(context, "radius")
                                        ))
                                )
                        )
                        .then(
                            class_2170.method_9247("id")
                                .then(
                                    class_2170.method_9244("entityId", IntegerArgumentType.integer())
                                        .executes(context -> deleteMannequinById(
                                            context.getSource(),
                                            IntegerArgumentType.getInteger(context, "entityId")
                                        ))
                                )
                        )
                )
                .then(
                    class_2170.method_9247("lock")
                        .requires(source -> source.method_75037().hasPermission(class_12099.field_63210))
                        .executes(context -> toggleLockNearest(context.getSource(), 8.0f))
                        .then(
                            class_2170.method_9244("radius", FloatArgumentType.floatArg(1.0f, 64.0f))
                                .executes(context -> toggleLockNearest(
                                    context.getSource(),
                                    FloatArgumentType.getFloat(context, "radius")
                                ))
                        )
                )
                .then(
                    class_2170.method_9247("disable")
                        .executes(ctx -> {
                            // Byte 1 goes with the disabled message, 0 with the enabled message,
                            // and 2 with config, which sends no feedback text.
                            net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(
                                ctx.getSource().method_9207(),
                                new ModTogglePayload((byte) 1));
                            ctx.getSource().method_9226(() -> net.minecraft.class_2561.method_43470("Mannequin: mod disabled"), false);
                            return 1;
                        })
                )
                .then(
                    class_2170.method_9247("enable")
                        .executes(ctx -> {
                            net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(
                                ctx.getSource().method_9207(),
                                new ModTogglePayload((byte) 0));
                            ctx.getSource().method_9226(() -> net.minecraft.class_2561.method_43470("Mannequin: mod enabled"), false);
                            return 1;
                        })
                )
                .then(
                    class_2170.method_9247("config")
                        .executes(ctx -> {
                            net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(
                                ctx.getSource().method_9207(),
                                new ModTogglePayload((byte) 2));
                            return 1;
                        })
                )
        );
    }

    /**
     * Turns a plain count into the smallest near-square grid: width = ceil(sqrt(count)) and depth
     * = ceil(count / width), capped at count. Example: 10 gives width 4 and depth 3, which makes
     * 12 slots, and the first 10 are filled row by row.
     */
    private static int createMannequins(class_2168 source, int count, float spacing) {
        // The command argument already limits count to 1 to 16384, so this test only matters for
        // other callers.
        if (count <= 0) {
            source.method_9213(class_2561.method_43470("Mannequin: count must be greater than zero."));
            return 0;
        }

        int width = (int) Math.ceil(Math.sqrt(count));
        int depth = (int) Math.ceil(count / (double) width);
        return createGridFromStandingBlock(source, width, depth, spacing, count);
    }

    /**
     * Full grid with the cap equal to width * depth, at most 128 * 128 = 16384 from the command
     * limits, so the product cannot overflow.
     */
    private static int createGridFromStandingBlock(class_2168 source, int width, int depth, float spacing) {
        return createGridFromStandingBlock(source, width, depth, spacing, width * depth);
    }

    /**
     * Lays positions out row by row, centred on the standing-block anchor. On each axis the offset
     * is (index - (size - 1) / 2) * spacing. Example: width 4 and spacing 1.6 give X offsets -2.4,
     * -0.8, 0.8 and 2.4. The centring uses the full width and depth, so a partial last row is not
     * centred again.
     */
    private static int createGridFromStandingBlock(class_2168 source, int width, int depth, float spacing, int maxCount) {
        int requested = width * depth;
        int targetCount = Math.min(requested, maxCount);
        // Only a direct call with a zero or negative width, depth or maxCount can reach this
        // message, since the command arguments start at 1.
        if (targetCount <= 0) {
            source.method_9213(class_2561.method_43470("Mannequin: no mannequins requested."));
            return 0;
        }

        class_243 anchor = getStandingBlockAnchor(source);
        List<class_243> spawnPositions = new ArrayList<>(targetCount);
        int index = 0;
        for (int dz = 0; dz < depth && index < targetCount; dz++) {
            // index counts every slot placed across both loops and stops both loops once
            // targetCount is reached.
            for (int dx = 0; dx < width && index < targetCount; dx++, index++) {
                double offsetX = (dx - ((width - 1) / 2.0)) * spacing;
                double offsetZ = (dz - ((depth - 1) / 2.0)) * spacing;
                spawnPositions.add(anchor.method_1031(offsetX, 0.0, offsetZ));
            }
        }

        // The success message is sent only when something was created, because spawnMannequinsAt
        // already reports a total failure.
        int created = spawnMannequinsAt(source, spawnPositions);
        if (created > 0) {
            // The block is computed again from the source for the message, which gives the same
            // block the anchor was taken from.
            class_2338 standingBlock = getStandingBlock(source);
            source.method_9226(
                () -> class_2561.method_43470(
                    "Mannequin: created " + created + " mannequin" + (created == 1 ? "" : "s")
                        + " from standing block " + standingBlock.method_10263()
                        + ", " + standingBlock.method_10264()
                        + ", " + standingBlock.method_10260() + "."
                ),
                true
            );
        }

        return created;
    }

    /**
     * Places count NPCs evenly on a circle of the given radius around the anchor, at angle 2 * pi
     * * i / count, starting on +X. Example: count 4 and radius 3 give X and Z offsets (3, 0), (0,
     * 3), (-3, 0) and (0, -3), up to floating-point error.
     */
    private static int createCircleFromStandingBlock(class_2168 source, int count, float radius) {
        if (count <= 0) {
            source.method_9213(class_2561.method_43470("Mannequin: count must be greater than zero."));
            return 0;
        }

        class_243 anchor = getStandingBlockAnchor(source);
        List<class_243> spawnPositions = new ArrayList<>(count);

        // A single NPC goes on the anchor itself. The loop would otherwise place it at (radius,
        // 0).
        if (count == 1) {
            spawnPositions.add(anchor);
        } else {
            for (int i = 0; i < count; i++) {
                double angle = (2.0 * Math.PI * i) / (double) count;
                double x = Math.cos(angle) * radius;
                double z = Math.sin(angle) * radius;
                spawnPositions.add(anchor.method_1031(x, 0.0, z));
            }
        }

        int created = spawnMannequinsAt(source, spawnPositions);
        if (created > 0) {
            class_2338 standingBlock = getStandingBlock(source);
            source.method_9226(
                () -> class_2561.method_43470(
                    "Mannequin: created " + created + " mannequin" + (created == 1 ? "" : "s")
                        + " in circle from standing block " + standingBlock.method_10263()
                        + ", " + standingBlock.method_10264()
                        + ", " + standingBlock.method_10260() + "."
                ),
                true
            );
        }

        return created;
    }

    /**
     * Spawns one NPC for each position with yaw 0, skips any that method_5883 returns as null, and
     * returns how many were added. When none were added, it sends the failure message and returns
     * 0.
     */
    private static int spawnMannequinsAt(class_2168 source, List<class_243> positions) {
        class_3218 world = source.method_9225();
        float yaw = 0.0f;
        int created = 0;

        for (class_243 spawnPos : positions) {
            PoseableEntity mannequin = POSEABLE_ENTITY.method_5883(world, class_3730.field_16462);
            if (mannequin == null) {
                continue;
            }

            // The yaw goes both to method_5808 and to setFacingYaw, the setter that the facing
            // receiver and snapshot spawns also use.
            mannequin.method_5808(spawnPos.field_1352, spawnPos.field_1351, spawnPos.field_1350, yaw, 0.0f);
            mannequin.setFacingYaw(yaw);
            // The entity is added to the world only after its position and facing are set.
            world.method_8649(mannequin);
            created++;
        }

        if (created == 0) {
            source.method_9213(class_2561.method_43470("Mannequin: failed to create mannequin(s)."));
            return 0;
        }

        return created;
    }

    /**
     * Floors each coordinate, which matters below zero: X -3.2 becomes block -4, where a plain int
     * cast would give -3. Y drops by one to the block under the source. Example: (10.7, 64.0,
     * -3.2) gives block (10, 63, -4).
     */
    private static class_2338 getStandingBlock(class_2168 source) {
        class_243 sourcePos = source.method_9222();
        return new class_2338(
            (int) Math.floor(sourcePos.field_1352),
            (int) Math.floor(sourcePos.field_1351) - 1,
            (int) Math.floor(sourcePos.field_1350)
        );
    }

    /**
     * Centres on that block in X and Z and sits 0.01 above its top face. Example: block (10, 63,
     * -4) gives (10.5, 64.01, -3.5).
     */
    private static class_243 getStandingBlockAnchor(class_2168 source) {
        class_2338 standing = getStandingBlock(source);
        return new class_243(
            standing.method_10263() + 0.5,
            standing.method_10264() + 1.01,
            standing.method_10260() + 0.5
        );
    }

    /**
     * Searches a cube 2 * radius on each side around the source, then keeps only candidates whose
     * method_5707 value does not exceed radius squared, and deletes the nearest one. Example:
     * radius 8 gives a 16-block cube and a limit of 64.
     */
    private static int deleteNearestMannequin(class_2168 source, float radius) {
        class_3218 world = source.method_9225();
        class_243 center = source.method_9222();
        class_238 searchBox = class_238.method_30048(center, radius * 2.0, radius * 2.0, radius * 2.0);
        double radiusSq = radius * radius;

        List<PoseableEntity> candidates = world.method_8390(
            PoseableEntity.class,
            searchBox,
            entity -> !entity.method_31481() && entity.method_5707(center) <= radiusSq
        );

        if (candidates.isEmpty()) {
            source.method_9213(class_2561.method_43470("Mannequin: no mannequin found within " + trimFloat(radius) + " blocks."));
            return 0;
        }

        PoseableEntity nearest = candidates.stream()
            .min(Comparator.comparingDouble(entity -> entity.method_5707(center)))
            .orElse(null);
        if (nearest == null) {
            source.method_9213(class_2561.method_43470("Mannequin: no mannequin found within " + trimFloat(radius) + " blocks."));
            return 0;
        }
        // A locked nearest NPC ends the command. It does not fall through to the next nearest one.
        if (nearest.isNpcLocked()) {
            source.method_9213(class_2561.method_43470("Mannequin: nearest mannequin is locked. Unlock it first."));
            return 0;
        }

        // Like the single delete receiver, this records nothing in any lifecycle history.
        nearest.method_31472();
        source.method_9226(() -> class_2561.method_43470("Mannequin: deleted nearest mannequin."), true);
        return 1;
    }

    /**
     * Deletes every unlocked NPC within the radius, using the same cube-then-distance search as
     * deleteNearestMannequin. Example: 5 NPCs in range with 2 locked means 3 are deleted, one
     * message reports 2 skipped, and a second reports 3 deleted.
     */
    private static int deleteMannequinsInRadius(class_2168 source, float radius) {
        class_3218 world = source.method_9225();
        class_243 center = source.method_9222();
        class_238 searchBox = class_238.method_30048(center, radius * 2.0, radius * 2.0, radius * 2.0);
        double radiusSq = radius * radius;

        List<PoseableEntity> candidates = world.method_8390(
            PoseableEntity.class,
            searchBox,
            entity -> !entity.method_31481() && entity.method_5707(center) <= radiusSq
        );

        if (candidates.isEmpty()) {
            source.method_9213(class_2561.method_43470("Mannequin: no mannequins found within " + trimFloat(radius) + " blocks."));
            return 0;
        }

        int skippedLocked = 0;
        for (PoseableEntity entity : candidates) {
            if (entity.isNpcLocked()) {
                skippedLocked++;
                continue;
            }
            entity.method_31472();
        }
        // Every candidate is either deleted or counted as skipped, so the difference is the number
        // deleted.
        int deletedCount = candidates.size() - skippedLocked;
        if (deletedCount == 0) {
            source.method_9213(class_2561.method_43470("Mannequin: all mannequins in range are locked."));
            return 0;
        }
        if (skippedLocked > 0) {
            // The counts are copied into effectively final locals so the feedback lambdas can
            // capture them.
            int finalSkipped = skippedLocked;
            source.method_9226(() -> class_2561.method_43470("Mannequin: skipped " + finalSkipped + " locked mannequin" + (finalSkipped == 1 ? "" : "s") + "."), false);
        }
        int finalDeletedCount = deletedCount;
        source.method_9226(() -> class_2561.method_43470("Mannequin: deleted " + finalDeletedCount + " mannequin" + (finalDeletedCount == 1 ? "" : "s") + "."), true);
        return deletedCount;
    }

    /**
     * Looks the id up only in the source's own world, which the failure message calls this
     * dimension. The id argument has no range limit.
     */
    private static int deleteMannequinById(class_2168 source, int entityId) {
        class_3218 world = source.method_9225();
        class_1297 target = world.method_8469(entityId);
        if (target instanceof PoseableEntity entity) {
            if (entity.isNpcLocked()) {
                source.method_9213(class_2561.method_43470("Mannequin: mannequin #" + entityId + " is locked. Unlock it first."));
                return 0;
            }
            entity.method_31472();
            source.method_9226(() -> class_2561.method_43470("Mannequin: deleted entity #" + entityId + "."), true);
            return 1;
        }

        source.method_9213(class_2561.method_43470("Mannequin: no mannequin with ID " + entityId + " found in this dimension."));
        return 0;
    }

    /**
     * Flips the lock on the nearest NPC within the radius, using the same search as the delete
     * commands. Unlike them, a locked NPC is a valid target, so the same command unlocks it.
     */
    private static int toggleLockNearest(class_2168 source, float radius) {
        class_3218 world = source.method_9225();
        class_243 center = source.method_9222();
        class_238 searchBox = class_238.method_30048(center, radius * 2.0, radius * 2.0, radius * 2.0);
        double radiusSq = radius * radius;

        List<PoseableEntity> candidates = world.method_8390(
            PoseableEntity.class,
            searchBox,
            entity -> !entity.method_31481() && entity.method_5707(center) <= radiusSq
        );

        if (candidates.isEmpty()) {
            source.method_9213(class_2561.method_43470("Mannequin: no mannequin found within " + trimFloat(radius) + " blocks."));
            return 0;
        }

        PoseableEntity nearest = candidates.stream()
            .min(Comparator.comparingDouble(entity -> entity.method_5707(center)))
            .orElse(null);
        if (nearest == null) {
            source.method_9213(class_2561.method_43470("Mannequin: no mannequin found within " + trimFloat(radius) + " blocks."));
            return 0;
        }

        boolean newLocked = !nearest.isNpcLocked();
        nearest.setNpcLocked(newLocked);
        String status = newLocked ? "locked" : "unlocked";
        source.method_9226(() -> class_2561.method_43470("Mannequin: " + status + " nearest mannequin."), true);
        return 1;
    }

    /**
     * Formats a radius for messages. Values within 0.0001 of an integer print without decimals,
     * and others print with one. Example: 8.0 prints 8, 12.5 prints 12.5 and 7.99995 prints 8.
     */
    private static String trimFloat(float value) {
        if (Math.abs(value - Math.round(value)) < 1.0E-4f) {
            return Integer.toString(Math.round(value));
        }
        return String.format("%.1f", value);
    }

    /**
     * Handles each entry on its own with continue, so one bad entry never stops the rest. The
     * rules match the single pose receiver except for the 4096 distance limit. Edit locks are
     * taken entry by entry, so an entity held by another player is skipped while the rest of the
     * batch still applies.
     */
    private static void applyBulkPoseUpdates(class_1657 player, class_3218 world, List<BulkPosePayload.Update> updates) {
        if (updates == null || updates.isEmpty()) {
            return;
        }

        for (BulkPosePayload.Update update : updates) {
            if (update == null) {
                continue;
            }

            int entityId = update.entityId();
            int typeId = update.typeId();
            float value = update.value();
            // The finite test comes before the entity lookup and the edit lock, unlike in the
            // single receiver, so a non-finite entry never refreshes a lock.
            if (!Float.isFinite(value)) {
                continue;
            }

            class_1297 target = world.method_8469(entityId);
            if (!(target instanceof PoseableEntity entity)) {
                continue;
            }
            if (player.method_5858(entity) > BULK_EDIT_MAX_DISTANCE_SQUARED) {
                continue;
            }
            if (!acquireEditLock(player, entity)) {
                continue;
            }
            if (entity.isNpcLocked()) {
                continue;
            }

            // Uses the same scale-first order as the single receiver, and only channels 0 to 2
            // bump the revision.
            if (typeId == PosePayload.SCALE_TYPE_ID) {
                entity.setPoseScale(value);
            } else if (typeId >= 0 && typeId < PoseableEntity.MAX_CHANNELS) {
                entity.setPoseData(typeId, value);
                if (typeId < 3) entity.bumpRootTransformRevision();
            }
        }
    }

    /**
     * Same per-entry pattern as applyBulkPoseUpdates, for translation channels. The channel range
     * is tested last, after the edit lock is taken, so an out-of-range channel still refreshes the
     * lock.
     */
    private static void applyBulkTranslationUpdates(class_1657 player, class_3218 world, List<BulkTranslationPayload.Update> updates) {
        if (updates == null || updates.isEmpty()) {
            return;
        }

        for (BulkTranslationPayload.Update update : updates) {
            if (update == null) {
                continue;
            }

            int entityId = update.entityId();
            int typeId = update.typeId();
            float value = update.value();
            if (!Float.isFinite(value)) {
                continue;
            }

            class_1297 target = world.method_8469(entityId);
            if (!(target instanceof PoseableEntity entity)) {
                continue;
            }
            if (player.method_5858(entity) > BULK_EDIT_MAX_DISTANCE_SQUARED) {
                continue;
            }
            if (!acquireEditLock(player, entity)) {
                continue;
            }
            if (entity.isNpcLocked()) {
                continue;
            }
            if (typeId < 0 || typeId >= PoseableEntity.MAX_CHANNELS) {
                continue;
            }

            entity.setTranslationData(typeId, value);
            if (typeId < 3) entity.bumpRootTransformRevision();
        }
    }

    /**
     * Moves each entity by worldDelta by rewriting translation channels 0 to 2 as the target
     * position minus the anchor, leaving the anchor itself unchanged. Example: a target of (11.5,
     * 64, 10) with anchor (10, 64, 10) stores 1.5, 0 and 0.
     */
    private static void applyBulkMove(class_1657 player, class_3218 world, List<Integer> entityIds, class_243 worldDelta) {
        if (entityIds == null || entityIds.isEmpty() || worldDelta == null) return;
        // A single non-finite component rejects the whole batch, since the same delta applies to
        // every entity.
        if (!Double.isFinite(worldDelta.field_1352) || !Double.isFinite(worldDelta.field_1351) || !Double.isFinite(worldDelta.field_1350)) return;
        for (int entityId : entityIds) {
            class_1297 target = world.method_8469(entityId);
            if (!(target instanceof PoseableEntity entity)) continue;
            if (player.method_5858(entity) > BULK_EDIT_MAX_DISTANCE_SQUARED) continue;
            if (!acquireEditLock(player, entity)) continue;
            if (entity.isNpcLocked()) continue;
            // The target is built from method_73189() and worldDelta through method_1019, so every
            // entity receives the same worldDelta from its own current state.
            class_243 targetPos = entity.method_73189().method_1019(worldDelta);
            class_243 anchor = entity.getAnchorPosition();
            entity.setTranslationData(0, (float) (targetPos.field_1352 - anchor.field_1352));
            entity.setTranslationData(1, (float) (targetPos.field_1351 - anchor.field_1351));
            entity.setTranslationData(2, (float) (targetPos.field_1350 - anchor.field_1350));
            // One bump per entity, after all three channels are written.
            entity.bumpRootTransformRevision();
        }
    }

    /**
     * Turns the listed entities by angle radians around one world axis through the pivot. It moves
     * each entity's position and composes the same rotation into its pose channels 0 to 2. The
     * input is checked once up front, so a bad axis, angle or pivot drops the whole batch.
     */
    private static void applyBulkRotate(class_1657 player, class_3218 world, List<Integer> entityIds,
                                         int axis, float angle, class_243 pivot) {
        if (entityIds == null || entityIds.isEmpty() || pivot == null) return;
        if (axis < 0 || axis > 2) return;
        if (!Float.isFinite(angle)) return;
        if (!Double.isFinite(pivot.field_1352) || !Double.isFinite(pivot.field_1351) || !Double.isFinite(pivot.field_1350)) return;

        // Built once and shared by all entities. JOML's transform changes only the vector passed
        // to it, and the pose step multiplies a copy of q, so q stays the same through the whole
        // loop.
        Quaternionf q = switch (axis) {
            case 0 -> new Quaternionf().rotateX(angle);
            case 1 -> new Quaternionf().rotateY(angle);
            // After the range check only axis 2 can reach default.
            default -> new Quaternionf().rotateZ(angle);
        };

        for (int entityId : entityIds) {
            class_1297 target = world.method_8469(entityId);
            if (!(target instanceof PoseableEntity entity)) continue;
            if (player.method_5858(entity) > BULK_EDIT_MAX_DISTANCE_SQUARED) continue;
            if (!acquireEditLock(player, entity)) continue;
            if (entity.isNpcLocked()) continue;

            // Orbit position around pivot
            class_238 box = entity.method_5829();
            // The box centre, not the position, orbits the pivot. Example: axis 1, angle pi/2,
            // pivot (0, 0, 0) and centre (1, 0, 0) give a rotated offset of (0, 0, -1).
            class_243 center = box.method_1005();
            Vector3f relative = new Vector3f(
                (float) (center.field_1352 - pivot.field_1352),
                (float) (center.field_1351 - pivot.field_1351),
                (float) (center.field_1350 - pivot.field_1350)
            );
            // Rotates relative in place, so relative now holds the new centre offset from the
            // pivot.
            q.transform(relative);
            // The position keeps its offset from the box centre, turned by the same rotation, as
            // the client's prediction places it.
            Vector3f rootOffset = new Vector3f(
                (float) (entity.method_23317() - center.field_1352),
                (float) (entity.method_23318() - center.field_1351),
                (float) (entity.method_23321() - center.field_1350)
            );
            q.transform(rootOffset);
            // The final position is the pivot plus the rotated centre offset plus the rotated
            // position offset. When the position lies at the box centre, the last term is zero.
            class_243 targetPos = new class_243(pivot.field_1352 + relative.x + rootOffset.x,
                pivot.field_1351 + relative.y + rootOffset.y, pivot.field_1350 + relative.z + rootOffset.z);
            // Stored as a translation relative to the anchor, as in applyBulkMove.
            class_243 anchor = entity.getAnchorPosition();
            entity.setTranslationData(0, (float) (targetPos.field_1352 - anchor.field_1352));
            entity.setTranslationData(1, (float) (targetPos.field_1351 - anchor.field_1351));
            entity.setTranslationData(2, (float) (targetPos.field_1350 - anchor.field_1350));

            // Rotate pose
            Vector3f currentEuler = new Vector3f(
                entity.getPoseData(0),
                entity.getPoseData(1),
                entity.getPoseData(2)
            );
            // Pose channels 0 to 2 are read as XYZ Euler angles and written back in the same
            // convention. q is multiplied on the left, so the world rotation applies after the
            // entity's existing rotation. The resulting angles can differ in form from the inputs
            // even for an equal orientation.
            Quaternionf currentRot = new Quaternionf().rotateXYZ(currentEuler.x, currentEuler.y, currentEuler.z);
            Quaternionf combined = new Quaternionf(q).mul(currentRot);
            Vector3f newEuler = new Vector3f();
            combined.getEulerAnglesXYZ(newEuler);
            entity.setPoseData(0, newEuler.x);
            entity.setPoseData(1, newEuler.y);
            entity.setPoseData(2, newEuler.z);
            // One bump per entity, after both its position and its pose have changed.
            entity.bumpRootTransformRevision();
        }
    }

    /**
     * Sets absolute root transforms with optimistic locking: an entry applies only if the client's
     * expectedRevision equals the entity's current revision. Every entry that reaches an existing
     * entity within range is reported with the entity's actual state, whether or not it was
     * applied. Entries that fail the numeric checks, the lookup or the distance test produce no
     * result at all.
     */
    private static void applyBulkAbsoluteRootTransforms(class_1657 player, class_3218 world,
                                                         List<BulkAbsoluteRootTransformPayload.Update> updates) {
        if (updates == null || updates.isEmpty()) {
            return;
        }

        List<BulkAbsoluteRootTransformResultPayload.Result> results = new ArrayList<>();

        for (BulkAbsoluteRootTransformPayload.Update update : updates) {
            if (update == null) {
                continue;
            }

            int entityId = update.entityId();
            double x = update.x(), y = update.y(), z = update.z();
            float poseX = update.poseX(), poseY = update.poseY(), poseZ = update.poseZ();
            int expectedRevision = update.expectedRevision();
            float scale = update.scale();

            // Validate numeric inputs
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                continue;
            }
            if (!Float.isFinite(poseX) || !Float.isFinite(poseY) || !Float.isFinite(poseZ)
                    || !Float.isFinite(scale)) {
                continue;
            }
            // Scale must be positive, so zero is rejected along with negative values.
            if (scale <= 0.0f) {
                continue;
            }

            // From here on, a failed lookup or distance test drops the entry with no result, while
            // later failures still report.
            class_1297 target = world.method_8469(entityId);
            if (!(target instanceof PoseableEntity entity)) {
                continue;
            }
            if (player.method_5858(entity) > BULK_EDIT_MAX_DISTANCE_SQUARED) {
                continue;
            }

            // Try to acquire edit lock; lock failure is non-fatal for the batch
            boolean accepted = true;
            // The lock is attempted and refreshed even if later tests fail. All three tests only
            // clear accepted, so the entity is still reported.
            if (!acquireEditLock(player, entity)) {
                accepted = false;
            }
            if (entity.isNpcLocked()) {
                accepted = false;
            }

            // Check revision match for optimistic locking
            if (entity.getRootTransformRevision() != expectedRevision) {
                // Any edit that bumped the revision since the client read it, such as a change to
                // pose channels 0 to 2, a facing change, a move or a rotate, makes this entry
                // lose.
                accepted = false;
            }

            if (accepted) {
                // Increment revision before applying
                int nextRevision = entity.getRootTransformRevision() == Integer.MAX_VALUE
                    ? 0 : entity.getRootTransformRevision() + 1;
                // The next revision wraps from Integer.MAX_VALUE to 0 instead of overflowing to a
                // negative number. It is passed into applyAbsoluteRootTransform rather than bumped
                // separately.
                entity.applyAbsoluteRootTransform(x, y, z, poseX, poseY, poseZ, nextRevision);
                // Scale is set after the root transform, so the result below reports the new
                // scale.
                entity.setPoseScale(scale);
            }

            // Always report entity state so client has truth
            results.add(new BulkAbsoluteRootTransformResultPayload.Result(
                entityId,
                accepted,
                entity.method_23317(),
                entity.method_23318(),
                entity.method_23321(),
                entity.getPoseData(0),
                entity.getPoseData(1),
                entity.getPoseData(2),
                entity.getRootTransformRevision(),
                entity.getPoseScale()
            ));
        }

        // Sent only when the player is a class_3222, the type that ServerPlayNetworking.send is
        // given here.
        if (!results.isEmpty() && player instanceof class_3222 serverPlayer) {
            net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(
                serverPlayer,
                new BulkAbsoluteRootTransformResultPayload(results)
            );
        }
    }

    /**
     * Bulk version of the NPC property receiver, using the 256.0 distance limit rather than the
     * bulk 4096. PROPERTY_LOCKED is handled directly with setNpcLocked(value != 0): value 0
     * unlocks, and any other value, such as 5, locks. That property alone bypasses
     * NpcPropertyTransitions.
     */
    private static void applyBulkNpcPropertyUpdates(class_1657 player, class_3218 world, List<BulkNpcPropertyPayload.Update> updates) {
        if (updates == null || updates.isEmpty()) {
            return;
        }

        for (BulkNpcPropertyPayload.Update update : updates) {
            if (update == null) {
                continue;
            }

            int entityId = update.entityId();
            int propertyId = update.propertyId();
            int value = update.value();

            class_1297 target = world.method_8469(entityId);
            if (!(target instanceof PoseableEntity entity)) {
                continue;
            }
            if (player.method_5858(entity) > 256.0) {
                continue;
            }
            if (!acquireEditLock(player, entity)) {
                continue;
            }
            // Property 7 toggles the NPC lock and is allowed even while locked
            if (propertyId == NpcPropertyPayload.PROPERTY_LOCKED) {
                entity.setNpcLocked(value != 0);
                continue;
            }
            if (entity.isNpcLocked()) {
                continue;
            }

            // Reuse shared NpcPropertyTransitions — same logic as the single-entity handler
            NpcPropertyTransitions.apply(entity, propertyId, value);
        }
    }

    /**
     * Keeps the packed NPC list fields intact: null becomes empty, and each | or newline becomes a
     * space, so a|b becomes a b.
     */
    private static String sanitizePacked(String s) {
        if (s == null) return "";
        return s.replace('|', ' ').replace('\n', ' ');
    }

    /**
     * Grants the lock unless another player holds an unexpired one. On success it stores or
     * refreshes the caller's hold until now + 1200 ms. Example: A acquires at 0 and expires at
     * 1200. B is refused at 1000 and also at 1200, because an expiry equal to now still counts,
     * and succeeds at 1201. The holder itself always succeeds and extends its expiry.
     */
    private static boolean acquireEditLock(class_1657 player, PoseableEntity entity) {
        long now = System.currentTimeMillis();
        int entityId = entity.method_5628();
        EditLock existing = ENTITY_EDIT_LOCKS.get(entityId);
        java.util.UUID playerId = player.method_5667();
        if (existing != null && existing.expiresAtMs() >= now && !existing.playerId().equals(playerId)) {
            return false;
        }
        // Overwrites any expired entry or the caller's own entry, so the map holds at most one
        // lock per entity id.
        ENTITY_EDIT_LOCKS.put(entityId, new EditLock(playerId, now + EDIT_LOCK_TIMEOUT_MS));
        return true;
    }

    /**
     * Holder UUID and absolute expiry time in milliseconds, measured on the
     * System.currentTimeMillis clock.
     */
    private record EditLock(java.util.UUID playerId, long expiresAtMs) {}

    /**
     * Sealed, so the switches in undoLifecycle and redoLifecycle cover both cases without a
     * default. Creation holds the UUIDs of entities that currently exist, and Deletion holds the
     * snapshots needed to bring removed entities back.
     */
    private sealed interface LifecycleAction permits LifecycleAction.Creation, LifecycleAction.Deletion {
        record Creation(java.util.List<java.util.UUID> entityUuids) implements LifecycleAction {}
        record Deletion(java.util.List<EntityDataSnapshot> snapshots) implements LifecycleAction {}
    }

    /** Snapshot of all data needed to recreate a PoseableEntity. */
    private record EntityDataSnapshot(
        float scale, String skinUsername, String capeTextureOverride,
        int skinModelOverride, boolean npcSneaking, boolean npcHurtOverlay, boolean npcBreathing,
        boolean npcNoShadow, boolean npcLocked, boolean npcNametagVisible,
        String npcLabel, int npcRigType, int npcModelType,
        int npcVariant, int villagerProfession, int villagerLevel, int armMode, boolean angered, String hiddenPartsRaw, String blockStateId, String particleSettings,
        net.minecraft.class_2487 poseExtra, net.minecraft.class_2487 translationExtra,
        float[] poseData, float[] translationData,
        Map<class_1304, class_1799> equipment,
        float yaw, double anchorX, double anchorY, double anchorZ
    ) {
        /**
         * The pose and translation arrays cover channels 0 to LEGACY_CHANNEL_COUNT - 1. Equipment
         * keeps only slots whose stack fails method_7960, stored as method_7972(). The anchor is
         * recorded rather than the current position, because the translation channels are offsets
         * from it.
         */
        static EntityDataSnapshot capture(PoseableEntity entity) {
            float[] pose = new float[PoseableEntity.LEGACY_CHANNEL_COUNT];
            float[] trn = new float[PoseableEntity.LEGACY_CHANNEL_COUNT];
            for (int i = 0; i < PoseableEntity.LEGACY_CHANNEL_COUNT; i++) pose[i] = entity.getPoseData(i);
            for (int i = 0; i < PoseableEntity.LEGACY_CHANNEL_COUNT; i++) trn[i] = entity.getTranslationData(i);
            Map<class_1304, class_1799> equip = new java.util.HashMap<>();
            for (class_1304 slot : class_1304.values()) {
                class_1799 stack = entity.method_6118(slot);
                // Empty slots are left out of the map, so spawn leaves those slots untouched on
                // the fresh entity.
                if (!stack.method_7960()) equip.put(slot, stack.method_7972());
            }
            class_243 anchor = entity.getAnchorPosition();
            return new EntityDataSnapshot(
                entity.getPoseScale(), entity.getSkinUsername(), entity.getCapeTextureOverride(),
                entity.getSkinModelOverride(), entity.isNpcSneaking(), entity.hasNpcHurtOverlay(),
                entity.hasNpcBreathing(), entity.hasNoShadow(),
                entity.isNpcLocked(), entity.isNpcNametagVisible(), entity.getNpcLabel(),
                entity.getNpcRigType(), entity.getNpcModelType(), entity.getNpcVariant(),
                entity.getVillagerProfession(), entity.getVillagerLevel(), entity.getArmMode(), entity.isAngered(), entity.getHiddenPartsRaw(), entity.getBlockStateId(), entity.getParticleSettings(),
                entity.getPoseExtra(), entity.getTranslationExtra(),
                pose, trn, equip,
                entity.method_36454(), anchor.field_1352, anchor.field_1351, anchor.field_1350
            );
        }

        /**
         * Creates a fresh entity, applies every stored field through its setter, sets the anchor
         * last, then adds the entity to the world with method_8649. It returns null and adds
         * nothing when method_5883 yields null, and undo, redo and both duplicate paths drop such
         * entries.
         */
        PoseableEntity spawn(class_3218 world) {
            PoseableEntity copy = POSEABLE_ENTITY.method_5883(world, class_3730.field_16462);
            if (copy == null) return null;
            copy.setPoseScale(scale);
            copy.setSkinUsername(skinUsername);
            copy.setCapeTextureOverride(capeTextureOverride);
            copy.setSkinModelOverride(skinModelOverride);
            copy.setNpcSneaking(npcSneaking);
            copy.setNpcHurtOverlay(npcHurtOverlay);
            copy.setNpcBreathing(npcBreathing);
            copy.setNoShadow(npcNoShadow);
            copy.setNpcLocked(npcLocked);
            copy.setNpcNametagVisible(npcNametagVisible);
            copy.setNpcLabel(npcLabel);
            copy.setNpcRigType(npcRigType);
            copy.setNpcModelType(npcModelType);
            copy.setNpcVariant(npcVariant);
            copy.setVillagerProfession(villagerProfession);
            copy.setVillagerLevel(villagerLevel);
            copy.setArmMode(armMode);
            copy.setAngered(angered);
            copy.setHiddenPartsRaw(hiddenPartsRaw);
            copy.setBlockStateId(blockStateId);
            copy.setParticleSettings(particleSettings);
            copy.setPoseExtra(poseExtra);
            copy.setTranslationExtra(translationExtra);
            // The channel arrays need at least LEGACY_CHANNEL_COUNT entries. capture always builds
            // them at that size, and the duplicate paths pass those arrays on unchanged.
            for (int i = 0; i < PoseableEntity.LEGACY_CHANNEL_COUNT; i++) copy.setPoseData(i, poseData[i]);
            for (int i = 0; i < PoseableEntity.LEGACY_CHANNEL_COUNT; i++) copy.setTranslationData(i, translationData[i]);
            for (var e : equipment.entrySet()) {
                // Passes method_7972() of each stored stack rather than the stored stack itself,
                // the same call capture makes.
                copy.method_5673(e.getKey(), e.getValue().method_7972());
            }
            copy.setFacingYaw(yaw);
            // The anchor is set after the channel data and before the entity is added, and the
            // translation channels set above are offsets from it.
            copy.setAnchorPosition(anchorX, anchorY, anchorZ);
            world.method_8649(copy);
            return copy;
        }
    }
}
