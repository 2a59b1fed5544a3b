/*
 * Drives the pose editor through its widgets and checks the effects on the server-side mannequin
 * after ticks. Each test starts with one mannequin created by command and with empty skin and
 * preset files. It opens EditorScreen on the client copy with its root part selected and then
 * clicks or types at layout coordinates. clickAt scales those coordinates by the render scale, and
 * several helpers recompute the screen's layout (menu rows, skin cards) to find where to click.
 * The client state, the open screen and the player's main hand are reset around each test.
 */
package com.zenridor.mannequin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenridor.mannequin.client.ClientPoseState;
import com.zenridor.mannequin.client.CustomEntityModelRegistry;
import com.zenridor.mannequin.client.PosePresetStore;
import com.zenridor.mannequin.client.SavedSkinsStore;
import com.zenridor.mannequin.client.rig.PoseRig;
import com.zenridor.mannequin.client.rig.PoseRigs;
import com.zenridor.mannequin.client.ui.FixedScaleHelper;
import com.zenridor.mannequin.client.ui.interfaces.pose.EditorScreen;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.util.tinyfd.TinyFileDialogs;
import standin.Game;

/** The pose editor opened for a mannequin, used through its widgets as a player would. */
class EditorTest {
    /**
     * Part index of the right arm in the order Root, Head, Body, Right Arm, Left Arm, that is, the
     * number of Part button clicks needed from the root.
     */
    private static final int PART_RIGHT_ARM = 3;
    /**
     * Pose data index of the right arm's first axis: part 3 times three axes gives 9; the left
     * arm, part 4, gives 12.
     */
    private static final int RIGHT_ARM_X = 9;
    private static final int LEFT_ARM_X = 12;

    private final Game game = TestGame.fresh();
    private PoseableEntity server;

    @BeforeEach
    void start() throws Exception {
        // ClientPoseState is static, so a selection or an open menu from an earlier test would
        // otherwise carry over.
        ClientPoseState.clearSelection();
        ClientPoseState.poseActionsMenuOpen = false;
        Path config = FabricLoader.getInstance().getConfigDir();
        // Removed so that the skin and preset stores start empty, which the list and card
        // positions in later tests depend on.
        Files.deleteIfExists(config.resolve("mannequin_saved_skins.json"));
        Files.deleteIfExists(config.resolve("mannequin_pose_presets.json"));
        game.command("/mannequin create 1");
        server = TestGame.mannequins(game).get(0);
        // The tick lets the client receive the new mannequin, which open looks up by id on the
        // client world.
        game.tick();
    }

    @AfterEach
    void stop() {
        // Closes any editor still open so the next test starts with no screen.
        game.client.method_1507(null);
        // Empties the main hand slot that aHandSlotTakesTheItemThePlayerHolds fills.
        game.client.field_1724.method_5673(class_1304.field_6173, class_1799.field_8037);
    }

    /** The editor as the mannequin list opens it: the mannequin selected, its root part first. */
    private void open() {
        // The editor is given the client copy, found by the server entity's id; changes reach the
        // server through the ticks that follow.
        PoseableEntity copy = (PoseableEntity) game.client.field_1687.method_8469(server.method_5628());
        ClientPoseState.setSingleSelectedPart(copy, 0);
        game.client.method_1507(new EditorScreen(copy, 0));
        game.tick();
    }

    private class_437 screen() {
        return game.client.field_1755;
    }

    private class_339 widget(String label) {
        for (class_364 child : screen().method_25396()) {
            // Matches on the start of the label, so the first widget in child order whose text
            // begins with the prefix wins; a short prefix like "X" relies on that order.
            if (child instanceof class_339 w && w.method_25369().getString().startsWith(label)) return w;
        }
        throw new AssertionError("no widget " + label);
    }

    /** A left click at a point of the editor's layout (the screen gets it in GUI units). */
    private void clickAt(double x, double y) {
        double scale = FixedScaleHelper.renderScale(game.client);
        class_11909 click = new class_11909(x * scale, y * scale, new class_11910(0, 0));
        screen().method_25402(click, false);
        // The release is sent only if a screen is still open, because a press such as Delete
        // Mannequin can close the editor.
        if (screen() != null) screen().method_25406(click);
    }

    private void click(class_339 w) {
        // Clicks the middle of the widget, in the same layout units that clickAt then scales.
        clickAt(w.method_46426() + w.method_25368() / 2.0, w.method_46427() + w.method_25364() / 2.0);
    }

    private void click(String label) {
        click(widget(label));
    }

    private void key(int key, int modifiers) {
        screen().method_25404(new class_11908(key, 0, modifiers));
    }

    /** Clicks into a text field, selects its text and types over it. */
    private void typeInto(String field, String text) {
        click(field);
        // Ctrl+A and Backspace clear any existing text, so the typed characters replace it rather
        // than being added to it.
        key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        key(GLFW.GLFW_KEY_BACKSPACE, 0);
        text.codePoints().forEach(c -> screen().method_25400(new class_11905(c, 0)));
    }

    @Test
    void aRotationSliderAndAPositionFieldMoveTheSelectedPartOnTheServer() {
        open();
        typeInto("X", "3.25");
        // Enter commits the field; without it the value stays in the text box.
        key(GLFW.GLFW_KEY_ENTER, 0);
        game.tick();
        // The root's X field takes a world position: 3.25 against the anchor at x 0.5.
        assertEquals(2.75F, server.getTranslationData(0), 1e-4);

        // Each click of the Part button moves one part on, so three clicks go from the root to the
        // right arm.
        for (int i = 0; i < PART_RIGHT_ARM; i++) click("Part: ");
        assertEquals("Part: Right Arm", widget("Part: ").method_25369().getString());
        class_339 pitch = widget("Pitch (X)");
        // Three quarters along the track (the handle spans 4 px at each end) is +90 degrees.
        clickAt(pitch.method_46426() + 4 + 0.75 * (pitch.method_25368() - 8), pitch.method_46427() + 10);
        game.tick();
        // A quarter turn in radians on the right arm's first pose value.
        assertEquals(Math.PI / 2, server.getPoseData(RIGHT_ARM_X), 1e-3);
    }

    @Test
    void aPositionFieldLeftByAClickIsCommitted() {
        open();
        typeInto("X", "3.25");
        // Clicking another widget takes focus from the field without pressing Enter.
        click("Part Tree: Show");
        // The client's tick commits the field, the next one carries the move to the server.
        game.tick();
        game.tick();
        assertEquals(2.75F, server.getTranslationData(0), 1e-4);
    }

    @Test
    void aPartPickedInThePartTreeIsThePoseTabsPart() {
        open();
        class_339 part = widget("Part: ");
        click("Part Tree: Show");
        // The tree's rows start 32 px below the part button: Root, Head, Body, Right Arm, Left Arm.
        clickAt(part.method_46426() + 40, part.method_46427() + part.method_25364() + 32 + 4 * 18 + 9);
        // Row 4, at 4 times 18 px plus 9 to land mid-row, is the left arm.
        assertEquals("Part: Left Arm", part.method_25369().getString());
        // The Part button then steps on from the part picked in the tree, so the next one is the
        // right leg.
        click(part);
        assertEquals("Part: Right Leg", part.method_25369().getString());
    }

    /** Clicks a row of the actions menu: 15 rows of 20 px at a 23 px pitch, x 194, the bottom level with its button's. */
    private void action(int row) {
        class_339 button = widget("Hide Actions");
        // 15 rows at a 23 px pitch, less the 3 px gap after the last row, plus 8 px of padding:
        // 350 px.
        int height = 15 * 23 - 3 + 8;
        // The menu's bottom lines up with the button's bottom, but it is kept above the screen's
        // bottom by 10 px and never starts higher than y 78.
        int top = Math.max(78, Math.min(button.method_46427() + button.method_25364() - height, Math.max(78, screen().field_22790 - height - 10)));
        // 4 px of top padding, then the row's offset, then 10 px to reach the middle of a 20 px
        // row.
        clickAt(200, top + 4 + row * 23 + 10);
        game.tick();
    }

    @Test
    void aStateToggleAndTheActionsMenu() {
        // Gives the right arm a value before opening, so Copy, Reset, Paste and Mirror have
        // something to move.
        server.setPoseData(RIGHT_ARM_X, 0.5F);
        game.tick();
        open();
        click("Sneaking: OFF");
        game.tick();
        assertTrue(server.isNpcSneaking());
        assertEquals("Sneaking: ON", widget("Sneaking").method_25369().getString());

        // The actions button is below the fold: the sidebar scrolls under the wheel.
        double scale = FixedScaleHelper.renderScale(game.client);
        // A vertical amount of -1 scrolls the sidebar down one notch at a point inside it.
        screen().method_25401(50 * scale, 300 * scale, 0, -1);
        click("Show Actions");
        action(4); // Copy Pose
        action(1); // Reset All
        // Reset All clears the pose, leaving the copied pose as the only source for Paste.
        assertEquals(0.0F, server.getPoseData(RIGHT_ARM_X));
        action(5); // Paste Pose
        assertEquals(0.5F, server.getPoseData(RIGHT_ARM_X), 1e-6);
        action(7); // Mirror Pose
        // Mirror moves the right arm's value onto the left arm and leaves the right arm at 0.
        assertEquals(0.5F, server.getPoseData(LEFT_ARM_X), 1e-6);
        assertEquals(0.0F, server.getPoseData(RIGHT_ARM_X), 1e-6);

        action(14); // Lock
        assertTrue(server.isNpcLocked());
        action(14);
        assertFalse(server.isNpcLocked());
        action(9); // Duplicate
        assertEquals(2, TestGame.mannequins(game).size());
        action(10); // Delete Mannequin
        // Deleting the mannequin closes the editor.
        assertNull(screen());
        List<PoseableEntity> left = TestGame.mannequins(game);
        assertEquals(1, left.size());
        assertFalse(left.contains(server));
        // The duplicate left behind was made after the mirror, so it carries the left arm's 0.5.
        assertEquals(0.5F, left.get(0).getPoseData(LEFT_ARM_X), 1e-6);
    }

    @Test
    void mirrorPoseSwapsPartsWhoseIdsEndInASideSuffix(@TempDir Path dir) throws Exception {
        // The robot's two cubes in groups arm_l and arm_r, whose pivots are not mirror images.
        JsonObject model = JsonParser.parseString(new String(
            EditorTest.class.getResourceAsStream("/models/robot.bbmodel").readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        // The groups' origins at 5 and -1 are not mirror images about 0, so only the _l and _r
        // endings can pair the parts.
        model.add("outliner", JsonParser.parseString("[{\"name\": \"arm_l\", \"uuid\": \"g1\", \"origin\": [5, 24, 0], \"children\": [\"c1\"]},"
            + " {\"name\": \"arm_r\", \"uuid\": \"g2\", \"origin\": [-1, 24, 0], \"children\": [\"c2\"]}]"));
        Path arms = dir.resolve("arms.bbmodel");
        Files.writeString(arms, model.toString());
        // Imports the changed model on the client and sets its returned id on the server
        // mannequin.
        server.setNpcModelType(CustomEntityModelRegistry.getInstance().importModelFile(arms, true).modelId());
        game.tick();
        PoseRig rig = PoseRigs.forEntity((PoseableEntity) game.client.field_1687.method_8469(server.method_5628()));
        // Data index of axis 0 of each arm group, looked up through the rig built for the client
        // copy.
        int left = rig.toDataIndex(rig.getPartIndexById("arm_l"), 0);
        int right = rig.toDataIndex(rig.getPartIndexById("arm_r"), 0);
        server.setPoseData(left, 0.5F);
        game.tick();
        open();
        double scale = FixedScaleHelper.renderScale(game.client);
        screen().method_25401(50 * scale, 300 * scale, 0, -1);
        click("Show Actions");
        action(7); // Mirror Pose
        assertEquals(0.5F, server.getPoseData(right), 1e-6);
        assertEquals(0.0F, server.getPoseData(left), 1e-6);
    }

    @Test
    void aHandSlotTakesTheItemThePlayerHolds() {
        // Puts an item in the client player's main hand before the editor opens.
        game.client.field_1724.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8802));
        open();
        click("Main Hand");
        game.tick();
        // The Main Hand button copies the held item onto the mannequin's matching slot on the
        // server.
        assertEquals(class_1802.field_8802, server.method_6118(class_1304.field_6173).method_7909());
    }

    @Test
    void skinsAreAppliedSavedAndAppliedAgainFromTheSavedList() {
        open();
        click("Skins");
        // The URL skin is applied and saved first, so it heads the saved list.
        typeInto("URL", "https://example.com/skin.png");
        click("Apply URL");
        click("Save");
        for (String name : List.of("Alex", "Bob")) {
            // Each username is applied with Enter and then saved, so Bob, the last one, is what
            // the server holds.
            typeInto("Username", name);
            key(GLFW.GLFW_KEY_ENTER, 0);
            click("Save");
        }
        game.tick();
        assertEquals("user:Bob", server.getSkinUsername());
        // The skin just saved is the one selected.
        click("Delete");
        // Deleting the selected Bob leaves the URL skin and Alex, in the order they were saved.
        assertEquals(List.of("url:https://example.com/skin.png", "user:Alex"), SavedSkinsStore.load());
        key(GLFW.GLFW_KEY_ESCAPE, 0);

        // A new editor shows the saved list: cards from x 200 (10 px apart, about 104 px wide, filling
        // the width less 227 px), the first row at y 66.
        open();
        click("Skins");
        // For example, a width of 600 gives (600 + 10) / 114 = 5 columns, cards of (600 - 40) / 5
        // = 112 px, and a click at x 200 + 112 + 20 = 332, 10 px into the second card, which is
        // Alex.
        int width = screen().field_22789 - 227;
        int columns = (width + 10) / 114;
        clickAt(200 + (width - (columns - 1) * 10) / columns + 20, 100);
        game.tick();
        assertEquals("user:Alex", server.getSkinUsername());
        // x 210 is inside the first card, the URL skin.
        clickAt(210, 100);
        game.tick();
        assertEquals("url:https://example.com/skin.png", server.getSkinUsername());
    }

    @Test
    void theWheelPagesTheSavedSkinsWhileOneIsSelected() {
        List<String> skins = new ArrayList<>();
        // 60 skins fill more rows than the area shows, so the wheel has rows to page through.
        for (int i = 0; i < 60; i++) skins.add("user:Skin" + i);
        SavedSkinsStore.save(skins);
        open();
        click("Skins");
        // Same column count as the card layout above: the width less 227, plus one 10 px gap,
        // divided by a 114 px card pitch.
        int columns = (screen().field_22789 - 227 + 10) / 114;
        double scale = FixedScaleHelper.renderScale(game.client);
        // One notch down over the cards shows the second row where the first was.
        screen().method_25401(210 * scale, 100 * scale, 0, -1);
        clickAt(210, 100);
        game.tick();
        // After one row of scrolling, the first card shown is the skin at index columns, the first
        // of the second row.
        assertEquals("user:Skin" + columns, server.getSkinUsername());
    }

    @Test
    void aModelIsChosenOnTheModelsTab() {
        open();
        click("Models");
        // With one match, the first card is the creeper.
        typeInto("Search models", "creeper");
        // The first card's position in the models grid.
        clickAt(230, 120);
        game.tick();
        assertEquals(NpcModelType.CREEPER.id(), server.getNpcModelType());
    }

    @Test
    void anImportedModelDeletedOnTheModelsTabIsDroppedByTheServer(@TempDir Path dir) throws Exception {
        open();
        click("Models");
        Path robot = dir.resolve("robot.bbmodel");
        Files.copy(EditorTest.class.getResourceAsStream("/models/robot.bbmodel"), robot);
        // Queues the path the next file dialog returns, so the import button opens the robot model
        // without asking.
        TinyFileDialogs.answerNext(robot.toString());
        click("Import .bbmodel");
        game.tick();
        // The import sets the new model on the mannequin, so its id is read back from the server
        // entity.
        int modelId = server.getNpcModelType();
        Path stored = FabricLoader.getInstance().getConfigDir().resolve("mannequin_synced_models").resolve(modelId + ".mannequinmodel");
        assertTrue(Files.exists(stored));

        // Its card alone (searched by id), right-clicked: the menu's second row is Delete.
        typeInto("Search models", String.valueOf(modelId));
        double scale = FixedScaleHelper.renderScale(game.client);
        // A press with button 1 on the card opens its menu, and the click that follows picks the
        // menu's second row.
        screen().method_25402(new class_11909(230 * scale, 120 * scale, new class_11910(1, 0)), false);
        clickAt(240, 143);
        game.tick();
        // The server removes the stored file when the model is deleted from the tab.
        assertFalse(Files.exists(stored));
    }

    @Test
    void aPresetIsSavedExportedImportedAndApplied(@TempDir Path dir) throws Exception {
        server.setNpcSneaking(true);
        server.setPoseData(RIGHT_ARM_X, 0.5F);
        game.tick();
        open();
        click("Presets");
        typeInto("Preset name", "Wave");
        click("Save");
        game.tick();
        // A name of only spaces is not saved, so the store still holds just Wave.
        typeInto("Preset name", "   ");
        click("Save");
        assertEquals(List.of("Wave"), PosePresetStore.load().stream().map(PosePresetStore.PosePreset::name).toList());

        // Exported without an extension, the file is written as wave.mannequin.
        TinyFileDialogs.answerNext(dir.resolve("wave").toString());
        click("Export");
        assertTrue(Files.exists(dir.resolve("wave.mannequin")));
        click("Delete Selected");
        assertTrue(PosePresetStore.load().isEmpty());
        TinyFileDialogs.answerNext(dir.resolve("wave.mannequin").toString());
        click("Import");
        assertEquals("Wave", PosePresetStore.load().get(0).name());

        // Resets the state and the pose that the preset saved, so only applying it can bring them
        // back.
        server.setNpcSneaking(false);
        server.setPoseData(RIGHT_ARM_X, 0.0F);
        game.tick();
        clickAt(220, 80); // the first row of the list
        game.tick();
        assertTrue(server.isNpcSneaking());
        // Applying the preset restores both the sneaking state and the right arm's value.
        assertEquals(0.5F, server.getPoseData(RIGHT_ARM_X), 1e-6);
    }
}
