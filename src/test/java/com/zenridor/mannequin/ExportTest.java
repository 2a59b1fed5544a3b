package com.zenridor.mannequin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenridor.mannequin.client.RenderExportController;
import com.zenridor.mannequin.client.RenderExportController.ExportPass;
import com.zenridor.mannequin.client.RenderPassCapture;
import com.zenridor.mannequin.client.ui.components.shared.TexturedCheckboxWidget;
import com.zenridor.mannequin.client.ui.components.shared.TexturedSliderWidget;
import com.zenridor.mannequin.client.ui.interfaces.export_review.RenderExportReviewScreen;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10868;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.util.tinyfd.TinyFileDialogs;
import standin.Game;
import standin.GlTargets;

/**
 * The render export through its review screen, opened as F7 opens it. The stand-in game draws
 * nothing, so this test draws the world itself.
 */
class ExportTest {
    private static final int SKY = 0xFF78A7FF;
    private static final int GROUND = 0xFF40602A;
    private static final int GROUND_UNSHADED = 0xFF80C054;

    private static boolean drawWorld;
    private static boolean drawWall;

    static {
        // While these tests run, the world as the game would draw it into the framebuffer the world
        // renders to: sky at the far plane, ground over the lower half at depth 0.998, shaded to half
        // its colour. It follows the mod's sky, terrain and shading flags, as its mixins make the game do.
        WorldRenderEvents.END_MAIN.register(context -> {
            class_276 target = class_310.method_1551().method_1522();
            if (!drawWorld) return;
            GlTargets.withFramebuffer((class_10868) target.method_30277(), (class_10868) target.method_30278(), () -> {
                GL11C.glEnable(GL11C.GL_SCISSOR_TEST);
                if (!RenderPassCapture.suppressSky) fill(target.field_1481, SKY, 1.0);
                if (!RenderPassCapture.suppressTerrain) fill(target.field_1481 / 2, RenderPassCapture.suppressShading ? GROUND_UNSHADED : GROUND, 0.998);
                if (!RenderPassCapture.suppressTerrain && drawWall) wall(target);
                GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
            });
        });
    }

    /**
     * A wall over the left of the view that recedes to the right, as the left wall of a corridor
     * does: one column at a time, its inverse distance falls linearly to 0 at 0.5 of the way from
     * the centre to the right edge of the view (at the camera's 70 degree field of view).
     */
    private static void wall(class_276 target) {
        int width = target.field_1482;
        double tanX = Math.tan(Math.toRadians(35)) * width / target.field_1481;
        double near = 0.05;
        double far = class_310.method_1551().field_1773.method_32796();
        for (int x = 0; x < width; x++) {
            double inverse = 0.5 * (0.5 - ((x + 0.5) / width * 2 - 1) * tanX);
            if (inverse < 0.05) break;
            GL11C.glScissor(x, 0, 1, target.field_1481);
            GL11C.glClearColor(0.5f, 0.5f, 0.5f, 1f);
            GL11C.glClearDepth(((far + near - 2 * far * near * inverse) / (far - near) + 1) / 2);
            GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT);
        }
    }

    /** Fills the bottom rows of the bound target with a colour and a depth. */
    private static void fill(int rows, int argb, double depth) {
        GL11C.glScissor(0, 0, 1 << 14, rows);
        GL11C.glClearColor((argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f, (argb & 0xFF) / 255f, 1f);
        GL11C.glClearDepth(depth);
        GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT);
    }

    private final Game game = TestGame.fresh();
    private final class_310 client = game.client;
    private RenderExportReviewScreen screen;
    private boolean captured;

    /** No export left running, the export preferences at their defaults, and the world drawn. */
    @BeforeEach
    void defaults() {
        drawWorld = true;
        RenderExportController.cancelPendingExport(client, null);
        while (!RenderExportController.getPreferredResolutionLabel().getString().equals("Window")) RenderExportController.cyclePreferredResolution();
        while (!RenderExportController.getPreferredAntiAliasingLabel().getString().equals("FXAA")) RenderExportController.cyclePreferredAntiAliasing();
        RenderExportController.setDepthMapSettings(0, 128, false);
        RenderExportController.setEntitiesOnlyEntityInclusion(true, false);
        RenderExportController.setAoMapSettings(true, true, true, true, 1.0F);
    }

    @AfterEach
    void stopDrawing() {
        drawWorld = false;
        drawWall = false;
    }

    /** A tick and the game's frame, with GameRendererMixin's export hooks around its world render. */
    private void frame() {
        game.tick();
    }

    /** Frames until done (the PNG encoders and texture builds run on threads of their own), at most 10 s. */
    private void framesUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            frame();
            Thread.onSpinWait();
        }
        assertTrue(done.getAsBoolean(), "not done in 10 s");
    }

    /** The review screen as F7 opens it (MannequinClient's key handler), with its first capture in and shown. */
    private void open() {
        screen = new RenderExportReviewScreen();
        captured = false;
        client.method_1507(screen);
        RenderExportController.freezePlayerForExport(client);
        RenderExportController.startReviewCapture(client, images -> client.execute(() -> {
            captured = true;
            if (client.field_1755 == screen) screen.acceptCapturedImages(images);
        }));
        framesUntil(() -> captured && shown(ExportPass.VANILLA) != null);
        settle();
    }

    /** Frames enough for the screen's sliding parts to come to rest. */
    private void settle() {
        for (int i = 0; i < 20; i++) frame();
    }

    /** Draws the screen; the image it shows for the layer (the texture it registered), or null. */
    private class_1011 shown(ExportPass pass) {
        class_332 context = new class_332(client.window.method_4486(), client.window.method_4502());
        screen.method_25394(context, 0, 0, 1.0F);
        for (class_2960 id : context.drawnTextures()) {
            if (id.method_12832().startsWith("export_review_" + pass.name().toLowerCase() + "_")) {
                return ((class_1043) client.method_1531().method_4619(id)).method_4525();
            }
        }
        return null;
    }

    private void clickAt(double x, double y) {
        class_11909 click = new class_11909(x, y, new class_11910(0, 0));
        screen.method_25402(click, false);
        screen.method_25406(click);
    }

    private class_339 widget(String label) {
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_339 w && w.field_22764 && w.field_22763 && w.method_25369().getString().equals(label)) return w;
        }
        throw new AssertionError("no widget " + label);
    }

    private void click(class_339 w) {
        clickAt(w.method_46426() + w.method_25368() / 2.0, w.method_46427() + w.method_25364() / 2.0);
    }

    /**
     * Scrolls the sidebar (18 per notch of the wheel) until a layer's row shows above the footer, and
     * clicks it at x: the rows are 24 high under the Layers header; the row's gear icon is at x 148.
     */
    private void clickRow(int row, int x) {
        int notches = Math.max(0, (24 * row - 80) / 18);
        screen.method_25401(60, 100, 0, 100);
        screen.method_25401(60, 100, 0, -notches);
        clickAt(x, 72 + 24 * row - 18 * notches);
    }

    /** Chooses the export folder with the sidebar's "Browse..." (at its bottom); the dialog answers folder. */
    private void browse(Path folder) {
        screen.method_25401(60, 100, 0, -20);
        frame();
        TinyFileDialogs.answerNext(folder.toString());
        click(widget("Browse..."));
        framesUntil(() -> lastMessage().equals("[action bar] Mannequin: Export folder set to " + folder));
    }

    private String lastMessage() {
        List<String> messages = client.field_1724.receivedMessages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    private List<Path> files(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.sorted().toList();
        }
    }

    private static class_1011 png(Path file) throws IOException {
        try (var in = Files.newInputStream(file)) {
            return class_1011.method_4309(in);
        }
    }

    @Test
    void theReviewCaptureStartedAsF7StartsItHandsTheScreenItsLayers() {
        open();
        assertFalse(RenderExportController.hasPendingExport());
        // The first capture is Vanilla alone, at half the 854x480 window; the other layers are listed.
        class_1011 vanilla = shown(ExportPass.VANILLA);
        assertEquals(427, vanilla.method_4307());
        assertEquals(240, vanilla.method_4323());
        assertEquals(SKY, vanilla.method_61940(200, 10));
        assertEquals(GROUND, vanilla.method_61940(200, 230));
        class_332 drawn = new class_332(427, 240);
        screen.method_25394(drawn, 0, 0, 1.0F);
        assertTrue(drawn.drawnText().containsAll(List.of("Vanilla", "Depth Map", "AO Map", "Part Map")), drawn.drawnText().toString());
    }

    @Test
    void startExportWritesOnePngPerTickedLayer(@TempDir Path folder) throws IOException {
        open();
        browse(folder);
        // Untick every layer but Vanilla (row 0) and Depth Map (row 7).
        for (int row = 1; row <= 10; row++) {
            if (row != 7) clickRow(row, 60);
        }
        click(widget("Start Export"));
        assertNull(client.field_1755);
        framesUntil(() -> lastMessage().contains("Exported"));
        assertEquals("[action bar] Mannequin: Exported 2 render passes to \"" + folder.getFileName() + "\"", lastMessage());

        List<Path> written = files(folder);
        assertEquals(2, written.size());
        assertTrue(written.get(0).getFileName().toString().matches("\\d{8}_\\d{6}_depth_map_1x\\.png"), written.toString());
        assertTrue(written.get(1).getFileName().toString().matches("\\d{8}_\\d{6}_vanilla_1x\\.png"), written.toString());
        // Full window size; the depth map is dark where the ground is near and white at the sky.
        class_1011 vanilla = png(written.get(1));
        assertEquals(854, vanilla.method_4307());
        assertEquals(SKY, vanilla.method_61940(400, 20));
        assertEquals(GROUND, vanilla.method_61940(400, 460));
        class_1011 depth = png(written.get(0));
        assertEquals(0xFFFFFFFF, depth.method_61940(400, 20));
        assertTrue((depth.method_61940(400, 460) & 0xFF) < 0x60);
    }

    @Test
    void startExportSaysSoWhenNoPngCanBeWritten(@TempDir Path parent) throws IOException {
        Path folder = parent.resolve("drive");
        open();
        browse(folder);
        for (int row = 1; row <= 10; row++) {
            if (row != 7) clickRow(row, 60);
        }
        click(widget("Start Export"));
        // The folder goes away (a drive taken out) while the layers are captured.
        Files.delete(folder);
        framesUntil(() -> lastMessage().contains("Failed"));
        assertEquals("[action bar] Mannequin: Failed to export render passes", lastMessage());
    }

    @Test
    void exportLayerWritesTheLayerShownAndAnExportWithNoLayerTickedIsRefused(@TempDir Path folder) throws IOException {
        open();
        browse(folder);
        click(widget("Go into Preview Mode"));
        settle();
        click(widget("Export Layer"));
        assertNull(client.field_1755);
        framesUntil(() -> lastMessage().contains("Exported"));
        assertEquals("[action bar] Mannequin: Exported 1 render pass to \"" + folder.getFileName() + "\"", lastMessage());
        assertEquals(1, files(folder).size());
        assertTrue(files(folder).get(0).getFileName().toString().endsWith("_vanilla_1x.png"));

        open();
        for (int row = 0; row <= 10; row++) clickRow(row, 60);
        click(widget("Start Export"));
        assertEquals("[action bar] Mannequin: Select at least one layer to export", lastMessage());
        assertFalse(RenderExportController.hasPendingExport());
        assertEquals(1, files(folder).size());
    }

    @Test
    void depthMapAndAoSettingsChangeACapturedLayerWithoutANewCapture() {
        open();
        // The Depth Map row's gear icon opens the layer with its settings.
        clickRow(7, 148);
        framesUntil(() -> shown(ExportPass.DEPTH_MAP) != null && visible(TexturedCheckboxWidget.class) != null);
        class_1011 depth = shown(ExportPass.DEPTH_MAP);
        int ground = depth.method_61940(200, 230) & 0xFF;
        assertTrue(ground < 0x60);

        click(visible(TexturedCheckboxWidget.class)); // Invert
        assertFalse(RenderExportController.hasPendingExport());
        framesUntil(() -> shown(ExportPass.DEPTH_MAP) != depth);
        assertEquals(255 - ground, shown(ExportPass.DEPTH_MAP).method_61940(200, 230) & 0xFF, 1);

        // The next layer, the AO map, is captured for itself; its strength slider at the far end (2.0)
        // deepens the shading (ground half as bright as unshaded: 0.5 at strength 1, 0 at 2).
        click(widget(">"));
        framesUntil(() -> shown(ExportPass.AO_MAP) != null && visible(TexturedSliderWidget.class) != null);
        class_1011 ao = shown(ExportPass.AO_MAP);
        assertEquals(0x80, ao.method_61940(200, 230) & 0xFF, 1);
        class_339 strength = visible(TexturedSliderWidget.class);
        clickAt(strength.method_46426() + strength.method_25368() - 1, strength.method_46427() + 6);
        assertFalse(RenderExportController.hasPendingExport());
        framesUntil(() -> shown(ExportPass.AO_MAP) != ao);
        assertEquals(0, shown(ExportPass.AO_MAP).method_61940(200, 230) & 0xFF, 1);
        assertEquals(0xFF, shown(ExportPass.AO_MAP).method_61940(200, 10) & 0xFF);
    }

    @Test
    void theNormalMapShowsAWallThatRecedesToTheRightFacingTheCameraRight() {
        open();
        drawWall = true;
        // The Normal Map row's preview icon shows the layer, captured for itself. The camera faces
        // +Z, so its right is -X: the wall's normal snaps to -X, red 0 (+X would be red 255).
        clickRow(3, 168);
        framesUntil(() -> shown(ExportPass.NORMALS) != null);
        class_1011 normals = shown(ExportPass.NORMALS);
        assertEquals(0xFF007F7F, normals.method_61940(normals.method_4307() / 4, normals.method_4323() / 2));
    }

    @Test
    void previewModeShowsALayerAndMovesToTheNextWithNext() {
        open();
        click(widget("Go into Preview Mode"));
        class_332 drawn = new class_332(427, 240);
        screen.method_25394(drawn, 0, 0, 1.0F);
        assertTrue(drawn.drawnText().containsAll(List.of("Preview Mode", "Vanilla", "1/11")), drawn.drawnText().toString());
        assertEquals(GROUND, shown(ExportPass.VANILLA).method_61940(200, 230));

        // The next layer has no image yet: it is captured for itself, then shown.
        click(widget(">"));
        assertTrue(RenderExportController.hasPendingExport());
        framesUntil(() -> shown(ExportPass.ENTITIES_ONLY) != null);
        drawn = new class_332(427, 240);
        screen.method_25394(drawn, 0, 0, 1.0F);
        assertTrue(drawn.drawnText().containsAll(List.of("Entities Only", "2/11")), drawn.drawnText().toString());
        // No entity in view: the layer is all background, made transparent.
        assertEquals(0, shown(ExportPass.ENTITIES_ONLY).method_61940(200, 230) >>> 24);
    }

    @Test
    void exportPreferencesAndFolderAreSavedAndReadBackAtTheNextStart(@TempDir Path folder) throws Exception {
        open();
        browse(folder);
        click(widget("Window"));
        click(widget("FXAA"));
        // Entities Only's settings: include other entities; Depth Map's: inverted.
        clickRow(1, 148);
        framesUntil(() -> visible(TexturedCheckboxWidget.class) != null);
        click(screen.method_25396().stream().filter(w -> w instanceof TexturedCheckboxWidget c && c.field_22764
            && c.method_25369().getString().equals("Include other entities")).map(w -> (class_339) w).findFirst().orElseThrow());
        click(widget("\u2190"));
        framesUntil(() -> !RenderExportController.hasPendingExport());
        settle();
        clickRow(7, 148);
        framesUntil(() -> shown(ExportPass.DEPTH_MAP) != null && visible(TexturedCheckboxWidget.class) != null);
        click(visible(TexturedCheckboxWidget.class));
        screen.method_25404(new class_11908(256, 0, 0)); // Escape closes the screen

        Path config = FabricLoader.getInstance().getConfigDir();
        JsonObject prefs = JsonParser.parseString(Files.readString(config.resolve("mannequin_export_prefs.json"))).getAsJsonObject();
        assertEquals("HD_720", prefs.get("resolution").getAsString());
        assertEquals("SMAA", prefs.get("antiAliasing").getAsString());
        assertTrue(prefs.get("depthMapInvert").getAsBoolean());
        assertTrue(prefs.get("entitiesOnlyIncludeOtherEntities").getAsBoolean());
        assertEquals(folder.toString(), Files.readString(config.resolve("mannequin_export_dir.txt")));

        // The next start (the controller loaded afresh) reads them back.
        Class<?> next = nextStart();
        assertEquals("720p", text(next.getMethod("getPreferredResolutionLabel").invoke(null)));
        assertEquals("SMAA", text(next.getMethod("getPreferredAntiAliasingLabel").invoke(null)));
        assertEquals(true, next.getMethod("isDepthMapInverted").invoke(null));
        assertEquals(true, next.getMethod("isEntitiesOnlyIncludingOtherEntities").invoke(null));
        Class<?> textRenderer = next.getClassLoader().loadClass("net.minecraft.class_327");
        assertEquals(folder.getFileName().toString(), text(next.getMethod("getExportDirectoryNameLabel", int.class, textRenderer).invoke(null, 1000, null)));
    }

    /** RenderExportController as the next start of the game loads it: in a class loader of its own. */
    private static Class<?> nextStart() throws Exception {
        URL[] path = Stream.of(RenderExportController.class, JsonParser.class, org.slf4j.Logger.class)
            .map(c -> c.getProtectionDomain().getCodeSource().getLocation()).toArray(URL[]::new);
        return Class.forName(RenderExportController.class.getName(), true, new URLClassLoader(path, ClassLoader.getPlatformClassLoader()));
    }

    private static String text(Object label) throws Exception {
        return (String) label.getClass().getMethod("getString").invoke(label);
    }

    /** The widget of that type the screen shows and takes clicks on, or null. */
    private <T extends class_339> T visible(Class<T> type) {
        for (class_364 child : screen.method_25396()) {
            if (type.isInstance(child) && type.cast(child).field_22764 && type.cast(child).field_22763) return type.cast(child);
        }
        return null;
    }
}
