// Stand-in for the game's world renderer (the game can't be had here): renders a frame's world in the
// game's steps (sky, terrain, the entities in view pushed to their renderers between Fabric API's
// world render events, block entities, particles, weather, clouds), drawing nothing; keeps the
// terrain sections built so far and the chunk builder that rebuilds them (with no mesh to build).
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPass;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.EnumMap;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;

public class class_761 {
    private final class_846 field_45614 = new class_846();
    private final ObjectArrayList<class_846.class_851> field_45616 = new ObjectArrayList<>();
    private final java.util.Map<Long, class_846.class_851> sectionsByPos = new java.util.HashMap<>();
    private final class_9975 skyRenderer = new class_9975();
    private final class_9955 cloudRenderer = new class_9955();
    private final class_11683 modelCommandRenderer = new class_11683();
    /** The frame's submits: models and custom geometry are rendered at once into the client's entity consumers. */
    private final class_11659 queue = new class_11659() {
        @Override
        public <S> void method_73490(class_3879<? super S> model, S state, class_4587 matrices, class_1921 layer, int light,
                                     int overlay, int color, class_1058 sprite, int outlineColor, class_11683.class_11792 crumbling) {
            class_4597.class_4598 consumers = class_310.method_1551().method_22940().method_23000();
            modelCommandRenderer.method_73000(new class_11661.class_11670<>(matrices.method_23760().copy(), model, state, light, overlay,
                color, sprite, outlineColor, crumbling), layer, consumers.method_73477(layer), new class_4618(consumers), consumers);
        }

        @Override
        public void method_73483(class_4587 matrices, class_1921 layer, class_11661.class_11662 custom) {
            custom.render(matrices.method_23760(), class_310.method_1551().method_22940().method_23000().method_73477(layer));
        }

        @Override
        public void method_73484(class_4587 matrices, class_1921 layer, class_1087 model, float red, float green, float blue,
                                 int light, int overlay, int outlineColor) {
        }

        @Override
        public void method_73481(class_4587 matrices, class_2680 state, int light, int overlay, int outlineColor) {
        }
    };
    /** How many entities the last frame pushed to their renderers. */
    private int renderedEntities;

    /** Reloads the renderer: the built sections are dropped, as the game rebuilds everything anyway. */
    public void method_3279() {
        field_45616.clear();
        sectionsByPos.clear();
    }

    /** Schedules a rebuild of every section in the range (section coordinates, inclusive). */
    public void method_62219(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) section(x, y, z).method_3654(false);
            }
        }
    }

    private class_846.class_851 section(int x, int y, int z) {
        long pos = ((long) x & 0x3FFFFF) << 42 | ((long) z & 0x3FFFFF) << 20 | (y & 0xFFFFF);
        return sectionsByPos.computeIfAbsent(pos, p -> {
            class_846.class_851 section = new class_846.class_851(p);
            field_45616.add(section);
            return section;
        });
    }

    /** Runs the scheduled builds with the chunk builder, then uploads what they built. */
    public void method_3292() {
        for (class_846.class_851 section : field_45616) {
            if (!section.method_3673()) continue;
            field_45614.method_3627(section, new class_6850());
            section.method_3662();
        }
        field_45614.method_22761();
    }

    /** Whether no scheduled build is left. */
    public boolean method_3281() {
        return field_45616.stream().noneMatch(class_846.class_851::method_3673);
    }

    /**
     * Renders the world of a frame from the camera with the projection, into the client's
     * framebuffer of the moment, step by step as the game does.
     */
    public void method_22710(class_9779 tickCounter, class_4184 camera, Matrix4f projection) {
        class_310 client = class_310.method_1551();
        float delta = tickCounter.method_60637(true);
        class_243 cam = camera.method_71156();
        class_4587 matrices = new class_4587();
        class_4597.class_4598 consumers = client.method_22940().method_23000();
        class_12076 worldState = new class_12076();
        worldState.field_63082.field_63078 = cam;
        WorldRenderContext context = new WorldRenderContext() {
            @Override
            public class_4587 matrices() { return matrices; }

            @Override
            public class_4597 consumers() { return consumers; }

            @Override
            public class_12076 worldState() { return worldState; }
        };
        method_62200(matrices, client.field_1687.method_8532());
        method_62202(method_72157(new Matrix4f(), cam.field_1352, cam.field_1351, cam.field_1350));
        WorldRenderEvents.BEFORE_ENTITIES.invoker().beforeEntities(context);
        method_72916(matrices, worldState, camera, projection, delta);
        method_62208();
        client.field_1713.method_74283(new class_11943(), new class_4604(), camera, delta);
        method_62201();
        WorldRenderEvents.END_MAIN.invoker().endMain(context);
        method_62203();
        method_62204(cam, client.field_1687.method_8532(), delta);
        consumers.method_22993();
    }

    /** The sky at the time of day: the sun, moon and stars turn with it (nothing is drawn). */
    private void method_62200(class_4587 matrices, long timeOfDay) {
        skyRenderer.method_62307(matrices, (timeOfDay % 24000L) / 24000.0F);
    }

    /** Prepares the terrain draws of the built sections: with no meshes, every layer has none. */
    private class_11532 method_72157(Matrix4fc positionMatrix, double x, double y, double z) {
        EnumMap<class_11515, List<RenderPass.class_10884<GpuBufferSlice[]>>> draws = new EnumMap<>(class_11515.class);
        for (class_11515 layer : class_11515.values()) draws.put(layer, List.of());
        class_276 target = class_310.method_1551().method_1522();
        return new class_11532(target == null ? null : target.method_71639(), draws, 0, new GpuBufferSlice[0]);
    }

    /** The terrain: each group of section layers draws its prepared draws. */
    private void method_62202(class_11532 sections) {
        class_12137 sampler = new class_12137();
        for (class_11531 group : class_11531.values()) sections.method_72170(group, sampler);
    }

    /** Pushes each entity in view (but the camera's own) to its renderer, at its place relative to the camera. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void method_72916(class_4587 matrices, class_12076 worldState, class_4184 camera, Matrix4f projection, float delta) {
        class_310 client = class_310.method_1551();
        class_898 dispatcher = client.method_1561();
        class_243 cam = camera.method_71156();
        Matrix4f view = new Matrix4f().rotation(camera.method_23767().conjugate(new Quaternionf()));
        FrustumIntersection frustum = new FrustumIntersection(new Matrix4f(projection).mul(view));
        class_1297 focused = client.method_1560() != null ? client.method_1560() : client.field_1724;
        int count = 0;
        for (class_1297 entity : client.field_1687.allEntities()) {
            if (entity == focused) continue;
            class_897 renderer = dispatcher == null ? null : dispatcher.method_3953(entity);
            if (renderer == null || !entity.method_5727(cam.field_1352, cam.field_1351, cam.field_1350)) continue;
            class_238 box = entity.method_5829();
            if (!frustum.testAab((float) (box.field_1323 - cam.field_1352), (float) (box.field_1322 - cam.field_1351),
                (float) (box.field_1321 - cam.field_1350), (float) (box.field_1320 - cam.field_1352),
                (float) (box.field_1325 - cam.field_1351), (float) (box.field_1324 - cam.field_1350))) continue;
            class_10017 state = renderer.method_62425(entity, delta);
            double x = entity.field_6038 + (entity.method_23317() - entity.field_6038) * delta;
            double y = entity.field_5971 + (entity.method_23318() - entity.field_5971) * delta;
            double z = entity.field_5989 + (entity.method_23321() - entity.field_5989) * delta;
            dispatcher.method_72976(state, worldState.field_63082, x - cam.field_1352, y - cam.field_1351, z - cam.field_1350,
                matrices, queue);
            count++;
        }
        renderedEntities = count;
    }

    /** How many entities the last frame pushed to their renderers. */
    public int renderedEntities() {
        return renderedEntities;
    }

    /** The block entities: the stand-in world has none. */
    private void method_62208() {
    }

    /** The particles collected for the frame: drawn by nothing here. */
    private void method_62201() {
    }

    /** The weather: the stand-in world has none. */
    private void method_62203() {
    }

    /** The clouds, at their height over the camera. */
    private void method_62204(class_243 cam, long time, float delta) {
        cloudRenderer.method_62168(0xFFFFFFFF, 192.0F, cam, time, delta);
    }

    /** Draws the entity outlines' framebuffer over the world: nothing is drawn here. */
    public void method_3254() {
    }
}
