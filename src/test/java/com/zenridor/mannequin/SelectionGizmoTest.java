package com.zenridor.mannequin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenridor.mannequin.client.ClientEntityInteraction;
import com.zenridor.mannequin.client.ClientPoseState;
import com.zenridor.mannequin.client.FreecamCameraEntity;
import com.zenridor.mannequin.client.FreecamController;
import com.zenridor.mannequin.client.GizmoInteractionHandler;
import com.zenridor.mannequin.client.config.ConfigScreen;
import com.zenridor.mannequin.client.config.PoselyConfig;
import com.zenridor.mannequin.client.rig.PoseRigs;
import com.zenridor.mannequin.client.ui.FixedScaleHelper;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_3966;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import standin.Game;

/**
 * Picking, selection, the gizmo, the free camera and the key bindings, as the client's ticks, frames
 * and input drive them. Keys and held mouse buttons are read by the mod from GLFW, so those tests
 * send them into the game's window (xdotool on its X display) and need one.
 */
class SelectionGizmoTest {
    private final Game game = TestGame.fresh();
    private final class_310 client = class_310.method_1551();

    SelectionGizmoTest() {
        if (FreecamController.isActive()) FreecamController.disable(client);
        ClientPoseState.clearSelection();
        ClientPoseState.currentMode = ClientPoseState.GizmoMode.SELECT;
        game.tick();
    }

    /** Mannequins made by the command (each on the client once a tick has passed), ordered along X. */
    private List<PoseableEntity> create(String command) {
        game.command(command);
        game.tick();
        List<PoseableEntity> out = new ArrayList<>();
        for (var e : client.field_1687.allEntities()) if (e instanceof PoseableEntity p) out.add(p);
        out.sort(Comparator.comparingDouble(PoseableEntity::method_23317));
        return out;
    }

    private PoseableEntity onServer(PoseableEntity clientCopy) {
        return (PoseableEntity) TestGame.world(game).method_8469(clientCopy.method_5628());
    }

    /** Puts the player's eye at the point, looking at the target (as the mouse would turn it), for a tick. */
    private void look(class_243 eye, class_243 target) {
        class_243 d = target.method_1020(eye).method_1029();
        float yaw = (float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350));
        float pitch = (float) Math.toDegrees(-Math.asin(d.field_1351));
        client.field_1724.method_5808(eye.field_1352, eye.field_1351 - client.field_1724.method_5751(), eye.field_1350, yaw, pitch);
        game.tick();
    }

    private ClientEntityInteraction.PickResult pickToward(class_243 target) {
        class_243 eye = client.field_1724.method_5836(1.0F);
        return ClientEntityInteraction.pickBestHit(eye, target.method_1020(eye), true);
    }

    private static String part(ClientEntityInteraction.PickResult pick) {
        return PoseRigs.forEntity(pick.entity).getPartId(pick.partIndex);
    }

    private static int partIndex(PoseableEntity entity, String id) {
        return PoseRigs.forEntity(entity).getPartIndexById(id);
    }

    private static Set<Integer> ids(PoseableEntity... entities) {
        Set<Integer> out = new java.util.HashSet<>();
        for (PoseableEntity e : entities) out.add(e.method_5628());
        return out;
    }

    private String lastMessage() {
        List<String> messages = client.field_1724.receivedMessages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    /** The attack (left) or use (right) button clicked, as the window's mouse callback reports it to the key bindings. */
    private void click(boolean attack) {
        class_304.onKey(true, attack ? GLFW.GLFW_MOUSE_BUTTON_LEFT : GLFW.GLFW_MOUSE_BUTTON_RIGHT, true);
        game.tick();
        class_304.onKey(true, attack ? GLFW.GLFW_MOUSE_BUTTON_LEFT : GLFW.GLFW_MOUSE_BUTTON_RIGHT, false);
        game.tick();
    }

    private void needWindow() {
        xdo("mousemove", "400", "240");
        game.tick();
    }

    private static void xdo(String... args) {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        try {
            new ProcessBuilder(command).inheritIO().start().waitFor();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        sleep(30);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keys (xdotool names) go down, and a tick passes. */
    private void down(String... keys) {
        xdo(concat("keydown", keys));
        game.tick();
    }

    private void up(String... keys) {
        xdo(concat("keyup", keys));
        game.tick();
    }

    private static String[] concat(String first, String[] rest) {
        String[] out = new String[rest.length + 1];
        out[0] = first;
        System.arraycopy(rest, 0, out, 1, rest.length);
        return out;
    }

    /** Keys held for two ticks (the mod polls them once a tick) and let go. */
    private void press(String... keys) {
        down(keys);
        game.tick();
        up(keys);
    }

    private void leftClick() {
        xdo("mousedown", "1");
        game.tick();
        game.tick();
        xdo("mouseup", "1");
        game.tick();
    }

    @Test
    void aRayPicksTheMannequinAndThePartItMeetsAndMissesBesideIt() {
        PoseableEntity a = create("/mannequin create 2 4").get(0);
        look(new class_243(0.5, 66.5, -3.5), new class_243(-1.5, 66.75, 0.5));
        ClientEntityInteraction.PickResult head = pickToward(new class_243(-1.5, 66.75, 0.5));
        assertSame(a, head.entity);
        assertEquals("head", part(head));
        assertTrue(part(pickToward(new class_243(-1.5, 65.3, 0.5))).endsWith("_leg"));
        assertNull(pickToward(new class_243(-1.5, 67.3, 0.5)));
        // Each tick the crosshair's hover is what a left click there would select.
        assertEquals(a.method_5628(), ClientPoseState.hoveredEntityId);
        assertEquals(partIndex(a, "head"), ClientPoseState.hoveredPartIndex);

        // As a sheep it is picked on the model its renderer draws, from the renderer's one material.
        onServer(a).setNpcModelType(NpcModelType.SHEEP.id());
        game.tick();
        assertSame(ClientEntityInteraction.getMappedModel(a), ClientEntityInteraction.getGeneratedMobMaterial(a).model());
        ClientEntityInteraction.PickResult sheep = pickToward(ClientEntityInteraction.computeTightBoundingBox(a, 1.0F).method_1005());
        assertSame(a, sheep.entity);
        assertEquals("body", part(sheep));
    }

    @Test
    void aMannequinInFrontOfTheTargetedBlockKeepsTheClickFromTheBlock() {
        game.command("/give @s mannequin:poseable_npc_spawn_egg");
        create("/mannequin create 1");
        // The stone block the mannequin stands on, aimed at past its legs from beyond the entity reach:
        // the use goes to the mannequin, and the egg is not used on the block.
        class_243 eye = new class_243(0.5, 66.53, -3.3);
        class_243 block = new class_243(0.5, 65.0, 0.6);
        look(eye, block);
        assertEquals(class_239.class_240.field_1332, client.field_1765.method_17783());
        click(false);
        assertEquals(1, TestGame.mannequins(game).size());
        // With no mannequin in the way, the egg is used on the block.
        TestGame.fresh();
        look(eye, block);
        click(false);
        assertEquals(1, TestGame.mannequins(game).size());
    }

    @Test
    void clicksSelectReplaceAndClearTheSelection() {
        List<PoseableEntity> two = create("/mannequin create 2 4");
        PoseableEntity a = two.get(0);
        PoseableEntity b = two.get(1);
        class_243 near = new class_243(0.5, 66.5, -1.5);
        // Within reach the crosshair is on the mannequin: the game's attack selects the part under it.
        look(near, new class_243(-1.5, 66.75, 0.5));
        click(true);
        assertSame(a, ClientPoseState.currentEntity);
        assertEquals(partIndex(a, "head"), ClientPoseState.currentPartIndex);
        look(near, new class_243(2.5, 66.2, 0.5));
        click(true);
        assertEquals(ids(b), ClientPoseState.getSelectedEntityIds());
        assertEquals(partIndex(b, "body"), ClientPoseState.currentPartIndex);
        // A right click on an unselected mannequin leaves the selection; on the selected one it clears it.
        look(near, new class_243(-1.5, 66.2, 0.5));
        click(false);
        assertSame(b, ClientPoseState.currentEntity);
        look(near, new class_243(2.5, 66.2, 0.5));
        click(false);
        assertNull(ClientPoseState.currentEntity);

        // Out of reach the crosshair misses, and the gizmo's own pick along the look selects.
        class_243 far = new class_243(0.5, 66.5, -8.5);
        look(far, new class_243(-1.5, 66.2, 0.5));
        assertFalse(client.field_1765 instanceof class_3966);
        click(true);
        assertSame(a, ClientPoseState.currentEntity);
        // In move mode a click takes the gizmo to the other mannequin; a click on nothing clears.
        ClientPoseState.currentMode = ClientPoseState.GizmoMode.TRANSLATE;
        look(far, new class_243(2.5, 66.2, 0.5));
        click(true);
        assertSame(b, ClientPoseState.currentEntity);
        look(far, new class_243(0.5, 70.0, 0.5));
        click(true);
        assertNull(ClientPoseState.currentEntity);
    }

    @Test
    void shiftClicksAddAndRemoveCrowdMembersADragSweepsMoreInAndXTakesThemOut() {
        needWindow();
        List<PoseableEntity> row = create("/mannequin create grid 3 1 2");
        PoseableEntity a = row.get(0);
        PoseableEntity b = row.get(1);
        PoseableEntity c = row.get(2);
        class_243 eye = new class_243(0.5, 66.5, -2.5);
        look(eye, new class_243(-1.5, 66.2, 0.5));
        leftClick();
        // Shift adds a mannequin to the crowd, at its root; Shift on a crowd member takes it out again.
        look(eye, new class_243(0.5, 66.2, 0.5));
        down("shift");
        leftClick();
        assertEquals(ids(a, b), ClientPoseState.getSelectedEntityIds());
        assertEquals(0, ClientPoseState.currentPartIndex);
        assertTrue(client.field_1724.receivedMessages().contains("[action bar] Mannequin: Crowd Select"));
        leftClick();
        assertEquals(ids(a), ClientPoseState.getSelectedEntityIds());
        leftClick();
        // Shift-click on a member and hold: after a quarter second, turning the view sweeps in what it
        // passes (starting on the member just taken out, which comes back in).
        xdo("mousedown", "1");
        game.tick();
        game.tick();
        assertEquals(ids(a), ClientPoseState.getSelectedEntityIds());
        sleep(300);
        game.tick();
        look(eye, new class_243(2.5, 66.2, 0.5));
        xdo("mouseup", "1");
        up("shift");
        assertEquals(ids(a, b, c), ClientPoseState.getSelectedEntityIds());
        // Holding X takes the crowd member under the crosshair out.
        look(new class_243(0.5, 66.5, -1.5), new class_243(-1.5, 66.2, 0.5));
        down("x");
        game.tick();
        up("x");
        assertEquals(ids(b, c), ClientPoseState.getSelectedEntityIds());
        assertTrue(client.field_1724.receivedMessages().contains("[action bar] Mannequin: Crowd Unselect"));
    }

    @Test
    void aGizmoDragMovesTheMannequinOnTheServerAndUndoRedoTakeItBackAndForth() {
        needWindow();
        PoseableEntity m = create("/mannequin create 1").get(0);
        class_243 eye = new class_243(0.5, 66.5, -3.5);
        // Alt with the click selects the whole body; R switches to move mode.
        look(eye, new class_243(0.5, 66.2, 0.5));
        down("alt");
        leftClick();
        up("alt");
        assertSame(m, ClientPoseState.currentEntity);
        assertEquals(0, ClientPoseState.currentPartIndex);
        press("r");
        assertEquals(ClientPoseState.GizmoMode.TRANSLATE, ClientPoseState.currentMode);

        // Aim at the X arrow, press, turn the view one block further along X, let go.
        class_243 anchor = GizmoInteractionHandler.getRootVisualCenter(m);
        class_243 handle = anchor.method_1031(0.6 * GizmoInteractionHandler.getGizmoVisualScale(client, anchor), 0.0, 0.0);
        look(eye, handle);
        assertEquals(0, GizmoInteractionHandler.getHoveredAxis());
        xdo("mousedown", "1");
        game.tick();
        assertTrue(GizmoInteractionHandler.isDraggingGizmo());
        look(eye, handle.method_1031(1.0, 0.0, 0.0));
        xdo("mouseup", "1");
        game.tick();
        game.tick();
        assertEquals(1.5, onServer(m).method_23317(), 1e-3);
        assertEquals(65.01, onServer(m).method_23318(), 1e-3);

        press("ctrl", "z");
        assertEquals("[action bar] Mannequin: Undo", lastMessage());
        assertEquals(0.5, onServer(m).method_23317(), 1e-3);
        press("ctrl", "y");
        assertEquals(1.5, onServer(m).method_23317(), 1e-3);
    }

    @Test
    void aCrowdIsCopiedPastedLockedAndDeletedByItsKeys() {
        needWindow();
        List<PoseableEntity> two = create("/mannequin create 2 4");
        class_243 eye = new class_243(0.5, 66.5, -1.5);
        look(eye, new class_243(-1.5, 66.2, 0.5));
        leftClick();
        look(eye, new class_243(2.5, 66.2, 0.5));
        down("shift");
        leftClick();
        up("shift");

        press("ctrl", "c");
        assertEquals("[action bar] Copied 2 mannequins", lastMessage());
        press("ctrl", "v");
        // The server adds a copy of each, 1.5 blocks along X; the selection stays on the originals.
        assertEquals(List.of(-1.5, 0.0, 2.5, 4.0), TestGame.mannequins(game).stream().map(PoseableEntity::method_23317).sorted().toList());
        assertEquals(ids(two.get(0), two.get(1)), ClientPoseState.getSelectedEntityIds());

        // Ctrl+L locks the focused mannequin (the last one clicked) on the server; Delete then
        // removes the rest of the selection, as the server keeps locked mannequins.
        press("ctrl", "l");
        assertEquals("[action bar] Mannequin: locked", lastMessage());
        assertTrue(onServer(two.get(1)).isNpcLocked());
        press("Delete");
        assertEquals(List.of(0.0, 2.5, 4.0), TestGame.mannequins(game).stream().map(PoseableEntity::method_23317).sorted().toList());
        assertEquals(0, ClientPoseState.getSelectedEntityCount());
    }

    @Test
    void theFreeCameraTurnsOnMovesLocksAndTurnsOffByItsKeys() {
        needWindow();
        press("v");
        assertInstanceOf(FreecamCameraEntity.class, client.method_1560());
        // The camera stays in the client world while it is on; W moves it and not the player.
        assertSame(client.method_1560(), client.field_1687.method_8469(FreecamCameraEntity.ENTITY_ID));
        class_243 start = client.method_1560().method_73189();
        class_243 player = client.field_1724.method_73189();
        down("w");
        game.tick();
        up("w");
        class_243 moved = client.method_1560().method_73189();
        assertTrue(moved.method_1022(start) > 0.1, moved + " from " + start);
        assertEquals(player, client.field_1724.method_73189());

        // Locked, it stays where it is and the mouse no longer turns it.
        press("l");
        assertEquals("[action bar] Camera: Locked", lastMessage());
        float yaw = client.method_1560().method_36454();
        xdo("mousemove_relative", "200", "0");
        down("w");
        game.tick();
        up("w");
        assertEquals(moved, client.method_1560().method_73189());
        assertEquals(yaw, client.method_1560().method_36454());
        press("l");
        assertFalse(FreecamController.isCameraLocked());

        press("v");
        assertFalse(FreecamController.isActive());
        assertSame(client.field_1724, client.method_1560());
    }

    @Test
    void aKeyBindingChangedOnTheConfigScreenIsSavedToTheConfigFileAndReadBack() throws Exception {
        try {
            game.command("/mannequin config");
            game.tick();
            ConfigScreen screen = (ConfigScreen) client.field_1755;
            double scale = FixedScaleHelper.renderScale(client);
            int listX = FixedScaleHelper.virtualWidth(client) / 2 - 200;
            // The "Toggle Camera" row (under the first section header): click its key button and press
            // K; the capture ends 400 ms after the last key, on the next frame.
            screen.method_25402(new class_11909((listX + 300) * scale, (48 + 22 + 10) * scale, new class_11910(0, 0)), false);
            screen.method_25404(new class_11908(GLFW.GLFW_KEY_K, 0, 0));
            sleep(450);
            game.tick();
            class_339 done = null;
            for (class_364 child : screen.method_25396()) {
                if (child instanceof class_339 w && "Done".equals(w.method_25369().getString())) done = w;
            }
            screen.method_25402(new class_11909((done.method_46426() + 5) * scale, (done.method_46427() + 5) * scale, new class_11910(0, 0)), false);
            assertNull(client.field_1755);

            JsonObject saved = JsonParser.parseString(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("posely_config.json")))
                .getAsJsonObject().getAsJsonObject("keybinds");
            assertEquals(Set.of("toggle_freecam"), saved.keySet());
            assertEquals(GLFW.GLFW_KEY_K, saved.getAsJsonObject("toggle_freecam").get("key").getAsInt());
            PoselyConfig.TOGGLE_FREECAM.resetToDefault();
            PoselyConfig.load();
            assertEquals(GLFW.GLFW_KEY_K, PoselyConfig.TOGGLE_FREECAM.getKeyCode());
        } finally {
            PoselyConfig.TOGGLE_FREECAM.resetToDefault();
            PoselyConfig.save();
        }
    }
}
