/*
 * Drives the mod's client model code against a game from TestGame.fresh(): Blockbench projects are
 * copied from /models/ resources into a JUnit temporary directory, imported through the
 * CustomEntityModelRegistry singleton, and the results are read back from the config directory,
 * from PoseRigs and from the registry. The tests cover the package zip and index.json, mesh
 * winding and mirrored UVs, the size cap on packages received from the network, reloading through
 * a second, reflectively built registry, world anchors of posed rig parts, and mob discovery in
 * GeneratedMobRegistry. Several checks need a game.tick() between an action and what it produces,
 * such as a registered texture, a synced client entity or an initialized mob registry.
 */
package com.zenridor.mannequin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenridor.mannequin.client.ClientEntityInteraction;
import com.zenridor.mannequin.client.CustomEntityModelRegistry;
import com.zenridor.mannequin.client.model.importer.CanonicalModel;
import com.zenridor.mannequin.client.model.importer.MannequinModelPackageReader;
import com.zenridor.mannequin.client.mob.GeneratedMobDefinition;
import com.zenridor.mannequin.client.mob.GeneratedMobMaterial;
import com.zenridor.mannequin.client.mob.GeneratedMobRegistry;
import com.zenridor.mannequin.client.rig.PoseRig;
import com.zenridor.mannequin.client.rig.PoseRigs;
import com.zenridor.mannequin.client.rig.PoseTransforms;
import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

/** The client's model side: custom model import and management, the rigs, and mob discovery. */
class ModelsTest {
    private final Game game = TestGame.fresh();
    private final class_310 client = class_310.method_1551();
    /**
     * The shared singleton that every test imports into; only the reload test builds a separate
     * instance.
     */
    private final CustomEntityModelRegistry registry = CustomEntityModelRegistry.getInstance();
    /**
     * Imports land here rather than in the temp directory: each model as <id>.mannequinmodel, plus
     * index.json, which the tests read directly.
     */
    private final Path models = FabricLoader.getInstance().getConfigDir().resolve("mannequin_custom_models");
    /**
     * Holds the copied and edited .bbmodel inputs, so edits never touch the classpath resources.
     */
    @TempDir
    Path dir;

    /**
     * A missing resource gives a null stream, and Files.copy then throws, failing the test.
     */
    private Path copy(String name) throws Exception {
        Path file = dir.resolve(name);
        try (InputStream in = ModelsTest.class.getResourceAsStream("/models/" + name)) {
            Files.copy(in, file);
        }
        return file;
    }

    /**
     * Keeps index order, so the assertions check order as well as content, e.g. [root, body,
     * body/head] for the robot.
     */
    private static List<String> partIds(PoseRig rig) {
        return IntStream.range(0, rig.getPartCount()).mapToObj(rig::getPartId).toList();
    }

    /**
     * index.json is a JSON array of objects. Returns the first entry whose modelId matches, or
     * null when none does, which the delete check relies on.
     */
    private static JsonObject indexEntry(Path index, int modelId) throws Exception {
        for (JsonElement e : JsonParser.parseString(Files.readString(index)).getAsJsonArray()) {
            if (e.getAsJsonObject().get("modelId").getAsInt() == modelId) return e.getAsJsonObject();
        }
        return null;
    }

    /** A mannequin made by the command, as the client world holds it after a tick. */
    private PoseableEntity clientMannequin() {
        // The lookup uses the server entity's method_5628 value in client.field_1687, so the tick
        // between creating and looking up is required.
        game.command("/mannequin create 1");
        game.tick();
        return (PoseableEntity) client.field_1687.method_8469(TestGame.mannequins(game).get(0).method_5628());
    }

    @Test
    void importWritesThePackageAndIndexAndRegistersTheModelAndRefusesAMalformedFile() throws Exception {
        CustomEntityModelRegistry.ImportResult result = registry.importModelFile(copy("robot.bbmodel"), true);
        assertEquals("Test Robot", result.displayName());
        int id = result.modelId();
        // File imports get an id from 1000 to 9999 inclusive.
        assertTrue(id >= 1000 && id <= 9999);
        Path pkg = models.resolve(id + ".mannequinmodel");
        try (ZipFile zip = new ZipFile(pkg.toFile())) {
            // The package must hold the manifest, the texture under textures/, and the source
            // project under source/original.bbmodel.
            for (String entry : List.of("manifest.json", "textures/robot.png", "source/original.bbmodel")) {
                assertNotNull(zip.getEntry(entry), entry);
            }
        }
        // The index stores the package path as the same string models.resolve builds.
        assertEquals(pkg.toString(), indexEntry(models.resolve("index.json"), id).get("path").getAsString());
        assertEquals(List.of("root", "body", "body/head"), partIds(PoseRigs.getModelRig(id)));
        assertNotNull(registry.getMeshModel(id));
        // The texture is registered only after a tick; its id embeds the model id and the texture
        // name robot.
        game.tick();
        assertEquals(class_2960.method_60655("mannequin", "dynamic/custom_entity_" + id + "_robot"), registry.getTextureId(id));
        assertNotNull(client.method_1531().method_4619(registry.getTextureId(id)));

        // The directory listing is taken before the bad import and compared after, so a failed
        // import may leave no file behind.
        Path broken = copy("broken.bbmodel");
        Set<Path> before;
        try (Stream<Path> files = Files.list(models)) {
            before = files.collect(Collectors.toSet());
        }
        // stderr is swapped for a buffer to read the failure log, and restored in finally so a
        // failing assertion can't leave it redirected.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // A malformed project yields null, not an exception.
            assertNull(registry.importModelFile(broken, true));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Failed to import custom model " + broken), log.toString());
        assertTrue(log.toString().contains("Invalid Blockbench project broken.bbmodel"), log.toString());
        try (Stream<Path> files = Files.list(models)) {
            assertEquals(before, files.collect(Collectors.toSet()));
        }
    }

    @Test
    void crossedQuadFacesStayWholeAndMirroredBoxUvIsMirrored() throws Exception {
        // Element 1, the skull, gets mirror_uv, and element 2, the antenna, gets its face f
        // vertices in crossed order; the edited JSON is then imported as a new file.
        JsonObject project = JsonParser.parseString(Files.readString(copy("robot.bbmodel"))).getAsJsonObject();
        JsonArray elements = project.getAsJsonArray("elements");
        elements.get(1).getAsJsonObject().addProperty("mirror_uv", true);
        // The antenna's quad a, b, c, d kept in the crossed order a, b, d, c.
        JsonArray crossed = new JsonArray();
        List.of("a", "b", "d", "c").forEach(crossed::add);
        elements.get(2).getAsJsonObject().getAsJsonObject("faces").getAsJsonObject("f").add("vertices", crossed);
        Path file = dir.resolve("mirrored.bbmodel");
        Files.writeString(file, project.toString());
        int id = registry.importModelFile(file, true).modelId();
        // The meshes are read back from the written package, so this checks what was stored, not
        // an in-memory result.
        List<CanonicalModel.Mesh> meshes = MannequinModelPackageReader.read(models.resolve(id + ".mannequinmodel")).model().meshes;

        // Both triangles of the flat antenna face the same way: a bowtie's two halves face apart.
        CanonicalModel.Mesh antenna = meshes.get(2);
        // positions is flat x, y, z per vertex, so an index times 3 gives x and +1 gives y.
        float[] p = antenna.positions;
        for (int t = 0; t < antenna.indices.length; t += 3) {
            int a = antenna.indices[t] * 3, b = antenna.indices[t + 1] * 3, c = antenna.indices[t + 2] * 3;
            // z is the z component of the cross product (b - a) × (c - a) taken in the xy plane,
            // and its sign gives the winding: a=(0,0), b=(1,0), c=(0,1) gives 1.
            float z = (p[b] - p[a]) * (p[c + 1] - p[a + 1]) - (p[b + 1] - p[a + 1]) * (p[c] - p[a]);
            assertTrue(z > 0.0F, "triangle " + t / 3 + " faces " + z);
        }
        // The 6-pixel skull's east face (vertices 8 to 11) shows the west region, u flipped.
        float[] east = Arrays.copyOfRange(meshes.get(1).uv0, 16, 24);
        // u goes 18 to 12 across the face instead of 12 to 18, which is the flip, while v spans 6
        // to 12, the 6-pixel height.
        assertArrayEquals(new float[]{18, 6, 12, 6, 12, 12, 18, 12}, east);
    }

    @Test
    void aReceivedPackageIsImportedUnlessItsTexturesTogetherPassTheCap() throws Exception {
        // A locally written package doubles as valid bytes for the network import.
        int id = registry.importModelFile(copy("robot.bbmodel"), true).modelId();
        byte[] pkg = Files.readAllBytes(models.resolve(id + ".mannequinmodel"));
        // The caller picks id 5001, and a package under the cap is accepted.
        assertNotNull(registry.importModelBytesFromNetwork(5001, "Robot", pkg));

        // Two more textures of 33 MB each: each is under the cap, together they pass 64 MB.
        ByteArrayOutputStream big = new ByteArrayOutputStream();
        // Rebuilds the package in memory: every original entry copied under its name, then two
        // zero-filled textures appended.
        try (ZipFile zip = new ZipFile(models.resolve(id + ".mannequinmodel").toFile());
             ZipOutputStream out = new ZipOutputStream(big)) {
            for (ZipEntry entry : zip.stream().toList()) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(zip.getInputStream(entry).readAllBytes());
            }
            for (String name : List.of("textures/big1.png", "textures/big2.png")) {
                out.putNextEntry(new ZipEntry(name));
                // 33 × 1024 × 1024 = 34,603,008 bytes each; the two make 69,206,016, above 64 ×
                // 1024 × 1024 = 67,108,864.
                out.write(new byte[33 * 1024 * 1024]);
            }
        }
        // The whole package is refused: null comes back and id 5002 is never registered.
        assertNull(registry.importModelBytesFromNetwork(5002, "Big", big.toByteArray()));
        assertFalse(registry.isCustomModel(5002));
    }

    @Test
    void aPersistedModelLoadsAgainFromTheIndexAndIsRenamedRestoredAndDeleted() throws Exception {
        int id = registry.importModelFile(copy("robot.bbmodel"), true).modelId();
        // The custom name is kept apart from the project's own name, which getDefaultName still
        // returns after the reload.
        registry.renameModel(id, "Tin Man");

        // The next start of the game: a registry of its own loads what the index lists.
        Constructor<CustomEntityModelRegistry> ctor = CustomEntityModelRegistry.class.getDeclaredConstructor();
        // The no-argument constructor is reached through reflection and made accessible, giving a
        // registry separate from getInstance().
        ctor.setAccessible(true);
        CustomEntityModelRegistry restarted = ctor.newInstance();
        restarted.initializeIfNeeded(client);
        assertEquals("Tin Man", restarted.getDisplayName(id));
        assertEquals("Test Robot", restarted.getDefaultName(id));
        assertNotNull(restarted.getMeshModel(id));
        assertTrue(restarted.listModelEntries().contains(new CustomEntityModelRegistry.ModelListEntry(id, "Tin Man")));

        // Restoring the default must also remove the custom name from
        // mannequin_custom_entity_names.json, not just from memory.
        restarted.restoreDefaultName(id);
        assertEquals("Test Robot", restarted.getDisplayName(id));
        Path names = FabricLoader.getInstance().getConfigDir().resolve("mannequin_custom_entity_names.json");
        assertFalse(Files.readString(names).contains("Tin Man"));

        // deleteModel returns true, and the package, the index entry, the rig in PoseRigs and the
        // registration are all gone.
        assertTrue(restarted.deleteModel(id));
        assertFalse(Files.exists(models.resolve(id + ".mannequinmodel")));
        assertNull(indexEntry(models.resolve("index.json"), id));
        assertNull(PoseRigs.getModelRig(id));
        assertFalse(restarted.isCustomModel(id));
    }

    @Test
    void rigsGiveTheirPartsAndAPosedPartItsWorldAnchor() throws Exception {
        // The player rig lists 10 parts, held items included, with the cape nested under body.
        PoseableEntity mannequin = clientMannequin();
        assertEquals(List.of("root", "head", "body", "right_arm", "left_arm", "right_leg", "left_leg", "body/cape",
            "right_hand_item", "left_hand_item"), partIds(PoseRigs.forEntity(mannequin)));

        // Root pitched forward 90 degrees, head moved a quarter block along the data's x.
        mannequin.method_5636(180.0F);
        mannequin.setPoseData(0, (float) (Math.PI / 2));
        mannequin.setTranslationData(3, 0.25F);
        class_243 pos = mannequin.method_73189();
        // getPartAnchorWorld takes a part index into the rig; 1 is head.
        class_243 head = PoseTransforms.getPartAnchorWorld(mannequin, 1);
        // Pivot (0, 1.5, 0) minus the data's x, times the player's 0.9375, turned about x.
        assertClose(pos.method_1031(-0.25 * 0.9375, 0.0, 1.5 * 0.9375), head);

        int id = registry.importModelFile(copy("robot.bbmodel"), true).modelId();
        mannequin.setNpcModelType(id);
        // The head translation is cleared so that only the pivot and the root rotation move the
        // robot's head anchor.
        mannequin.setTranslationData(3, 0.0F);
        // forEntity follows the entity's npc model type, so this is now the imported robot's rig.
        PoseRig custom = PoseRigs.forEntity(mannequin);
        assertEquals(List.of("root", "body", "body/head"), partIds(custom));
        // The head group's pivot stands 12 pixels above the feet; the root turns it once.
        assertClose(pos.method_1031(0.0, 0.0, 0.75), PoseTransforms.getPartAnchorWorld(mannequin, 2));
    }

    /**
     * Passes when method_1022 between the two vectors is under 0.01, absorbing float rounding in
     * the rig math.
     */
    private static void assertClose(class_243 expected, class_243 actual) {
        assertTrue(expected.method_1022(actual) < 0.01, "expected " + expected + " but was " + actual);
    }

    @Test
    void mobDiscoveryGivesModelIdsWritesTheAliasesAndBuildsAGeneratedModel() throws Exception {
        // The mob registry initializes only after a tick.
        game.tick();
        GeneratedMobRegistry mobs = GeneratedMobRegistry.getInstance();
        assertTrue(mobs.isInitialized());
        // A mob with a built-in model keeps that NpcModelType id.
        assertEquals(NpcModelType.ZOMBIE.id(), mobs.findByEntityType(class_2960.method_60656("zombie")).generatedModelId());
        GeneratedMobDefinition stand = mobs.findByEntityType(class_2960.method_60656("armor_stand"));
        // A mob without one gets an id at or above GENERATED_MODEL_BASE_ID and is enabled.
        assertTrue(stand.generatedModelId() >= GeneratedMobRegistry.GENERATED_MODEL_BASE_ID && stand.enabled());
        // happy_ghast gets no definition, so the lookup gives null.
        assertNull(mobs.findByEntityType(class_2960.method_60656("happy_ghast")));

        // The aliases file maps each generated id, as a string key, to its entity type id; parsing
        // the key back must reach the very same definition object.
        JsonObject aliases = JsonParser.parseString(Files.readString(FabricLoader.getInstance().getConfigDir()
            .resolve("mannequin_generated_entity_aliases.json"))).getAsJsonObject();
        String standAlias = aliases.entrySet().stream().filter(e -> e.getValue().getAsString().equals("minecraft:armor_stand"))
            .map(e -> e.getKey()).findFirst().orElseThrow();
        assertSame(stand, mobs.findByGeneratedModelId(Integer.parseInt(standAlias)));

        PoseableEntity mannequin = clientMannequin();
        // The model type is set on the server entity, and the following tick carries it to the
        // client copy before the material is read.
        TestGame.mannequins(game).get(0).setNpcModelType(stand.generatedModelId());
        game.tick();
        GeneratedMobMaterial material = ClientEntityInteraction.getGeneratedMobMaterial(mannequin);
        assertNotNull(material);
        // The material's rig is the same object PoseRigs serves for the entity.
        assertSame(material.rig(), PoseRigs.forEntity(mannequin));
        assertTrue(material.rig().getPartCount() > 1, Arrays.toString(material.rig().getPartNames()));
    }
}
