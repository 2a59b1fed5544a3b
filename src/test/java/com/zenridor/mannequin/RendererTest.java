/*
 * Drives the mannequin renderer from end to end. A command creates a mannequin on the server, and
 * clientCopy ticks so it reaches the client world. The renderer the dispatcher picks for that copy
 * fills a render state with method_62355, and the dispatcher's method_72976 submits the state into
 * a Recorder or a LayerLog. Recorder keeps each submit's model, layer, tint and light, counts
 * custom vertices, and keeps block poses and label text, so tests check what was drawn rather than
 * pixels. SunController's full-bright flag and RenderPassCapture's part-colour flag are static, so
 * tests that set them clear them again in finally.
 */
package com.zenridor.mannequin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenridor.mannequin.client.ClientPoseState;
import com.zenridor.mannequin.client.CustomEntityModelRegistry;
import com.zenridor.mannequin.client.PoseableEntityModel;
import com.zenridor.mannequin.client.PoseableEntityRenderState;
import com.zenridor.mannequin.client.PoseableEntityRenderer;
import com.zenridor.mannequin.client.PoseableMappedModel;
import com.zenridor.mannequin.client.PoseableZombieModel;
import com.zenridor.mannequin.client.RenderPassCapture;
import com.zenridor.mannequin.client.SkinTextureResolver;
import com.zenridor.mannequin.client.SunController;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.class_11659;
import net.minecraft.class_11661;
import net.minecraft.class_11683;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4696;
import net.minecraft.class_9799;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import standin.Game;

/** The mannequin's renderer, as the client's entity render dispatcher, the GUI previews and the gizmo use it. */
class RendererTest {
    /**
     * JUnit builds a new instance for each test method, so each test starts with its own
     * TestGame.fresh() game.
     */
    private final Game game = TestGame.fresh();
    /**
     * clientCopy reads this client's world (field_1687), and its method_1561 both finds each
     * entity's renderer and dispatches the states.
     */
    private final class_310 client = class_310.method_1551();

    /** One submit: the model (null for custom geometry), its layer, tint and light. */
    record Submit(Object model, class_1921 layer, int color, int light) {
    }

    /**
     * What a render submitted, in order; custom geometry is run into a vertex counter. Blocks keep
     * their pose, labels their text.
     */
    static final class Recorder implements class_11659 {
        final List<Submit> submits = new ArrayList<>();
        /**
         * Summed over every custom submit in one dispatch and never reset, so each render gets a
         * fresh Recorder.
         */
        int customVertices;
        final List<Matrix4f> blocks = new ArrayList<>();
        final List<String> labels = new ArrayList<>();

        @Override
        public <S> void method_73490(class_3879<? super S> model, S state, class_4587 matrices, class_1921 layer, int light,
                                     int overlay, int color, class_1058 sprite, int outlineColor, class_11683.class_11792 crumbling) {
            // Keeps the model object itself, so tests can check its class and find it by layer
            // through with().
            submits.add(new Submit(model, layer, color, light));
        }

        @Override
        public void method_73484(class_4587 matrices, class_1921 layer, class_1087 model, float red, float green, float blue,
                                 int light, int overlay, int outlineColor) {
            // This call passes its tint as separate float channels, so -1 marks that no packed
            // colour was recorded.
            submits.add(new Submit(model, layer, -1, light));
        }

        @Override
        public void method_73481(class_4587 matrices, class_2680 state, int light, int overlay, int outlineColor) {
            // Copies the top matrix, so later pushes and pops on the stack can't change what was
            // recorded; the centring test maps the unit cube's centre through it.
            blocks.add(new Matrix4f(matrices.method_23760().method_23761()));
        }

        @Override
        public void submitLabel(class_4587 matrices, class_2561 label, int light, class_12075 cameraState) {
            labels.add(label.getString());
        }

        @Override
        public void method_73483(class_4587 matrices, class_1921 layer, class_11661.class_11662 custom) {
            // Custom geometry has no model object, so a null model marks this path; the
            // custom-model test requires every submit to be null.
            submits.add(new Submit(null, layer, -1, -1));
            Counter counter = new Counter();
            // Runs the geometry callback straight into a Counter, so the vertex total is known as
            // soon as dispatch returns.
            custom.render(matrices.method_23760(), counter);
            customVertices += counter.vertices;
        }

        Submit with(class_2960 texture) {
            // Matches only the layer that class_12249.method_75994 builds for the texture. A
            // submit on an outline or translucent layer of the same texture doesn't match, and the
            // result is null when no submit does.
            class_1921 layer = class_12249.method_75994(texture);
            return submits.stream().filter(s -> s.layer().equals(layer)).findFirst().orElse(null);
        }
    }

    /** A vertex consumer that counts the vertices written to it. */
    static final class Counter implements class_4588 {
        int vertices;

        /**
         * Only the position call counts as a vertex; every other setter just returns this, so
         * chained writes carry on.
         */
        @Override public class_4588 method_22912(float x, float y, float z) { vertices++; return this; }
        @Override public class_4588 method_1336(int r, int g, int b, int a) { return this; }
        @Override public class_4588 method_39415(int argb) { return this; }
        @Override public class_4588 method_22913(float u, float v) { return this; }
        @Override public class_4588 method_60796(int u, int v) { return this; }
        @Override public class_4588 method_22921(int u, int v) { return this; }
        @Override public class_4588 method_22914(float x, float y, float z) { return this; }
        @Override public class_4588 method_75298(float width) { return this; }
    }

    /** A vertex consumer provider that remembers the layers asked of it. */
    static final class LayerLog extends class_4597.class_4598 {
        final List<class_1921> layers = new ArrayList<>();
        /**
         * How deep the calls to method_73477 are nested at this moment; only the outermost call is
         * logged.
         */
        private int depth;

        LayerLog() {
            super(new class_9799(256));
        }

        /** Logs each request once: ImmediateCaptureMixin hands a request on to the renderer's intercept, which may be this. */
        @Override
        public class_4588 method_73477(class_1921 layer) {
            // depth++ == 0 is true only on the outermost call, so a request that re-enters through
            // the intercept adds nothing. The finally restores depth even if the super call
            // throws.
            if (depth++ == 0) layers.add(layer);
            try {
                return super.method_73477(layer);
            } finally {
                depth--;
            }
        }
    }

    private PoseableEntity serverMannequin() {
        // Takes the first mannequin in the list; tests that need more than one run the command
        // themselves.
        game.command("/mannequin create 1");
        return TestGame.mannequins(game).get(0);
    }

    private PoseableEntity clientCopy(PoseableEntity server) {
        // One tick carries the server's current data to the client, and the copy is found by the
        // server entity's method_5628 id. Call it again after each server change, since renders
        // read only the client copy.
        game.tick();
        return (PoseableEntity) client.field_1687.method_8469(server.method_5628());
    }

    private PoseableEntityRenderer renderer(PoseableEntity entity) {
        // The dispatcher's own choice for the entity, cast because the tests need
        // PoseableEntityRenderer's methods.
        return (PoseableEntityRenderer) client.method_1561().method_3953(entity);
    }

    private Recorder render(PoseableEntity entity, PoseableEntityRenderState state) {
        // Fills the given state at partial tick 0.0 before dispatching it. The first tests reuse
        // one state across model types, so each update must overwrite whatever they check.
        renderer(entity).method_62355(entity, state, 0.0F);
        return dispatch(state);
    }

    /** The state through the entity render dispatcher, at the camera. */
    private Recorder dispatch(PoseableEntityRenderState state) {
        Recorder queue = new Recorder();
        // Passes 0,0,0 and a fresh stack, so recorded poses carry only the renderer's own
        // transforms.
        client.method_1561().method_72976(state, new class_12075(), 0.0, 0.0, 0.0, new class_4587(), queue);
        return queue;
    }

    private PoseableEntity blockDisplay() {
        PoseableEntity server = serverMannequin();
        // The model type is set on the server, then synced, exactly as for the mob types.
        server.setNpcModelType(NpcModelType.BLOCK_DISPLAY.id());
        return clientCopy(server);
    }

    @Test
    void mannequinInTheClientWorldIsRenderedForThePlayerAMobAndACustomModel() throws Exception {
        PoseableEntity server = serverMannequin();
        // Pose slot 3 set to 0.5 must come through unchanged as state.poseData[3].
        server.setPoseData(3, 0.5F);
        server.setSkinUsername("Notch");
        server.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8805));
        PoseableEntity entity = clientCopy(server);
        PoseableEntityRenderer renderer = renderer(entity);
        assertNotNull(renderer);

        // method_55269 gives a new state, which the zombie and custom-model renders below reuse.
        PoseableEntityRenderState state = renderer.method_55269();
        Recorder player = render(entity, state);
        assertEquals(0.5F, state.poseData[3]);
        assertEquals(NpcModelType.PLAYER.id(), state.npcModelType);
        assertEquals(class_1802.field_8805, state.field_55309.method_7909());
        // The profile service knows no one, so the skin stays Steve's.
        assertTrue(state.skinUsername.contains("Notch"));
        assertEquals(SkinTextureResolver.WIDE_STEVE_TEXTURE, renderer.method_3885(state));
        // The player body goes on the Steve texture's layer as a PoseableEntityModel.
        assertInstanceOf(PoseableEntityModel.class, player.with(SkinTextureResolver.WIDE_STEVE_TEXTURE).model());

        // The same renderer swaps the model it draws once the type changes and is synced: the
        // zombie's first submit is a PoseableZombieModel.
        server.setNpcModelType(NpcModelType.ZOMBIE.id());
        server.setNpcVariant(0);
        Recorder zombie = render(clientCopy(server), state);
        assertEquals(NpcModelType.ZOMBIE.id(), state.npcModelType);
        assertInstanceOf(PoseableZombieModel.class, zombie.submits.get(0).model());

        CustomEntityModelRegistry.ImportResult imported = CustomEntityModelRegistry.getInstance()
            .importModelFile(Path.of(RendererTest.class.getResource("/models/robot.bbmodel").toURI()), false);
        server.setNpcModelType(imported.modelId());
        Recorder custom = render(clientCopy(server), state);
        assertEquals(imported.modelId(), state.npcModelType);
        // Every submit here came through the custom-geometry path, and a vertex count above zero
        // shows the mesh wasn't empty.
        assertTrue(custom.submits.stream().allMatch(s -> s.model() == null));
        assertTrue(custom.customVertices > 0, "the mesh is submitted as custom geometry");
    }

    @Test
    void featuresOfTheModelTypeRunOnItsState() {
        PoseableEntity server = serverMannequin();
        server.setCapeTextureOverride("minecraft:textures/entity/cape/test.png");
        // A sword in slot field_6173, which must reach previewRightHandItemState and be drawn on
        // its own texture layer.
        server.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8802));
        PoseableEntity entity = clientCopy(server);
        PoseableEntityRenderState state = renderer(entity).method_55269();
        Recorder player = render(entity, state);
        assertFalse(state.previewRightHandItemState.method_65606());
        assertNotNull(player.with(class_2960.method_60655("minecraft", "textures/item/diamond_sword.png")), "the held item");
        assertNotNull(player.with(class_2960.method_60655("minecraft", "textures/entity/cape/test.png")), "the cape");

        server.setNpcModelType(NpcModelType.SHEEP.id());
        // Variant 14 must tint the wool submit with exactly -6802894, compared as the number
        // given.
        server.setNpcVariant(14);
        Recorder sheep = render(clientCopy(server), state);
        Submit wool = sheep.with(class_2960.method_60655("minecraft", "textures/entity/sheep/sheep_wool.png"));
        assertNotNull(wool, "the sheep's wool");
        assertEquals(-6802894, wool.color());
        // The sheep's first submit, its body, is a PoseableMappedModel.
        assertInstanceOf(PoseableMappedModel.class, sheep.submits.get(0).model(), "the sheep's body, from its live model");
        // A player has no wool, a sheep no cape.
        assertNull(player.with(class_2960.method_60655("minecraft", "textures/entity/sheep/sheep_wool.png")));
        assertNull(sheep.with(class_2960.method_60655("minecraft", "textures/entity/cape/test.png")));
    }

    @Test
    void anInvisibleMobShowsNoLayerAndASheepItsWoolOnlyAsAnOutline() {
        PoseableEntity server = serverMannequin();
        PoseableEntityRenderState state = null;
        // For each type, setting field_53333 on the updated state must make the dispatch submit
        // nothing at all, body or layer.
        for (NpcModelType type : List.of(NpcModelType.DROWNED, NpcModelType.STRAY, NpcModelType.BOGGED,
                NpcModelType.TROPICAL_FISH, NpcModelType.SHEEP)) {
            server.setNpcModelType(type.id());
            PoseableEntity entity = clientCopy(server);
            state = renderer(entity).method_55269();
            renderer(entity).method_62355(entity, state, 0.0F);
            // Set after method_62355, so the update can't overwrite it.
            state.field_53333 = true;
            assertEquals(List.of(), dispatch(state).submits, type.name());
        }
        class_2960 wool = class_2960.method_60655("minecraft", "textures/entity/sheep/sheep_wool.png");
        // The loop leaves the sheep's state, still with field_53333 set. Giving field_61821 a
        // colour must bring the wool back on the class_12249.method_76018 layer, and never on its
        // plain texture layer.
        state.field_61821 = 0xFFFFFF;
        class_1921 outline = class_12249.method_76018(wool);
        assertTrue(dispatch(state).submits.stream().anyMatch(s -> s.layer().equals(outline)));
        assertNull(dispatch(state).with(wool));
    }

    @Test
    void ghostPreviewDrawsTheDraggedPoseSeeThroughAndLeavesTheEntityAlone() {
        PoseableEntity entity = clientCopy(serverMannequin());
        PoseableEntityRenderer renderer = renderer(entity);
        // Two 1024-float pose arrays in which only index 9 of the first is non-zero.
        float[] pose = new float[1024];
        pose[9] = 1.0F;
        LayerLog buffers = new LayerLog();
        // Renders straight into the LayerLog rather than through a queue, so every layer request
        // shows up in buffers.layers.
        renderer.renderGhostPreview(entity, new class_4587(), buffers, 0.0F, Set.of(3), pose, new float[1024], 1.0F,
            null, Set.of("right_arm"));
        class_1921 translucent = class_12249.method_76000(SkinTextureResolver.WIDE_STEVE_TEXTURE);
        // The whole ghost, then the moved arm once more.
        assertEquals(2, buffers.layers.stream().filter(translucent::equals).count());
        // After the preview, the renderer's shared model (method_4038) reads -1.0 at
        // field_3401.field_3654 after pose[9] was set to 1.0, so the passed array posed it.
        PoseableEntityModel model = (PoseableEntityModel) renderer.method_4038();
        assertEquals(-1.0F, model.field_3401.field_3654, 1e-4);
        // The entity's own slot 9 stays 0.0 and ClientPoseState holds no visible parts for it, so
        // the preview wrote nothing back to the entity.
        assertEquals(0.0F, entity.getPoseData(9));
        assertNull(ClientPoseState.getVisiblePartIds(entity.method_5628()));
    }

    @Test
    void fullBrightNpcsRenderMannequinsAtFullLight() {
        PoseableEntity entity = clientCopy(serverMannequin());
        PoseableEntityRenderState state = renderer(entity).method_55269();
        renderer(entity).method_62355(entity, state, 0.0F);
        // A dim spot, as the light at the entity would be in a dark world.
        state.field_61820 = 0x300030;
        // The flag is static, so it is cleared in finally; a failed assert would otherwise leave
        // every later test at full light.
        SunController.setFullBrightNpcs(true);
        Recorder lit;
        try {
            lit = dispatch(state);
        } finally {
            SunController.setFullBrightNpcs(false);
        }
        // With the flag set, the first submit's light is 0xF000F0 whatever the state held. Without
        // it, the same state keeps 0x300030, so the flag is read at dispatch time, not during the
        // update.
        assertEquals(0xF000F0, lit.submits.get(0).light());
        assertEquals(0x300030, dispatch(state).submits.get(0).light());
    }

    @Test
    void aVisibleNametagIsSubmittedAsTheEntitysNameLabel() {
        PoseableEntity server = serverMannequin();
        server.setNpcLabel("Bob");
        server.setNpcNametagVisible(true);
        PoseableEntity entity = clientCopy(server);
        PoseableEntityRenderState state = renderer(entity).method_55269();
        // The label text comes from setNpcLabel, not from the entity's default name.
        assertEquals(List.of("Bob"), render(entity, state).labels);
        // The previews turn it off after the update.
        state.nametagVisible = false;
        // The nametag flag is read at dispatch time, so clearing it on an updated state is enough.
        assertTrue(dispatch(state).labels.isEmpty());
    }

    @Test
    void blockDisplayPreviewDrawsItsBlock() {
        PoseableEntity entity = blockDisplay();
        PoseableEntityRenderState state = renderer(entity).method_55269();
        renderer(entity).method_62355(entity, state, 0.0F);
        LayerLog buffers = new LayerLog();
        // VcpBridgeRenderQueue turns queued submits into requests on the LayerLog, so the block's
        // layer appears as a buffer request.
        client.method_1561().method_72976(state, new class_12075(), 0.0, 0.0, 0.0, new class_4587(),
            new PoseableEntityRenderer.VcpBridgeRenderQueue(buffers));
        // Exactly one request, for the layer class_4696.method_23683 gives the
        // class_2246.field_10340 default state, so nothing else draws beside the block.
        assertEquals(List.of(class_4696.method_23683(class_2246.field_10340.method_9564())), buffers.layers);
    }

    @Test
    void blockDisplayIsDrawnCentredOnItsPositionLikeItsPickBox() {
        PoseableEntity entity = blockDisplay();
        Recorder queue = render(entity, renderer(entity).method_55269());
        // The unit cube's centre (0.5, 0.5, 0.5) mapped through the recorded pose must land on the
        // origin, so the block is shifted by -0.5 on each axis.
        Vector3f centre = queue.blocks.get(0).transformPosition(new Vector3f(0.5F, 0.5F, 0.5F));
        assertEquals(0.0F, centre.length(), 1e-5);
    }

    @Test
    void heldItemsInThePartMapTakeTheFlatPartMapLayerNotTheirTexture() {
        PoseableEntity server = serverMannequin();
        server.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8802));
        PoseableEntity entity = clientCopy(server);
        // Static flag, set only around this render and always cleared in finally.
        RenderPassCapture.partColorPassActive = true;
        Recorder partMap;
        try {
            partMap = render(entity, renderer(entity).method_55269());
        } finally {
            RenderPassCapture.partColorPassActive = false;
        }
        // In the part-colour pass, the sword's own texture layer is never asked for: both the body
        // and the held sword go on the flat white layer.
        assertNull(partMap.with(class_2960.method_60655("minecraft", "textures/item/diamond_sword.png")));
        class_1921 flat = class_12249.method_75994(class_2960.method_60656("textures/misc/white.png"));
        // The body's part colours, then the sword.
        assertEquals(2, partMap.submits.stream().filter(s -> s.layer().equals(flat)).count());
    }

    @Test
    void eachMannequinTakesItsOwnShadowRadius() {
        game.command("/mannequin create 2");
        // The server's list must be read again for each mannequin; it holds the two created by
        // this test.
        TestGame.mannequins(game).get(0).setNoShadow(true);
        TestGame.mannequins(game).get(1).setPoseScale(2.0F);
        PoseableEntity shadowless = clientCopy(TestGame.mannequins(game).get(0));
        PoseableEntity large = clientCopy(TestGame.mannequins(game).get(1));
        // Separate states, so each radius comes from its own entity and not from whichever entity
        // was rendered last.
        PoseableEntityRenderState first = renderer(shadowless).method_55269();
        PoseableEntityRenderState second = renderer(large).method_55269();
        render(shadowless, first);
        render(large, second);
        // setNoShadow gives 0 outright, while the other radius works out to 0.5 × 2.0 × 0.9375 =
        // 0.9375.
        assertEquals(0.0F, first.shadowRadius);
        // Half a block, times the scale and the player model's base scale.
        assertEquals(0.5F * 2.0F * 0.9375F, second.shadowRadius, 1e-6);
    }
}
