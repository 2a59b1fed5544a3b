/*
 * Holds the client's keybinds and its camera and display settings as static state, and stores them
 * in a JSON file in the Fabric config directory. Each keybind is a constant built through the kb
 * helpers and gathered into one array, which findKeybind, load, save and resetAllKeybinds all
 * walk. load lays whatever the file contains over the current values and leaves everything else
 * alone. save writes only non-default keybinds but always writes the camera and display groups.
 * The outline thickness goes through a setter that also passes the stored value to
 * PoseableEntityRenderer, so the renderer gets the value that load read.
 */
package com.zenridor.mannequin.client.config;

import com.zenridor.mannequin.Mannequin;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3532;
import org.lwjgl.glfw.GLFW;

/**
 * Marked client-only for Fabric; together with the private constructor, the class is used only
 * through its static members.
 */
@Environment(EnvType.CLIENT)
public final class PoselyConfig {

    /**
     * Pretty printing writes the file indented over many lines; load uses the same instance to
     * parse it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once, when the class initialises; load and save both use this path, and save
     * replaces the whole file.
     */
    private static final Path FILE_PATH = FabricLoader.getInstance().getConfigDir().resolve("posely_config.json");


    // ── Keybinds by context ────────────────────────────────────────

    // global
    public static final ModKeybind UNDO                     = kb("undo","Undo","global",GLFW.GLFW_KEY_Z,true,false,false);
    /**
     * Arguments run id, display name, context string, key code, then the ctrl, shift and alt
     * flags; the id is also the key under which the binding is stored in the JSON file.
     */
    public static final ModKeybind REDO                     = kb("redo","Redo","global",GLFW.GLFW_KEY_Y,true,false,false);
    public static final ModKeybind RESET_PART               = kb("reset_part","Reset Part","global",GLFW.GLFW_KEY_R,true,false,false);
    /**
     * RESET_PART, RESET_ALL and TOGGLE_GIZMO_MODE share the R key and differ only in modifier
     * flags (Ctrl+R, Ctrl+Shift+R, plain R); CAMERA_RESET_TILT reuses Ctrl+R under the camera
     * context.
     */
    public static final ModKeybind RESET_ALL                = kb("reset_all","Reset All Transforms","global",GLFW.GLFW_KEY_R,true,true,false);
    public static final ModKeybind QUICK_SAVE               = kb("quick_save","Quick Save Shot","global",GLFW.GLFW_KEY_G,true,false,false);
    public static final ModKeybind COPY_CROWD               = kb("copy_crowd","Copy Crowd","global",GLFW.GLFW_KEY_C,true,false,false);
    public static final ModKeybind PASTE_CROWD              = kb("paste_crowd","Paste Crowd","global",GLFW.GLFW_KEY_V,true,false,false);
    public static final ModKeybind DELETE_SELECTED          = kb("delete_selected","Delete Selected","global",GLFW.GLFW_KEY_DELETE,false,false,false);
    public static final ModKeybind TOGGLE_LOCK              = kb("toggle_lock","Toggle Lock","global",GLFW.GLFW_KEY_L,true,false,false);
    public static final ModKeybind TOGGLE_GIZMO_MODE        = kb("toggle_gizmo_mode","Toggle Gizmo Mode","global",GLFW.GLFW_KEY_R,false,false,false);
    /**
     * Plain V and L here; the Ctrl+V and Ctrl+L defaults belong to PASTE_CROWD and TOGGLE_LOCK.
     */
    public static final ModKeybind TOGGLE_FREECAM           = kb("toggle_freecam","Toggle Camera","global",GLFW.GLFW_KEY_V,false,false,false);
    public static final ModKeybind LOCK_FREECAM             = kb("lock_freecam","Lock Camera","global",GLFW.GLFW_KEY_L,false,false,false);
    public static final ModKeybind OPEN_SHOT_MANAGER        = kb("open_shot_manager","Open Shot Manager","global",GLFW.GLFW_KEY_B,false,false,false);
    public static final ModKeybind OPEN_NPC_MANAGER         = kb("open_npc_manager","Open NPC Manager","global",GLFW.GLFW_KEY_M,false,false,false);
    public static final ModKeybind OPEN_RENDER_EXPORT       = kb("open_render_export","Open Export Review","global",GLFW.GLFW_KEY_F7,false,false,false);
    public static final ModKeybind TOGGLE_OVERLAYS          = kb("toggle_overlays","Open Overlay Panel","global",GLFW.GLFW_KEY_O,false,false,false);
    public static final ModKeybind TOGGLE_OVERLAY_VISIBILITY = kb("toggle_overlay_visibility","Show/Hide Active Overlays","global",GLFW.GLFW_KEY_H,false,false,false);
    public static final ModKeybind TOGGLE_REFERENCE_WINDOW  = kb("toggle_reference_window","Toggle Reference Window","global",GLFW.GLFW_KEY_GRAVE_ACCENT,false,false,false);
    public static final ModKeybind OPEN_CONFIG              = kb("open_config","Open Config","global",GLFW.GLFW_KEY_F8,false,false,false);

    /**
     * The key code comes from ModKeybind.mouseAnyButtonCode() rather than a GLFW key constant; the
     * full-body variant below differs from this one only by its alt flag.
     */
    public static final ModKeybind GIZMO_SELECT_SPECIFIC_LIMB = kb("gizmo_select_specific_limb","Select Limb","global", ModKeybind.mouseAnyButtonCode(),false,false,false);
    public static final ModKeybind GIZMO_SELECT_FULL_BODY     = kb("gizmo_select_full_body","Select Root","global", ModKeybind.mouseAnyButtonCode(),false,false,true);
    /**
     * Plain Y, while REDO holds Ctrl+Y.
     */
    public static final ModKeybind RESET_ACTIVE_DRAG          = kb("reset_active_drag","Reset Active Drag","global",GLFW.GLFW_KEY_Y,false,false,false);
    // camera
    public static final ModKeybind CAMERA_RESET_TILT          = kb("camera_reset_tilt","Reset Tilt","camera",GLFW.GLFW_KEY_R,true,false,false);
    /**
     * Camera-context bindings reuse letters that global bindings also use, such as Ctrl+R and Q/E,
     * and are kept apart by their context string.
     */
    public static final ModKeybind CAMERA_TELEPORT            = kb("camera_teleport","Teleport to Player","camera",GLFW.GLFW_KEY_F,true,false,false);
    public static final ModKeybind CAMERA_TILT_LEFT           = kb("camera_tilt_left","Tilt Left","camera",GLFW.GLFW_KEY_Q,false,false,false);
    public static final ModKeybind CAMERA_TILT_RIGHT          = kb("camera_tilt_right","Tilt Right","camera",GLFW.GLFW_KEY_E,false,false,false);

    // screen.shots
    public static final ModKeybind SHOT_PREV        = kb("shot_prev","Previous Shot","screen.shots",GLFW.GLFW_KEY_UP,false,false,false);
    /**
     * Up and Down are the defaults both here and under screen.npc, separated only by context.
     */
    public static final ModKeybind SHOT_NEXT        = kb("shot_next","Next Shot","screen.shots",GLFW.GLFW_KEY_DOWN,false,false,false);
    public static final ModKeybind SHOT_APPLY       = kb("shot_apply","Apply Shot","screen.shots",GLFW.GLFW_KEY_ENTER,false,false,false);
    public static final ModKeybind SHOT_UPDATE      = kb("shot_update","Update Shot","screen.shots",GLFW.GLFW_KEY_U,true,false,false);
    public static final ModKeybind SHOT_DUPLICATE   = kb("shot_duplicate","Duplicate Shot","screen.shots",GLFW.GLFW_KEY_D,true,false,false);

    // screen.npc
    public static final ModKeybind NPC_PREV       = kb("npc_prev","Previous NPC","screen.npc",GLFW.GLFW_KEY_UP,false,false,false);
    public static final ModKeybind NPC_NEXT       = kb("npc_next","Next NPC","screen.npc",GLFW.GLFW_KEY_DOWN,false,false,false);
    /**
     * Same Delete key as the global DELETE_SELECTED, under the screen.npc context.
     */
    public static final ModKeybind NPC_DELETE     = kb("npc_delete","Delete NPC","screen.npc",GLFW.GLFW_KEY_DELETE,false,false,false);
    public static final ModKeybind NPC_RENAME     = kb("npc_rename","Rename NPC","screen.npc",GLFW.GLFW_KEY_F2,false,false,false);
    public static final ModKeybind NPC_GO_TO      = kb("npc_go_to","Go To NPC","screen.npc",GLFW.GLFW_KEY_ENTER,false,false,false);
    public static final ModKeybind NPC_SELECT_ALL = kb("npc_select_all","Select All NPCs","screen.npc",GLFW.GLFW_KEY_A,true,false,false);

    // screen.pose
    public static final ModKeybind POSE_COPY         = kb("pose_copy","Copy Pose","screen.pose",GLFW.GLFW_KEY_C,true,false,false);
    /**
     * Ctrl+C and Ctrl+V match the global COPY_CROWD and PASTE_CROWD defaults, separated by the
     * screen.pose context.
     */
    public static final ModKeybind POSE_PASTE         = kb("pose_paste","Paste Pose","screen.pose",GLFW.GLFW_KEY_V,true,false,false);
    public static final ModKeybind POSE_MIRROR_PART   = kb("pose_mirror_part","Mirror Part","screen.pose",GLFW.GLFW_KEY_M,true,false,false);
    /**
     * M with Ctrl, Ctrl+Shift and Ctrl+Alt gives the three mirror actions distinct defaults.
     */
    public static final ModKeybind POSE_MIRROR_ALL    = kb("pose_mirror_all","Mirror All","screen.pose",GLFW.GLFW_KEY_M,true,true,false);
    public static final ModKeybind POSE_LIVE_MIRROR   = kb("pose_live_mirror","Toggle Live Mirror","screen.pose",GLFW.GLFW_KEY_M,true,false,true);

    // ── Non-keybind settings ───────────────────────────────────────
    public static float cameraDefaultFov         = 70f;
    /**
     * These public fields keep their in-code defaults until load finds matching keys in the file,
     * and any code may assign them directly before save writes them out.
     */
    public static float cameraFovStep            = 2f;
    public static float cameraMoveSpeedMultiplier= 1.0f;
    public static float cameraTiltSpeed          = 1.5f;
    public static float cameraSprintMultiplier   = 3.0f;
    public static float cameraPrecisionMultiplier = 0.15f;
    public static boolean cameraResetFovWithTiltHotkey = false;
    public static boolean showTiltHud            = true;
    public static boolean showFovToast           = true;
    public static boolean showRotationToast      = true;
    public static boolean showHoverOverlay       = true;
    /**
     * Set through setSelectionOutlineThickness rather than directly, so the value passes through
     * class_3532.method_15363 and reaches the renderer.
     */
    public static float selectionOutlineThickness = 0.02f;

    // ── All keybinds array for iteration ───────────────────────────
    private static final ModKeybind[] ALL_KEYBINDS = {
            UNDO, REDO, RESET_PART, RESET_ALL, QUICK_SAVE, COPY_CROWD, PASTE_CROWD,
            DELETE_SELECTED, TOGGLE_LOCK, TOGGLE_GIZMO_MODE, TOGGLE_FREECAM, LOCK_FREECAM,
            OPEN_SHOT_MANAGER, OPEN_NPC_MANAGER, OPEN_RENDER_EXPORT, TOGGLE_OVERLAYS, TOGGLE_OVERLAY_VISIBILITY, TOGGLE_REFERENCE_WINDOW, OPEN_CONFIG,
            GIZMO_SELECT_SPECIFIC_LIMB, GIZMO_SELECT_FULL_BODY, RESET_ACTIVE_DRAG,
            CAMERA_RESET_TILT, CAMERA_TELEPORT, CAMERA_TILT_LEFT, CAMERA_TILT_RIGHT,
            SHOT_PREV, SHOT_NEXT, SHOT_APPLY, SHOT_UPDATE, SHOT_DUPLICATE,
            NPC_PREV, NPC_NEXT, NPC_DELETE, NPC_RENAME, NPC_GO_TO, NPC_SELECT_ALL,
            POSE_COPY, POSE_PASTE, POSE_MIRROR_PART, POSE_MIRROR_ALL, POSE_LIVE_MIRROR
    };

    /**
     * Private so the class is never instantiated; all state is static.
     */
    private PoselyConfig() {}

    /**
     * Returns the same array that load, save and findKeybind walk, not a copy, so a write into it
     * changes what they see. A constant must be listed there to be loaded, saved or reset, and the
     * array is declared after the constants because static initialisers run in text order; if it
     * were placed earlier, its slots would be null.
     */
    public static ModKeybind[] getAllKeybinds() { return ALL_KEYBINDS; }

    /**
     * Linear scan in array order that returns the first binding whose id equals the argument, or
     * null when none matches, so callers must handle null.
     */
    public static ModKeybind findKeybind(String id) {
        for (ModKeybind kb : ALL_KEYBINDS) if (kb.getId().equals(id)) return kb;
        return null;
    }


    // ═══════════════════════════════════════════════════════════════
    // Load / Save
    // ═══════════════════════════════════════════════════════════════

    public static void load() {
        // With no file, every setting keeps its in-code default and the method returns before
        // setSelectionOutlineThickness is reached.
        if (!Files.exists(FILE_PATH)) return;
        try {
            String json = Files.readString(FILE_PATH);
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            // Gson returns null for an empty file, and that case also returns with every value
            // untouched.
            if (root == null) return;

            if (root.has("keybinds")) {
                JsonObject kbObj = root.getAsJsonObject("keybinds");
                for (ModKeybind kb : ALL_KEYBINDS) {
                    // Entries are looked up by each known id, so unknown ids in the file are
                    // ignored and bindings absent from it keep their current values.
                    if (kbObj.has(kb.getId())) {
                        JsonObject e = kbObj.getAsJsonObject(kb.getId());
                        // Each missing field falls back to the binding's current value, so a
                        // partial entry such as {"key": 90} changes only the first key code and
                        // keeps the modifiers and the second and third inputs as they are.
                        int key1 = e.has("key") ? e.get("key").getAsInt() : kb.getKeyCode();
                        boolean c1 = e.has("ctrl") ? e.get("ctrl").getAsBoolean() : kb.requiresCtrl();
                        boolean s1 = e.has("shift") ? e.get("shift").getAsBoolean() : kb.requiresShift();
                        boolean a1 = e.has("alt") ? e.get("alt").getAsBoolean() : kb.requiresAlt();
                        int key2 = e.has("key2") ? e.get("key2").getAsInt() : kb.getSecondKeyCode();
                        boolean c2 = e.has("ctrl2") ? e.get("ctrl2").getAsBoolean() : kb.requiresSecondCtrl();
                        boolean s2 = e.has("shift2") ? e.get("shift2").getAsBoolean() : kb.requiresSecondShift();
                        boolean a2 = e.has("alt2") ? e.get("alt2").getAsBoolean() : kb.requiresSecondAlt();
                        int key3 = e.has("key3") ? e.get("key3").getAsInt() : kb.getThirdKeyCode();
                        boolean c3 = e.has("ctrl3") ? e.get("ctrl3").getAsBoolean() : kb.requiresThirdCtrl();
                        boolean s3 = e.has("shift3") ? e.get("shift3").getAsBoolean() : kb.requiresThirdShift();
                        boolean a3 = e.has("alt3") ? e.get("alt3").getAsBoolean() : kb.requiresThirdAlt();
                        // All twelve values go to one setBinding call after every field has been
                        // read, so a bad field in this entry throws before this binding changes.
                        kb.setBinding(key1, c1, s1, a1, key2, c2, s2, a2, key3, c3, s3, a3);
                    }
                }
            }

            // Camera values are copied field by field, and a key absent from the file leaves that
            // value in place.
            if (root.has("camera")) {
                JsonObject c = root.getAsJsonObject("camera");
                if (c.has("defaultFov")) cameraDefaultFov = c.get("defaultFov").getAsFloat();
                if (c.has("fovStep")) cameraFovStep = c.get("fovStep").getAsFloat();
                if (c.has("moveSpeedMultiplier")) cameraMoveSpeedMultiplier = c.get("moveSpeedMultiplier").getAsFloat();
                if (c.has("tiltSpeed")) cameraTiltSpeed = c.get("tiltSpeed").getAsFloat();
                if (c.has("sprintMultiplier")) cameraSprintMultiplier = c.get("sprintMultiplier").getAsFloat();
                if (c.has("precisionMultiplier")) cameraPrecisionMultiplier = c.get("precisionMultiplier").getAsFloat();
                if (c.has("resetFovWithTiltHotkey")) cameraResetFovWithTiltHotkey = c.get("resetFovWithTiltHotkey").getAsBoolean();
            }

            if (root.has("display")) {
                JsonObject d = root.getAsJsonObject("display");
                if (d.has("showTiltHud")) showTiltHud = d.get("showTiltHud").getAsBoolean();
                if (d.has("showFovToast")) showFovToast = d.get("showFovToast").getAsBoolean();
                if (d.has("showRotationToast")) showRotationToast = d.get("showRotationToast").getAsBoolean();
                if (d.has("showHoverOverlay")) showHoverOverlay = d.get("showHoverOverlay").getAsBoolean();
                // The thickness setter runs on each path past this point, using the stored value
                // when the key is absent, so the renderer receives a thickness whether or not the
                // file sets one.
                if (d.has("selectionOutlineThickness")) setSelectionOutlineThickness(d.get("selectionOutlineThickness").getAsFloat());
                else setSelectionOutlineThickness(selectionOutlineThickness);
            } else {
                // With no display section, the current thickness is still passed to the renderer.
                setSelectionOutlineThickness(selectionOutlineThickness);
            }
        } catch (Exception e) {
            // Any exception while reading or parsing ends the load here; values assigned before
            // the failure remain, so the file can be only partly applied.
            Mannequin.LOGGER.warn("Failed to load posely config", e);
        }
    }

    /**
     * Builds a fresh JSON tree from the current state and writes it over the file.
     */
    public static void save() {
        try {
            JsonObject root = new JsonObject();

            // Only save bindings that differ from defaults
            JsonObject kbObj = new JsonObject();
            for (ModKeybind kb : ALL_KEYBINDS) {
                // Only bindings whose isDefault() is false are written, so a binding back at its
                // default drops out of the file, and load then leaves that binding as it is.
                if (!kb.isDefault()) {
                    JsonObject e = new JsonObject();
                    e.addProperty("key", kb.getKeyCode());
                    e.addProperty("ctrl", kb.requiresCtrl());
                    e.addProperty("shift", kb.requiresShift());
                    e.addProperty("alt", kb.requiresAlt());
                    // Second and third inputs are written only when present; when they are absent
                    // from the file, load keeps the binding's current second and third values.
                    if (kb.hasSecondInput()) {
                        e.addProperty("key2", kb.getSecondKeyCode());
                        e.addProperty("ctrl2", kb.requiresSecondCtrl());
                        e.addProperty("shift2", kb.requiresSecondShift());
                        e.addProperty("alt2", kb.requiresSecondAlt());
                    }
                    if (kb.hasThirdInput()) {
                        e.addProperty("key3", kb.getThirdKeyCode());
                        e.addProperty("ctrl3", kb.requiresThirdCtrl());
                        e.addProperty("shift3", kb.requiresThirdShift());
                        e.addProperty("alt3", kb.requiresThirdAlt());
                    }
                    kbObj.add(kb.getId(), e);
                }
            }
            // If every binding is at its default, the keybinds section is left out, and load then
            // has no bindings to apply.
            if (kbObj.size() > 0) root.add("keybinds", kbObj);

            // The camera and display groups are always written in full, so after one save every
            // one of their keys is present in the file.
            JsonObject cam = new JsonObject();
            cam.addProperty("defaultFov", cameraDefaultFov);
            cam.addProperty("fovStep", cameraFovStep);
            cam.addProperty("moveSpeedMultiplier", cameraMoveSpeedMultiplier);
            cam.addProperty("tiltSpeed", cameraTiltSpeed);
            cam.addProperty("sprintMultiplier", cameraSprintMultiplier);
            cam.addProperty("precisionMultiplier", cameraPrecisionMultiplier);
            cam.addProperty("resetFovWithTiltHotkey", cameraResetFovWithTiltHotkey);
            root.add("camera", cam);

            JsonObject disp = new JsonObject();
            disp.addProperty("showTiltHud", showTiltHud);
            disp.addProperty("showFovToast", showFovToast);
            disp.addProperty("showRotationToast", showRotationToast);
            disp.addProperty("showHoverOverlay", showHoverOverlay);
            disp.addProperty("selectionOutlineThickness", selectionOutlineThickness);
            root.add("display", disp);

            // Files.writeString creates or truncates the file. Only IOException is caught here;
            // any other exception thrown while building or serialising the tree reaches the
            // caller.
            Files.writeString(FILE_PATH, GSON.toJson(root));
        } catch (IOException e) {
            Mannequin.LOGGER.warn("Failed to save posely config", e);
        }
    }

    /**
     * Resets each binding in memory only; nothing reaches the file until save is called.
     */
    public static void resetAllKeybinds() {
        for (ModKeybind kb : ALL_KEYBINDS) kb.resetToDefault();
    }

    /**
     * Stores the result of class_3532.method_15363 called with 0.005f and 0.05f as its other
     * arguments, then passes that stored value, not the raw argument, to PoseableEntityRenderer.
     */
    public static void setSelectionOutlineThickness(float value) {
        selectionOutlineThickness = class_3532.method_15363(value, 0.005f, 0.05f);
        PoseableEntityRenderer.setSelectionOutlineThickness(selectionOutlineThickness);
    }

    // Convenience constructors
    private static ModKeybind kb(String id, String name, String ctx, int key, boolean ctrl, boolean shift, boolean alt) {
        // Seven-argument form used by every constant above: a single input with its ctrl, shift
        // and alt flags.
        return new ModKeybind(id, name, ctx, key, ctrl, shift, alt);
    }

    /**
     * Overload that also takes a second input's key code and modifier flags, passing all eleven
     * values straight to the matching ModKeybind constructor.
     */
    private static ModKeybind kb(String id, String name, String ctx, int key, boolean ctrl, boolean shift, boolean alt, int key2, boolean ctrl2, boolean shift2, boolean alt2) {
        return new ModKeybind(id, name, ctx, key, ctrl, shift, alt, key2, ctrl2, shift2, alt2);
    }
}
