/*
 * Wires the mod's client side together: resolvers on PoseableEntity, renderers, saved state and
 * config, a HUD draw chain, connection-event resets, network receivers, and two tick handlers.
 * START_CLIENT_TICK drains any class_304 binding whose key code matches a mod keybind.
 * END_CLIENT_TICK then updates selection, hover and crowd state, ticks the controllers, reads
 * every mod key once, and dispatches the actions in a fixed order. The static fields hold state
 * shared between these parts: the mode-hint timer, a pending duplicate selection, and a FIFO of
 * absolute-root batch sources. Results from the server are matched to that FIFO strictly in
 * arrival order. Join and disconnect reset most of this state so that nothing from an old session
 * is matched or shown in a new one.
 */
package com.zenridor.mannequin.client;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.ClientPoseState.GizmoMode;
import com.zenridor.mannequin.client.config.ConfigScreen;
import com.zenridor.mannequin.client.config.ModKeybind;
import com.zenridor.mannequin.client.config.PoselyConfig;
import com.zenridor.mannequin.client.mob.GeneratedMobRegistry;
import com.zenridor.mannequin.client.render.compat.RenderBackendCompat;
import com.zenridor.mannequin.client.render.compat.SceneCaptureRenderer;
import com.zenridor.mannequin.client.rig.PoseRigs;
import com.zenridor.mannequin.client.ui.interfaces.export_review.RenderExportReviewScreen;
import com.zenridor.mannequin.entity.PoseableEntity;
import com.zenridor.mannequin.network.packet.BulkAbsoluteRootTransformResultPayload;
import com.zenridor.mannequin.network.packet.BulkDeletePayload;
import com.zenridor.mannequin.network.packet.BulkDuplicatePayload;
import com.zenridor.mannequin.network.packet.BulkDuplicateResultPayload;
import com.zenridor.mannequin.network.packet.CustomModelDeletePayload;
import com.zenridor.mannequin.network.packet.CustomModelSyncChunkPayload;
import com.zenridor.mannequin.network.packet.ModTogglePayload;
import com.zenridor.mannequin.network.packet.NpcListResponsePayload;
import com.zenridor.mannequin.network.packet.NpcPropertyPayload;
import com.zenridor.mannequin.network.packet.RedoLifecyclePayload;
import com.zenridor.mannequin.network.packet.UndoLifecyclePayload;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_11908;
import net.minecraft.class_12099;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3966;
import net.minecraft.class_5250;

import org.lwjgl.glfw.GLFW;

/**
 * Stateless except for static fields; the Fabric loader creates it and calls onInitializeClient,
 * and every other member is static so the HUD, tick and network lambdas can share state without an
 * instance.
 */
@Environment(EnvType.CLIENT)
public class MannequinClient implements ClientModInitializer {
    // Drag value HUD number formatting:
    // - fixed Locale.ROOT keeps decimals stable across client locales
    private static final DecimalFormat DRAG_TRANSLATION_FORMAT = createSignedDecimalFormat("+0.###;-0.###");
    /**
     * Rotation readouts keep one decimal and always show a sign, so 12.34 degrees prints as
     * "+12.3" and -5 prints as "-5"; the translation pattern above keeps up to three decimals, so
     * 1.5 prints as "+1.5" and -0.25 as "-0.25".
     */
    private static final DecimalFormat DRAG_ROTATION_FORMAT = createSignedDecimalFormat("+0.#;-0.#");

    // Mode hint rendering constants
    private static final int MODE_SELECT_COLOR = 0x30A3E5;
    /**
     * The three mode colours are plain 24-bit RGB with no alpha byte; drawModeToken adds the
     * fading alpha through withAlpha. The same three RGB values, made opaque, colour the drag
     * readout: X uses the rotate colour, Y the translate colour and Z the select colour.
     */
    private static final int MODE_TRANSLATE_COLOR = 0x9FD804;
    private static final int MODE_ROTATE_COLOR = 0xEA3C62;
    /**
     * Unlike the mode colours, this value already carries an opaque 0xFF alpha byte and is passed
     * straight to drawHudStrokedText.
     */
    private static final int LOCKED_COLOR = 0xFFFF6467;
    /**
     * Pixel Y of the first hint line; the two lines below it step down by the font's field_2000
     * plus 2 pixels each.
     */
    private static final int MODE_HINT_TOP_Y = 32;
    /**
     * Total lifetime of the mode hint after its last restart, measured in wall-clock milliseconds
     * rather than ticks.
     */
    private static final long MODE_HINT_HIDE_AFTER_MS = 2500L;
    private static final long MODE_HINT_FADE_DURATION_MS = 750L;
    /**
     * 2500 - 750 = 1750 ms at full opacity before the fade begins.
     */
    private static final long MODE_HINT_SOLID_DURATION_MS = MODE_HINT_HIDE_AFTER_MS - MODE_HINT_FADE_DURATION_MS;

    /**
     * Wall-clock time of the last hint restart; zero means no running hint, and modeHintAlpha
     * returns 0 for it, so the hint is hidden.
     */
    private static long lastModeHintActivityMs = 0L;
    /**
     * Order-sensitive hash of the selected entity ids from the previous tick, compared each tick
     * to detect a changed selection.
     */
    private static int lastModeHintSelectionSignature = 0;
    private static GizmoMode lastModeHintMode = GizmoMode.SELECT;
    private static boolean lastModeHintHadSelection = false;
    /**
     * Set by the BulkDuplicateResult receiver and consumed by tickPendingDuplicateSelection. Only
     * one can wait at a time, so a second result that arrives before the first resolves replaces
     * it.
     */
    private static PendingDuplicateSelection pendingDuplicateSelection = null;
    /**
     * Previous-tick edge flags for crowd mode; the "Crowd Select" or "Crowd Unselect" text is
     * posted only on the tick a flag turns on, not every tick it stays on.
     */
    private static boolean lastCrowdSelectModeDown = false;
    private static boolean lastCrowdUnselectModeDown = false;
    /**
     * FIFO of batch sources. Each applied result payload removes exactly one entry from the head,
     * so the order of enqueue calls must match the order in which the server's result payloads
     * arrive.
     */
    private static final ArrayDeque<AbsoluteRootBatchSource> pendingAbsoluteRootBatches = new ArrayDeque<>();

    /**
     * A null source is stored as UNKNOWN; ArrayDeque rejects null elements, so this keeps the call
     * from throwing.
     */
    public static void enqueuePendingAbsoluteRootBatch(AbsoluteRootBatchSource source) {
        pendingAbsoluteRootBatches.addLast(source == null ? AbsoluteRootBatchSource.UNKNOWN : source);
    }

    /**
     * An empty queue yields UNKNOWN instead of letting removeFirst throw NoSuchElementException,
     * so a result with no matching enqueue is still applied and reported as a non-history batch.
     */
    private static AbsoluteRootBatchSource dequeuePendingAbsoluteRootBatch() {
        return pendingAbsoluteRootBatches.isEmpty() ? AbsoluteRootBatchSource.UNKNOWN : pendingAbsoluteRootBatches.removeFirst();
    }

    /**
     * Runs once at client start. The registration order here also sets the order in which the HUD
     * layers are drawn and the order in which the tick work runs.
     */
    @Override
    public void onInitializeClient() {
        // Installs two static hooks on PoseableEntity: a box built by
        // ClientEntityInteraction.computeTightBoundingBox with a fixed 1.0F argument, and a
        // model-id compatibility lookup bound to the CustomEntityModelRegistry singleton.
        PoseableEntity.setGeometryBoundingBoxResolver(entity -> ClientEntityInteraction.computeTightBoundingBox(entity, 1.0F));
        PoseableEntity.setModelIdCompatibilityResolver(CustomEntityModelRegistry.getInstance()::resolveModelIdForCompatibility);
        // Register entity renderer
        EntityRendererRegistry.register(Mannequin.POSEABLE_ENTITY, PoseableEntityRenderer::new);

        // Register entity interaction handler
        ClientEntityInteraction.register();

        // Register 3D gizmo renderer
        GizmoRenderer.register();

        // Register gizmo drag interaction
        GizmoInteractionHandler.register();

        // Load reference window state
        ReferenceWindowState.load();

        // Load mod config
        PoselyConfig.load();
        // Runs after PoselyConfig.load, so the loaded config values are already in place when the
        // render backend is set up.
        RenderBackendCompat.initialize();

        // HUD rendering callback
        HudRenderCallback.EVENT.register((drawContext, tickCounter) -> {
            // Layers are drawn in this order each frame, so a later call paints over an earlier
            // one wherever they overlap.
            CompositionOverlayHud.render(drawContext, tickCounter);
            ReferenceWindow.render(drawContext, tickCounter);
            renderFreecamStatus(drawContext);
            renderGizmoDragValue(drawContext);
            renderHoveredEntityId(drawContext);
            renderLockedIndicator(drawContext);
            renderModeHintAboveHotbar(drawContext);
        });

        // Resets the per-session state so that the next server starts with the mod enabled and
        // permitted. It also empties the batch queue so a late result cannot be matched to a batch
        // from the old server, and zeroes the mode-hint timer fields.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            SkinTextureResolver.onClientDisconnect();
            CustomModelSyncClient.resetSessionState();
            ModDisableState.setDisabled(false);
            ModDisableState.setPermissionDisabled(false);
            FreecamController.clearRetainedState();
            ReferenceWindow.invalidateCache();
            LiveCameraRenderer.cleanup();
            SelectionOutlineRenderTarget.cleanup();
            SceneCaptureRenderer.cleanup();
            pendingAbsoluteRootBatches.clear();
            lastModeHintActivityMs = 0L;
            lastModeHintSelectionSignature = 0;
            lastModeHintMode = GizmoMode.SELECT;
            lastModeHintHadSelection = false;
        });

        // Repeats the freecam, queue and hint resets on join, so a session also starts clean if no
        // disconnect event came before it. The permission flag is cleared through client.execute,
        // and END_CLIENT_TICK recomputes it every tick once field_1724 and field_1687 exist.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            FreecamController.clearRetainedState();
            pendingAbsoluteRootBatches.clear();
            lastModeHintActivityMs = 0L;
            lastModeHintSelectionSignature = 0;
            lastModeHintMode = GizmoMode.SELECT;
            lastModeHintHadSelection = false;
            client.execute(() -> ModDisableState.setPermissionDisabled(false));
        });

        // The two custom-model receivers pass the payload straight to CustomModelSyncClient inside
        // the receiver lambda; the receivers below first move their work onto the client through
        // client.execute.
        ClientPlayNetworking.registerGlobalReceiver(
                CustomModelSyncChunkPayload.ID,
                (payload, context) -> CustomModelSyncClient.onSyncChunk(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(
                CustomModelDeletePayload.ID,
                (payload, context) -> CustomModelSyncClient.onModelDeleted(payload)
        );
        // Applied through client.execute so that world lookups and entity changes run on the
        // client's own executor.
        ClientPlayNetworking.registerGlobalReceiver(
                BulkAbsoluteRootTransformResultPayload.ID,
                (payload, context) -> context.client().execute(() -> applyAbsoluteRootTransformResults(payload))
        );
        ClientPlayNetworking.registerGlobalReceiver(
                BulkDuplicateResultPayload.ID,
                (payload, context) -> context.client().execute(() -> {
                    // An empty id list is ignored. Otherwise a lifecycle undo marker is pushed,
                    // and the ids are held until tickPendingDuplicateSelection finds the new
                    // entities in the world.
                    if (!payload.entityIds().isEmpty()) {
                        ClientPoseState.pushLifecycleUndoMarker();
                        pendingDuplicateSelection = new PendingDuplicateSelection(payload.entityIds());
                    }
                })
        );
        ClientPlayNetworking.registerGlobalReceiver(
                NpcListResponsePayload.ID,
                (payload, context) -> context.client().execute(() -> NpcManagerScreen.handleNpcListResponse(payload))
        );
        ClientPlayNetworking.registerGlobalReceiver(
                ModTogglePayload.ID,
                (payload, context) -> context.client().execute(() -> {
                    // The disabled field works as a three-way code: 2 opens ConfigScreen and
                    // leaves the disabled state alone, 0 enables the mod, and any other value such
                    // as 1 disables it.
                    if (payload.disabled() == 2) {
                        context.client().method_1507(new ConfigScreen());
                    } else {
                        ModDisableState.setDisabled(payload.disabled() != 0);
                    }
                })
        );

        // Keybinds
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            // Nothing is drained while the mod is disabled, so the matching class_304 bindings
            // then keep their presses.
            if (ModDisableState.isDisabled()) {
                return;
            }
            if (client == null || client.field_1690 == null) {
                return;
            }

            // The mod keybinds whose key codes are compared against each class_304 binding below.
            ModKeybind[] controlKeys = {
                PoselyConfig.TOGGLE_GIZMO_MODE,
                PoselyConfig.RESET_ACTIVE_DRAG,
                PoselyConfig.TOGGLE_FREECAM,
                PoselyConfig.LOCK_FREECAM,
                PoselyConfig.OPEN_SHOT_MANAGER,
                PoselyConfig.OPEN_NPC_MANAGER,
                PoselyConfig.OPEN_RENDER_EXPORT,
                PoselyConfig.TOGGLE_OVERLAYS,
                PoselyConfig.TOGGLE_OVERLAY_VISIBILITY,
                PoselyConfig.TOGGLE_REFERENCE_WINDOW,
                PoselyConfig.OPEN_CONFIG
            };

            // For each class_304 in client.field_1690.field_1839, check whether any mod key in
            // controlKeys matches its code; the mod keys themselves are read later, at
            // END_CLIENT_TICK.
            for (class_304 keyBinding : client.field_1690.field_1839) {
                for (ModKeybind mk : controlKeys) {
                    // Mouse-button codes are skipped, so only keyboard codes are compared; a
                    // negative code means an unbound key and is skipped by the next check.
                    if (ModKeybind.isMouseButtonCode(mk.getKeyCode())) {
                        continue;
                    }
                    // The match goes through method_1417 with a class_11908 built from the mod
                    // key's code and two zero arguments.
                    if (mk.getKeyCode() >= 0 && keyBinding.method_1417(new class_11908(mk.getKeyCode(), 0, 0))) {
                        // method_1436 is called until it returns false, which empties every
                        // buffered press of that binding in one go.
                        while (keyBinding.method_1436()) {
                            // drain the buffer so this keystroke doesn't also trigger gameplay
                        }
                        // Once one mod key matches, this binding is already drained, so the
                        // remaining mod keys are not compared against it.
                        break;
                    }
                }
            }
        });
        // Per-tick update and key dispatch. The bookkeeping before the disabled check runs every
        // tick; the actions after it need the mod enabled and both field_1724 and field_1687
        // present.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // ClientPoseState.tick runs first, then the duplicate selection may change the
            // selection, and only then is the hint state updated, so a selection made this tick
            // restarts the hint on the same tick.
            ClientPoseState.tick();
            tickPendingDuplicateSelection(client);
            updateModeHintActivityState();
            if (client.field_1724 != null && client.field_1687 != null) {
                // The permission flag is recomputed every tick from hasPermission with
                // class_12099.field_63210, so the reset done on join only holds until the first
                // tick in a world.
                boolean hasGamemasterPermission = client.field_1724.method_75004().hasPermission(class_12099.field_63210);
                ModDisableState.setPermissionDisabled(!hasGamemasterPermission);
            }
            // Hover is refreshed before the crowd-unselect check and before the next HUD frame, so
            // the fallback in getHoveredPoseableEntity reads this tick's hovered id.
            updateCrosshairPartHover(client);
            // Crowd mode means a world is loaded, field_1755 is null (no screen set through
            // method_1507), the mode is SELECT and more than one entity is selected.
            boolean crowdSelectMode = client.field_1724 != null
                && client.field_1687 != null
                && client.field_1755 == null
                && ClientPoseState.currentMode == GizmoMode.SELECT
                && ClientPoseState.getSelectedEntityCount() > 1;
            // X is read directly through GLFW as a held state rather than through a configurable
            // keybind, so the check below repeats on every tick the key stays down.
            boolean crowdUnselectDown = crowdSelectMode && GLFW.glfwGetKey(client.method_22683().method_4490(), GLFW.GLFW_KEY_X) == GLFW.GLFW_PRESS;
            if (crowdSelectMode) {
                if (crowdUnselectDown) {
                    if (!lastCrowdUnselectModeDown) {
                        client.field_1724.method_7353(class_2561.method_30163("Mannequin: Crowd Unselect"), true);
                    }
                    // While X is held, each tick removes the hovered entity from the selection if
                    // it is selected, so sweeping the crosshair across a crowd unselects each
                    // mannequin it passes over.
                    PoseableEntity hovered = getHoveredPoseableEntity(client);
                    if (hovered != null && ClientPoseState.getSelectedEntityIds().contains(hovered.method_5628())) {
                        ClientPoseState.toggleSelectedEntity(hovered, 0);
                    }
                } else if (!lastCrowdSelectModeDown) {
                    client.field_1724.method_7353(class_2561.method_30163("Mannequin: Crowd Select"), true);
                }
            }
            // The two flags never both hold. Releasing X while still in crowd mode turns
            // lastCrowdSelectModeDown back on, so "Crowd Select" is posted again on that tick.
            lastCrowdSelectModeDown = crowdSelectMode && !crowdUnselectDown;
            lastCrowdUnselectModeDown = crowdSelectMode && crowdUnselectDown;
            // With an empty selection the mode is forced back to SELECT every tick, even if it was
            // set to TRANSLATE or ROTATE elsewhere.
            if (ClientPoseState.getSelectedEntityCount() == 0 && ClientPoseState.currentMode != GizmoMode.SELECT) {
                ClientPoseState.currentMode = GizmoMode.SELECT;
            }

            // These controllers tick before the disabled and world checks, so they also run while
            // the mod is disabled or no world is loaded.
            FreecamController.tick(client);
            ParticleEmitterController.tick(client);
            ShotManagerScreen.tickPendingPreviewCapture(client);
            RenderExportController.tickPendingExport(client);
            RenderExportController.freezePlayerForExport(client);
            PosePresetShareUploader.tick(client);
            LiveCameraRenderer.tick(client);

            // Passive limb selection modifiers
            long window = client.method_22683().method_4490();
            // Read once after FreecamController.tick, so a freecam toggle later in this tick does
            // not change the gating of the other keys until the next tick.
            boolean freecamActive = FreecamController.isActive();

            PoselyConfig.GIZMO_SELECT_SPECIFIC_LIMB.pollPassive(window);
            PoselyConfig.GIZMO_SELECT_FULL_BODY.pollPassive(window);

            // Poll keybind presses once per tick.
            boolean undoPressed = PoselyConfig.UNDO.isJustPressed(window);
            boolean redoPressed = PoselyConfig.REDO.isJustPressed(window);
            boolean resetAllPressed = PoselyConfig.RESET_ALL.isJustPressed(window);
            boolean resetPartPressed = PoselyConfig.RESET_PART.isJustPressed(window);
            boolean quickSavePressed = PoselyConfig.QUICK_SAVE.isJustPressed(window);
            boolean copyPressed = PoselyConfig.COPY_CROWD.isJustPressed(window);
            boolean pastePressed = PoselyConfig.PASTE_CROWD.isJustPressed(window);
            boolean deletePressed = PoselyConfig.DELETE_SELECTED.isJustPressed(window);
            boolean lockPressed = PoselyConfig.TOGGLE_LOCK.isJustPressed(window);
            boolean resetActiveDragPressed = PoselyConfig.RESET_ACTIVE_DRAG.isJustPressed(window);
            boolean gizmoPressed = PoselyConfig.TOGGLE_GIZMO_MODE.isJustPressed(window);
            boolean renderExportPressed = PoselyConfig.OPEN_RENDER_EXPORT.isJustPressed(window);
            boolean shotManagerPressed = PoselyConfig.OPEN_SHOT_MANAGER.isJustPressed(window);
            boolean toggleFreecamPressed = PoselyConfig.TOGGLE_FREECAM.isJustPressed(window);
            boolean lockFreecamPressed = PoselyConfig.LOCK_FREECAM.isJustPressed(window);
            boolean overlaysPressed = PoselyConfig.TOGGLE_OVERLAYS.isJustPressed(window);
            boolean overlayVisibilityPressed = PoselyConfig.TOGGLE_OVERLAY_VISIBILITY.isJustPressed(window);
            // Only the reference-window key uses the variant that allows extra modifiers; every
            // other key uses isJustPressed.
            boolean toggleReferenceWindowPressed = PoselyConfig.TOGGLE_REFERENCE_WINDOW.isJustPressedAllowExtraModifiers(window);
            boolean npcManagerPressed = PoselyConfig.OPEN_NPC_MANAGER.isJustPressed(window);
            boolean configPressed = PoselyConfig.OPEN_CONFIG.isJustPressed(window);

            // While disabled, an active freecam is switched off and none of the key actions below
            // run.
            if (ModDisableState.isDisabled()) {
                if (FreecamController.isActive()) {
                    FreecamController.disable(client);
                }
                return;
            }

            if (client.field_1724 == null || client.field_1687 == null) {
                return;
            }

            // Initialize the generated mob registry once a world is available.
            GeneratedMobRegistry.getInstance()
                    .initializeIfNeeded(client);

            // Undo has three outcomes: a pose change applied locally, a lifecycle change that the
            // server must carry out (hence the payload), or nothing left in the history.
            if (undoPressed && !freecamActive && client.field_1755 == null && client.field_1724 != null) {
                ClientPoseState.UndoResult result = ClientPoseState.undo();
                if (result == ClientPoseState.UndoResult.POSE_APPLIED) {
                    client.field_1724.method_7353(class_2561.method_30163("Mannequin: Undo"), true);
                } else if (result == ClientPoseState.UndoResult.LIFECYCLE_REQUESTED) {
                    // Lifecycle undo is carried out by the server.
                    ClientPlayNetworking.send(new UndoLifecyclePayload());
                    client.field_1724.method_7353(class_2561.method_30163("Mannequin: Undo"), true);
                } else {
                    client.field_1724.method_7353(class_2561.method_30163("Mannequin: Nothing to undo"), true);
                }
            }

            if (redoPressed && !freecamActive && client.field_1755 == null && client.field_1724 != null) {
                ClientPoseState.UndoResult result = ClientPoseState.redo();
                if (result == ClientPoseState.UndoResult.POSE_APPLIED) {
                    client.field_1724.method_7353(class_2561.method_30163("Mannequin: Redo"), true);
                } else if (result == ClientPoseState.UndoResult.LIFECYCLE_REQUESTED) {
                    ClientPlayNetworking.send(new RedoLifecyclePayload());
                    client.field_1724.method_7353(class_2561.method_30163("Mannequin: Redo"), true);
                } else {
                    client.field_1724.method_7353(class_2561.method_30163("Mannequin: Nothing to redo"), true);
                }
            }

            // Reset-all is checked first, and reset-part is an else-if, so pressing both on one
            // tick resets everything and ignores reset-part. Reset-all needs currentEntity, while
            // reset-part needs hasSelection.
            if (resetAllPressed && !freecamActive && client.field_1755 == null) {
                if (client.field_1724 != null) {
                    if (ClientPoseState.currentEntity != null) {
                        ClientPoseState.resetAllTransforms();
                        client.field_1724.method_7353(class_2561.method_30163("Mannequin: Reset all transforms"), true);
                    } else {
                        client.field_1724.method_7353(class_2561.method_30163("Mannequin: No selected entity"), true);
                    }
                }
            } else if (resetPartPressed && !freecamActive && client.field_1755 == null && client.field_1724 != null) {
                if (ClientPoseState.hasSelection()) {
                    ClientPoseState.resetCurrentPartTransforms();
                    client.field_1724.method_7353(class_2561.method_30163("Mannequin: Reset current part"), true);
                } else {
                    client.field_1724.method_7353(class_2561.method_30163("Mannequin: No selected part"), true);
                }
            }

            // Quick save is not gated on freecam. It runs with no screen set, or inside
            // ShotManagerScreen while no text field is being edited, and never while a preview
            // capture is pending.
            if (quickSavePressed && client.field_1724 != null && client.field_1687 != null && !ShotManagerScreen.hasPendingPreviewCapture()) {
                if (client.field_1755 == null) {
                    ShotManagerScreen.handleQuickSaveKeybind(client);
                } else if (client.field_1755 instanceof ShotManagerScreen shotManager
                    && !shotManager.isEditingTextInput()) {
                    ShotManagerScreen.handleQuickSaveKeybind(client);
                }
            }

            // The count comes from the clipboard after copyCrowdToClipboard, so 1 entry posts
            // "Copied 1 mannequin" and 3 post "Copied 3 mannequins".
            if (copyPressed && !freecamActive && client.field_1755 == null && client.field_1724 != null) {
                if (ClientPoseState.getSelectedEntityCount() > 0) {
                    ClientPoseState.copyCrowdToClipboard();
                    int count = ClientPoseState.getCrowdClipboard().size();
                    client.field_1724.method_7353(class_2561.method_30163("Copied " + count + (count == 1 ? " mannequin" : " mannequins")), true);
                }
            }

            // Clipboard ids are filtered to those that still resolve to a PoseableEntity through
            // method_8469. For clipboard [5, 9] with 9 gone, only [5] is sent and "Pasted 1
            // mannequin" is posted; selecting the copies waits for BulkDuplicateResultPayload.
            if (pastePressed && !freecamActive && client.field_1755 == null && client.field_1724 != null) {
                List<Integer> clipboard = ClientPoseState.getCrowdClipboard();
                if (!clipboard.isEmpty() && client.field_1687 != null) {
                    List<Integer> entityIds = new ArrayList<>();
                    for (int eid : clipboard) {
                        class_1297 raw = client.field_1687.method_8469(eid);
                        if (raw instanceof PoseableEntity) {
                            entityIds.add(eid);
                        }
                    }
                    if (!entityIds.isEmpty()) {
                        ClientPlayNetworking.send(new BulkDuplicatePayload(entityIds));
                        ClientPoseState.pushLifecycleUndoMarker();
                        client.field_1724.method_7353(class_2561.method_30163("Pasted " + entityIds.size() + (entityIds.size() == 1 ? " mannequin" : " mannequins")), true);
                    }
                }
            }

            // The ids come from getOperationTargetEntities rather than from the raw selected-id
            // list, and the selection is cleared right after sending so it does not point at
            // entities being removed.
            if (deletePressed && !freecamActive && client.field_1755 == null && client.field_1724 != null) {
                if (ClientPoseState.getSelectedEntityCount() > 0) {
                    List<Integer> entityIds = new ArrayList<>();
                    for (PoseableEntity target : ClientPoseState.getOperationTargetEntities()) {
                        entityIds.add(target.method_5628());
                    }
                    if (!entityIds.isEmpty()) {
                        ClientPlayNetworking.send(new BulkDeletePayload(entityIds));
                        ClientPoseState.pushLifecycleUndoMarker();
                        ClientPoseState.clearSelection();
                        client.field_1724.method_7353(class_2561.method_30163("Deleted " + entityIds.size() + (entityIds.size() == 1 ? " mannequin" : " mannequins")), true);
                    }
                }
            }

            // The target is the current entity, or else the hovered mannequin. The requested state
            // is the inverse of the entity's current isNpcLocked value, and the posted text shows
            // that requested state before any reply arrives.
            if (lockPressed && !freecamActive && client.field_1755 == null) {
                PoseableEntity lockTarget = ClientPoseState.currentEntity;
                if (lockTarget == null) {
                    lockTarget = getHoveredPoseableEntity(client);
                }

                if (lockTarget != null) {
                    boolean newLocked = !lockTarget.isNpcLocked();
                    // Property 7 is the NPC lock flag.
                    ClientPlayNetworking.send(new NpcPropertyPayload(
                        lockTarget.method_5628(),
                        NpcPropertyPayload.PROPERTY_LOCKED,
                        newLocked ? 1 : 0
                    ));
                    client.field_1724.method_7353(class_2561.method_30163("Mannequin: " + (newLocked ? "locked" : "unlocked")), true);
                }
            }

            // Reset-drag takes priority but only acts during a drag. When no drag is active, the
            // gizmo key is checked instead, and that key also cancels a drag rather than changing
            // the mode.
            if (resetActiveDragPressed && !freecamActive && client.field_1755 == null && GizmoInteractionHandler.isDraggingGizmo()) {
                GizmoInteractionHandler.cancelDrag();
            } else if (gizmoPressed && !freecamActive && client.field_1755 == null) {
                if (GizmoInteractionHandler.isDraggingGizmo()) {
                    GizmoInteractionHandler.cancelDrag();
                } else if (ClientPoseState.getSelectedEntityCount() == 0) {
                    // Keep empty-selection safety mode pinned to SELECT until selection exists.
                    ClientPoseState.currentMode = GizmoMode.SELECT;
                } else if (ClientPoseState.currentMode == GizmoMode.SELECT) {
                    ClientPoseState.currentMode = GizmoMode.TRANSLATE;
                } else if (ClientPoseState.currentMode == GizmoMode.TRANSLATE) {
                    ClientPoseState.currentMode = GizmoMode.ROTATE;
                } else {
                    ClientPoseState.currentMode = GizmoMode.SELECT;
                }
            }

            // Open Render Export Review screen.
            if (renderExportPressed) {
                if (client.field_1724 != null && client.field_1687 != null
                    && !ShotManagerScreen.hasPendingPreviewCapture()
                    && !RenderExportController.hasPendingExport()
                    && !(client.field_1755 instanceof RenderExportReviewScreen)) {
                    if (client.field_1755 instanceof ShotManagerScreen sm && sm.isEditingTextInput()) {
                        // Don't trigger while typing in the Shot Manager text fields
                    } else {
                        // The screen is set before the capture starts, so the callback can test by
                        // identity whether this exact screen is still open when the images arrive.
                        RenderExportReviewScreen reviewScreen =
                            new RenderExportReviewScreen();
                        client.method_1507(reviewScreen);
                        RenderExportController.freezePlayerForExport(client);
                        RenderExportController.startReviewCapture(client, images -> {
                            // The callback's work is posted through client.execute. If the user
                            // has since left this review screen, each non-null LazyExport is
                            // closed instead of being handed over.
                            if (images == null || client == null) return;
                            client.execute(() -> {
                                if (client.field_1755 == reviewScreen) {
                                    reviewScreen.acceptCapturedImages(images);
                                } else {
                                    for (RenderExportController.LazyExport lazyExport : images.values()) {
                                        if (lazyExport != null) {
                                            lazyExport.close();
                                        }
                                    }
                                }
                            });
                        });
                    }
                }
            }

            // Open shot manager directly from keybind.
            if (shotManagerPressed) {
                // Toggles the shot manager: it closes if open and opens only when no screen is
                // set; any other screen leaves the key without effect.
                if (client.field_1724 != null && client.field_1687 != null && !ShotManagerScreen.hasPendingPreviewCapture()) {
                    if (client.field_1755 instanceof ShotManagerScreen sm && sm.isEditingTextInput()) {
                        // Don't trigger while typing in the Shot Manager text fields
                    } else {
                        if (client.field_1755 instanceof ShotManagerScreen) {
                            client.method_1507(null);
                        } else if (client.field_1755 == null) {
                            client.method_1507(new ShotManagerScreen());
                        }
                    }
                }
            }

            if (toggleFreecamPressed) {
                if (client.field_1724 != null && client.field_1687 != null && !ShotManagerScreen.hasPendingPreviewCapture()) {
                    // With no screen set, freecam is toggled directly. Inside ShotManagerScreen
                    // the toggle goes to the screen, unless a text field is being edited.
                    if (client.field_1755 == null) {
                        FreecamController.toggle(client);
                    } else if (client.field_1755 instanceof ShotManagerScreen sm && !sm.isEditingTextInput()) {
                        sm.toggleFreecamFromKeybind();
                    }
                }
            }

            // Camera lock only acts while freecam is active and no screen is set.
            if (lockFreecamPressed && FreecamController.isActive() && client.field_1755 == null) {
                FreecamController.toggleCameraLock(client);
            }

            if (toggleReferenceWindowPressed) {
                // The reference-window and overlay-visibility keys also work from
                // OverlayPickerScreen, which the overlay panel key below does not allow.
                boolean canToggleReferenceWindow = (client.field_1755 == null || client.field_1755 instanceof OverlayPickerScreen)
                    || (client.field_1755 instanceof ShotManagerScreen sm && !sm.isEditingTextInput());
                if (canToggleReferenceWindow) {
                    ReferenceWindowState.toggleVisible();
                }
            }

            if (overlayVisibilityPressed) {
                boolean canToggleOverlayVisibility = (client.field_1755 == null || client.field_1755 instanceof OverlayPickerScreen)
                    || (client.field_1755 instanceof ShotManagerScreen sm && !sm.isEditingTextInput());
                if (canToggleOverlayVisibility) {
                    CompositionOverlayHud.toggleVisibility();
                }
            }

            if (overlaysPressed) {
                // Opens a new OverlayPickerScreen, replacing ShotManagerScreen if that is the open
                // screen; while the picker itself is open, this condition is false and the key
                // does nothing.
                boolean canToggleOverlayPanel = client.field_1755 == null
                    || (client.field_1755 instanceof ShotManagerScreen sm && !sm.isEditingTextInput());
                if (canToggleOverlayPanel) {
                    client.method_1507(new OverlayPickerScreen());
                }
            }

            if (npcManagerPressed) {
                // True for every screen except a NpcManagerScreen that is being typed into; the
                // branches below still act only when NpcManagerScreen is open (close it) or no
                // screen is set (open it).
                boolean canToggleNpcManager = client.field_1755 == null
                    || !(client.field_1755 instanceof NpcManagerScreen nm && nm.isTypingIntoField());
                if (canToggleNpcManager) {
                    if (client.field_1755 instanceof NpcManagerScreen) {
                        client.method_1507(null);
                    } else if (client.field_1755 == null) {
                        client.method_1507(new NpcManagerScreen());
                    }
                }
            }

            if (configPressed) {
                boolean canToggleConfig = client.field_1755 == null
                    || (client.field_1755 instanceof ConfigScreen cs && !cs.isListeningForKeybind())
                    || (client.field_1755 instanceof ShotManagerScreen sm && !sm.isEditingTextInput());
                // An open ConfigScreen is closed through its own method_25419 unless it is waiting
                // for a keybind; with no screen set, a new ConfigScreen opens.
                if (client.field_1755 instanceof ConfigScreen && canToggleConfig) {
                    client.field_1755.method_25419();
                } else if (client.field_1755 == null && canToggleConfig) {
                    client.method_1507(new ConfigScreen());
                }
            }
        });
    }

    /**
     * Both hover fields are set to -1 at the start of every call, so a hover from an earlier tick
     * never survives a tick in which a screen, freecam or the disabled state blocks picking.
     */
    private static void updateCrosshairPartHover(class_310 client) {
        ClientPoseState.hoveredEntityId = -1;
        ClientPoseState.hoveredPartIndex = -1;

        if (client.field_1724 == null || client.field_1687 == null || client.field_1755 != null) {
            return;
        }
        if (FreecamController.isActive() || ModDisableState.isDisabled()) {
            return;
        }

        ClientEntityInteraction.PickResult pick = ClientEntityInteraction.pickLeftClickSelectionPreviewFromView();
        // A hover is recorded only when the pick has an entity and a part index of 0 or more;
        // otherwise the fields stay at -1.
        if (pick != null && pick.entity != null && pick.partIndex >= 0) {
            ClientPoseState.hoveredEntityId = pick.entity.method_5628();
            ClientPoseState.hoveredPartIndex = pick.partIndex;
        }
    }

    // HUD Rendering Methods
    private static void renderFreecamStatus(class_332 context) {
        // Draws nothing unless freecam is active and no export is pending; it also skips when
        // client.field_1690.field_1842 is set, as the lock indicator and mode hint do.
        class_310 client = class_310.method_1551();
        if (!FreecamController.isActive() || shouldHideCameraOverlayHud()) {
            return;
        }
        if (client.field_1690.field_1842) {
            return;
        }
        if (client.field_1724 == null || client.field_1772 == null) {
            return;
        }

        int centerX = client.method_22683().method_4486() / 2;
        int screenHeight = client.method_22683().method_4502();

        if (FreecamController.isCameraLocked()) {
            String lockText = "🔒 Camera Locked";
            int lx = 6;
            // The lock line sits in the bottom-left corner, one font field_2000 plus 6 pixels
            // above the bottom edge.
            int ly = screenHeight - client.field_1772.field_2000 - 6;
            drawHudStrokedText(context, lockText, lx, ly, 0xFFFF5555);
        }

        // Toasts stack upward from 47 pixels above the bottom, each step being field_2000 + 2.
        // With height 480 and field_2000 of 9, rotation sits at 433, FOV at 422 and tilt at 411; a
        // toast that is hidden leaves its slot to the next one.
        int stackedToastY = screenHeight - 47;

        if (FreecamController.shouldShowRotationToast() && PoselyConfig.showRotationToast) {
            String rotText = String.format("Yaw: %.1f°  Pitch: %.1f°", 
                FreecamController.getCameraYaw(), 
                FreecamController.getCameraPitch()
            );
            int rx = centerX - client.field_1772.method_1727(rotText) / 2;
            drawHudStrokedText(context, rotText, rx, stackedToastY, 0xFFF3E39E);
            stackedToastY -= client.field_1772.field_2000 + 2;
        }

        if (FreecamController.shouldShowFovToast() && PoselyConfig.showFovToast) {
            String fovText = String.format("FOV: %.0f°", FreecamController.getCameraFov());
            int fx = centerX - client.field_1772.method_1727(fovText) / 2;
            drawHudStrokedText(context, fovText, fx, stackedToastY, 0xFFF3E39E);
            stackedToastY -= client.field_1772.field_2000 + 2;
        }

        float tilt = FreecamController.getCurrentTilt();
        // Tilt is shown only when it is nonzero and enabled in the config, and it is always the
        // topmost of the shown toasts.
        if (tilt != 0.0f && PoselyConfig.showTiltHud) {
            String tiltText = String.format("Tilt: %.1f°", tilt);
            int tx = centerX - client.field_1772.method_1727(tiltText) / 2;
            drawHudStrokedText(context, tiltText, tx, stackedToastY, 0xFFF3E39E);
        }
    }

    private static boolean shouldHideCameraOverlayHud() {
        // The camera HUD is hidden while an export is pending, so that state is tied to
        // RenderExportController.hasPendingExport.
        return RenderExportController.hasPendingExport();
    }

    // Number formatting helper for HUD drag values:
    // - always uses '.' decimal separator
    private static DecimalFormat createSignedDecimalFormat(String pattern) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ROOT);
        DecimalFormat format = new DecimalFormat(pattern, symbols);
        // Grouping is turned off, so 1234.5 prints as "+1234.5" rather than with a thousands
        // separator.
        format.setGroupingUsed(false);
        return format;
    }

    /**
     * Draws the current drag amount just below the screen centre while a gizmo drag is active,
     * with the axis letter and its axis colour.
     */
    private static void renderGizmoDragValue(class_332 context) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1772 == null) {
            return;
        }

        if (!GizmoInteractionHandler.isDraggingGizmo()) {
            return;
        }

        int axis = GizmoInteractionHandler.getDraggedAxis();
        // Only axes 0, 1 and 2 have a letter and a colour; any other value draws nothing.
        if (axis < 0 || axis > 2) {
            return;
        }

        float delta = GizmoInteractionHandler.getDragDisplayDelta();

        String axisName = axis == 0 ? "X" : axis == 1 ? "Y" : "Z";
        boolean rotate = GizmoInteractionHandler.getDragDisplayMode() == GizmoMode.ROTATE;
        String valueText;
        if (rotate) {
            // For rotation, the display delta is converted from radians to degrees before
            // formatting, so 0.5 becomes 28.6478... and prints as "X: +28.6°".
            float degrees = (float) Math.toDegrees(delta);
            valueText = axisName + ": " + DRAG_ROTATION_FORMAT.format(degrees) + "°";
        } else {
            valueText = axisName + ": " + DRAG_TRANSLATION_FORMAT.format(delta);
        }
        int color = switch (axis) {
            case 0 -> 0xFFEA3C62;
            case 1 -> 0xFF9FD804;
            default -> 0xFF30A3E5;
        };

        int centerX = client.method_22683().method_4486() / 2;
        // The readout sits 14 pixels below the vertical centre, and the lock indicator sits 20
        // pixels above it, so the two never overlap.
        int y = (client.method_22683().method_4502() / 2) + 14;
        int x = centerX - client.field_1772.method_1727(valueText) / 2;

        class_2561 text = class_2561.method_30163(valueText);
        // Four black copies offset by one pixel in each direction, drawn before the coloured copy,
        // form a one-pixel outline around the text.
        context.method_51439(client.field_1772, text, x - 1, y, 0xFF000000, false);
        context.method_51439(client.field_1772, text, x + 1, y, 0xFF000000, false);
        context.method_51439(client.field_1772, text, x, y - 1, 0xFF000000, false);
        context.method_51439(client.field_1772, text, x, y + 1, 0xFF000000, false);
        context.method_51439(client.field_1772, text, x, y, color, false);
    }

    /**
     * Draws bottom-left lines: the crowd count on the lowest line and, if enabled, the hovered
     * mannequin's id just above it.
     */
    private static void renderHoveredEntityId(class_332 context) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null || client.field_1772 == null) {
            return;
        }
        int paddingLeft = 10;
        int paddingBottom = 10;
        int bottomY = client.method_22683().method_4502() - paddingBottom;
        int lineY = bottomY - client.field_1772.field_2000;

        // Display selection count if multiple entities are selected (crowd selection)
        int selectedEntityCount = ClientPoseState.getSelectedEntityCount();
        // With height 480 and field_2000 of 9, bottomY is 470 and the crowd line is at 461; the id
        // line then moves up to 461 - 12 = 449, and without a crowd it takes 461 itself.
        if (selectedEntityCount > 1) {
            String crowdText = "Crowd Selected: " + selectedEntityCount;
            drawHudStrokedText(context, crowdText, paddingLeft, lineY, 0xFFDA6025);
            lineY -= client.field_1772.field_2000 + 3;  // 3px spacing between lines
        }

        // Display hovered entity ID (only if enabled and user is looking at something)
        if (!ClientPoseState.showHoverEntityIdUi) {
            return;
        }
        PoseableEntity hovered = getHoveredPoseableEntity(client);
        if (hovered == null) {
            return;
        }

        String valueText = "Mannequin ID: " + hovered.method_5628();
        drawHudStrokedText(context, valueText, paddingLeft, lineY, 0xFFF3E39E);
    }

    /**
     * Draws text with the same one-pixel black outline as the drag readout; all other HUD text in
     * this class except the mode hint goes through here.
     */
    private static void drawHudStrokedText(class_332 context, String valueText, int x, int y, int color) {
        class_310 client = class_310.method_1551();
        class_2561 text = class_2561.method_30163(valueText);
        context.method_51439(client.field_1772, text, x - 1, y, 0xFF000000, false);
        context.method_51439(client.field_1772, text, x + 1, y, 0xFF000000, false);
        context.method_51439(client.field_1772, text, x, y - 1, 0xFF000000, false);
        context.method_51439(client.field_1772, text, x, y + 1, 0xFF000000, false);
        context.method_51439(client.field_1772, text, x, y, color, false);
    }

    /**
     * Shows a lock icon above the crosshair when the hovered mannequin is locked as a whole, or
     * when its hovered part is locked.
     */
    private static void renderLockedIndicator(class_332 context) {
        class_310 client = class_310.method_1551();
        if (client.field_1690.field_1842) {
            return;
        }
        if (client.field_1724 == null || client.field_1772 == null) {
            return;
        }

        PoseableEntity hovered = getHoveredPoseableEntity(client);
        if (hovered == null) {
            return;
        }

        boolean locked = hovered.isNpcLocked();
        // The part lock is checked only if hoveredEntityId names the same entity that
        // getHoveredPoseableEntity returned, because that method may resolve through field_1765 to
        // a different entity than the part pick did.
        if (!locked && ClientPoseState.hoveredEntityId == hovered.method_5628() && ClientPoseState.hoveredPartIndex >= 0) {
            // The part index is mapped to the part id of the hovered entity's rig, since part
            // locks are keyed by entity id and part id.
            String partId = PoseRigs.forEntity(hovered).getPartId(ClientPoseState.hoveredPartIndex);
            locked = ClientPoseState.isPartLocked(hovered.method_5628(), partId);
        }
        if (!locked) {
            return;
        }

        int centerX = client.method_22683().method_4486() / 2;
        int y = (client.method_22683().method_4502() / 2) - 20;
        String lockText = "🔒 Locked";
        int x = centerX - client.field_1772.method_1727(lockText) / 2;

        drawHudStrokedText(context, lockText, x, y, LOCKED_COLOR);
    }

    /**
     * Shows the three-line mode hint near the top centre, only while no screen is set and at least
     * one entity is selected, fading out on the schedule set by updateModeHintActivityState.
     */
    private static void renderModeHintAboveHotbar(class_332 context) {
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        if (client.field_1690.field_1842) {
            return;
        }
        if (client.field_1724 == null || client.field_1772 == null) {
            return;
        }
        if (client.field_1755 != null || ClientPoseState.getSelectedEntityCount() == 0) {
            return;
        }

        // Opacity behavior:
        // - 2.5s total visibility
        // - solid appearance for 1.75s
        // - fade only during the final 0.75s
        float alpha = modeHintAlpha(System.currentTimeMillis());
        if (alpha <= 0.0f) {
            return;
        }

        // Split mode hint lines:
        // "Current mode:" then one bracketed token per mode with the active token highlighted,
        // then "Press \"<keybind>\" to change!" using the configured keybind label.
        class_5250 lineOne = class_2561.method_43470("Current mode:");
        class_5250 lineThree = class_2561.method_43470("Press \"")
            .method_10852(class_2561.method_43470(PoselyConfig.TOGGLE_GIZMO_MODE.getDisplayString()))
            .method_10852(class_2561.method_43470("\" to change!"));
        int centerX = client.method_22683().method_4486() / 2;
        // Fixed placement: the mode hint is anchored to a fixed top Y
        int lineOneY = MODE_HINT_TOP_Y;

        int lineTwoY = lineOneY + client.field_1772.field_2000 + 2;
        int lineThreeY = lineTwoY + client.field_1772.field_2000 + 2;

        int lineOneX = centerX - (client.field_1772.method_27525(lineOne) / 2);
        int lineThreeX = centerX - (client.field_1772.method_27525(lineThree) / 2);
        // The float alpha is mapped to a 0..255 byte, so 0.5 gives (int) 127.5 = 127, and white
        // becomes 0x7FFFFFFF.
        int alphaChannel = Math.clamp((int)(alpha * 255.0f), 0, 255);
        int whiteWithAlpha = (alphaChannel << 24) | 0xFFFFFF;

        context.method_27535(client.field_1772, lineOne, lineOneX, lineOneY, whiteWithAlpha);
        renderModeTokensLine(context, client, centerX, lineTwoY, alphaChannel);
        context.method_27535(client.field_1772, lineThree, lineThreeX, lineThreeY, whiteWithAlpha);
    }

    /**
     * Centres the token row by measuring all three tokens plus two spaces before drawing any of
     * them, then drawing left to right from centerX minus half that width.
     */
    private static void renderModeTokensLine(class_332 context, class_310 client, int centerX, int y, int alphaChannel) {
        int spacing = client.field_1772.method_1727(" ");
        int totalWidth = modeTokenWidth(client, GizmoMode.SELECT)
            + spacing
            + modeTokenWidth(client, GizmoMode.TRANSLATE)
            + spacing
            + modeTokenWidth(client, GizmoMode.ROTATE);
        int x = centerX - (totalWidth / 2);

        x = drawModeToken(context, client, GizmoMode.SELECT, x, y, alphaChannel);
        x += spacing;
        x = drawModeToken(context, client, GizmoMode.TRANSLATE, x, y, alphaChannel);
        x += spacing;
        drawModeToken(context, client, GizmoMode.ROTATE, x, y, alphaChannel);
    }

    /**
     * Must build the label exactly as drawModeToken does, with the same class_124 formatting on
     * the active mode, or the measured width would differ from the drawn width and the row would
     * sit off centre.
     */
    private static int modeTokenWidth(class_310 client, GizmoMode mode) {
        class_2561 open = class_2561.method_43470("[");
        class_2561 close = class_2561.method_43470("]");
        class_2561 label = mode == ClientPoseState.currentMode
            ? class_2561.method_43470(mode.displayName()).method_27695(class_124.field_1067, class_124.field_1073)
            : class_2561.method_43470(mode.displayName());
        return client.field_1772.method_27525(open) + client.field_1772.method_27525(label) + client.field_1772.method_27525(close);
    }

    /**
     * Draws "[", the label and "]" in the mode's colour at the given alpha, and returns the x just
     * past the closing bracket so the caller can chain the next token.
     */
    private static int drawModeToken(class_332 context, class_310 client, GizmoMode mode, int x, int y, int alphaChannel) {
        int color = withAlpha(modeRgb(mode), alphaChannel);
        class_2561 open = class_2561.method_43470("[");
        class_2561 close = class_2561.method_43470("]");
        class_2561 label = mode == ClientPoseState.currentMode
            ? class_2561.method_43470(mode.displayName()).method_27695(class_124.field_1067, class_124.field_1073)
            : class_2561.method_43470(mode.displayName());

        context.method_27535(client.field_1772, open, x, y, color);
        x += client.field_1772.method_27525(open);
        context.method_27535(client.field_1772, label, x, y, color);
        x += client.field_1772.method_27525(label);
        context.method_27535(client.field_1772, close, x, y, color);
        x += client.field_1772.method_27525(close);
        return x;
    }

    /**
     * The alpha is clamped and the RGB is masked to 24 bits, so any alpha already in rgb is
     * replaced; withAlpha(0x30A3E5, 300) gives 0xFF30A3E5.
     */
    private static int withAlpha(int rgb, int alphaChannel) {
        return (Math.clamp(alphaChannel, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    private static int modeRgb(GizmoMode mode) {
        // A switch expression over the enum must cover every constant, so adding a GizmoMode
        // without a colour here fails to compile.
        return switch (mode) {
            case SELECT -> MODE_SELECT_COLOR;
            case TRANSLATE -> MODE_TRANSLATE_COLOR;
            case ROTATE -> MODE_ROTATE_COLOR;
        };
    }

    /**
     * Restarts the hint timer when a selection appears, when the selected ids change, when the
     * mode changes, or when the timer is zero while a selection exists. An empty selection zeroes
     * the timer, and the previous-tick values are recorded every call.
     */
    private static void updateModeHintActivityState() {
        boolean hasSelection = ClientPoseState.getSelectedEntityCount() > 0;
        int selectionSignature = computeSelectionSignature();
        GizmoMode currentMode = ClientPoseState.currentMode;

        if (!hasSelection) {
            lastModeHintActivityMs = 0L;
        } else {
            long now = System.currentTimeMillis();
            if (!lastModeHintHadSelection
                || selectionSignature != lastModeHintSelectionSignature
                || currentMode != lastModeHintMode
                || lastModeHintActivityMs == 0L) {
                // Restart the hint when the selection or mode changes
                lastModeHintActivityMs = now;
            }
        }

        lastModeHintHadSelection = hasSelection;
        lastModeHintSelectionSignature = selectionSignature;
        lastModeHintMode = currentMode;
    }

    /**
     * Uses the same 31-multiplier fold as List.hashCode, so it depends on order: [3, 7] gives 31 *
     * 34 + 7 = 1061, while [7, 3] gives 31 * 38 + 3 = 1181.
     */
    private static int computeSelectionSignature() {
        int signature = 1;
        for (int entityId : ClientPoseState.getSelectedEntityIds()) {
            signature = 31 * signature + entityId;
        }
        return signature;
    }

    /**
     * Elapsed 1000 ms gives 1.0; 2000 ms is 250 ms into the fade and gives 1 - 250/750 ≈ 0.667;
     * 2500 ms or more gives 0. A negative elapsed value falls under the solid case and gives 1.0.
     */
    private static float modeHintAlpha(long nowMs) {
        if (lastModeHintActivityMs <= 0L) {
            return 0.0f;
        }
        long elapsed = nowMs - lastModeHintActivityMs;
        if (elapsed >= MODE_HINT_HIDE_AFTER_MS) {
            return 0.0f;
        }
        if (elapsed <= MODE_HINT_SOLID_DURATION_MS) {
            return 1.0f;
        }

        long fadeElapsed = elapsed - MODE_HINT_SOLID_DURATION_MS;
        return 1.0f - (fadeElapsed / (float) MODE_HINT_FADE_DURATION_MS);
    }

    /**
     * Prefers field_1765 when it is a class_3966 whose method_17783 is class_240.field_1331 and
     * whose method_17782 is a PoseableEntity. Otherwise it falls back to the hoveredEntityId from
     * the part pick, which must still resolve and pass method_5805.
     */
    private static PoseableEntity getHoveredPoseableEntity(class_310 client) {
        if (client.field_1765 instanceof class_3966 entityHitResult
            && entityHitResult.method_17783() == class_239.class_240.field_1331
            && entityHitResult.method_17782() instanceof PoseableEntity hovered) {
            return hovered;
        }

        if (client.field_1724 != null && client.field_1687 != null && ClientPoseState.hoveredEntityId >= 0) {
            class_1297 hoveredEntity = client.field_1687.method_8469(ClientPoseState.hoveredEntityId);
            if (hoveredEntity instanceof PoseableEntity poseable && poseable.method_5805()) {
                return poseable;
            }
        }

        return null;
    }

    /**
     * Ages the pending selection by one tick for each tick a world exists, and selects the
     * duplicates once all of them resolve or after MAX_WAIT_TICKS, whichever comes first. On
     * timeout only the ids that resolve get selected, and the text is posted only when at least
     * one was selected.
     */
    private static void tickPendingDuplicateSelection(class_310 client) {
        if (pendingDuplicateSelection == null || client.field_1687 == null) {
            return;
        }

        pendingDuplicateSelection.ageTicks++;

        boolean ready = areDuplicateEntitiesAvailable(client, pendingDuplicateSelection.entityIds);
        boolean expired = pendingDuplicateSelection.ageTicks >= PendingDuplicateSelection.MAX_WAIT_TICKS;
        if (!ready && !expired) {
            return;
        }

        int selectedCount = ClientPoseState.selectRootEntitiesByIds(pendingDuplicateSelection.entityIds);
        // Cleared after a single attempt, so an expired or partial selection is never retried.
        pendingDuplicateSelection = null;

        if (selectedCount > 0 && client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_30163("Duplicated " + selectedCount + (selectedCount == 1 ? " mannequin" : " mannequins")), true);
        }
    }

    /**
     * Fails on the first id that does not resolve to a PoseableEntity or whose method_31481 is
     * true; an empty list counts as available.
     */
    private static boolean areDuplicateEntitiesAvailable(class_310 client, List<Integer> entityIds) {
        for (int entityId : entityIds) {
            class_1297 raw = client.field_1687.method_8469(entityId);
            if (!(raw instanceof PoseableEntity poseable) || poseable.method_31481()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the server's results to the local entities, then reports rejected targets unless the
     * batch came from undo or redo history.
     */
    private static void applyAbsoluteRootTransformResults(BulkAbsoluteRootTransformResultPayload payload) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || payload == null || payload.results().isEmpty()) {
            return;
        }

        // The queue entry is taken only after the null and empty checks, so an ignored payload
        // leaves the queue unchanged for the next result.
        AbsoluteRootBatchSource batchSource = dequeuePendingAbsoluteRootBatch();
        int rejectedCount = 0;
        for (BulkAbsoluteRootTransformResultPayload.Result result : payload.results()) {
            if (result == null) {
                continue;
            }

            class_1297 raw = client.field_1687.method_8469(result.entityId());
            if (raw instanceof PoseableEntity poseable && !poseable.method_31481()) {
                int localRevision = poseable.getRootTransformRevision();
                // Rejected results are always applied, replacing the local transform with the
                // payload's values; accepted ones apply only if their revision is not older than
                // the local one. With local revision 5, an accepted result at 4 is skipped, while
                // a rejected result at 4 is applied.
                boolean shouldApply = !result.accepted() || result.revision() >= localRevision;
                if (shouldApply) {
                    poseable.applyAbsoluteRootTransform(
                        result.x(),
                        result.y(),
                        result.z(),
                        result.poseX(),
                        result.poseY(),
                        result.poseZ(),
                        result.revision()
                    );
                    // The scale is applied only when it is finite and positive; NaN, infinity,
                    // zero or a negative value keeps the current scale.
                    if (Float.isFinite(result.scale()) && result.scale() > 0f) {
                        poseable.setPoseScale(result.scale());
                    }
                }
            }

            // A rejection is counted even when its entity no longer resolves locally, so the count
            // reflects the whole payload.
            if (!result.accepted()) {
                rejectedCount++;
            }
        }

        // No rejection toast for history replay (undo/redo) batches;
        // only drag batches report targets changed before release.
        if (batchSource != AbsoluteRootBatchSource.HISTORY
            && rejectedCount > 0
            && client.field_1724 != null) {
            String message = rejectedCount == 1
                ? "Mannequin: 1 drag target was changed before release"
                : "Mannequin: " + rejectedCount + " drag targets were changed before release";
            client.field_1724.method_7353(class_2561.method_30163(message), true);
        }
    }

    /**
     * Tags each batch enqueued through enqueuePendingAbsoluteRootBatch, so that
     * applyAbsoluteRootTransformResults can tell history replays from other batches.
     */
    @Environment(EnvType.CLIENT)
    public enum AbsoluteRootBatchSource {
        DRAG,
        HISTORY,
        UNKNOWN
    }

    /**
     * Ids of freshly duplicated entities waiting to appear in the world, with the number of ticks
     * spent waiting so far.
     */
    @Environment(EnvType.CLIENT)
    private static final class PendingDuplicateSelection {
        /**
         * At the 60th counted tick the wait ends and whichever duplicates resolve are selected.
         */
        static final int MAX_WAIT_TICKS = 60;
        final List<Integer> entityIds;
        int ageTicks;

        PendingDuplicateSelection(List<Integer> entityIds) {
            // List.copyOf makes an unmodifiable copy, so later changes to the payload's list
            // cannot alter the ids being waited on; it throws on null elements.
            this.entityIds = List.copyOf(entityIds);
        }
    }
}
