/*
 * Reads the built mod's class files with ASM and checks them against what the test class path
 * holds. One test matches the mixin config named in fabric.mod.json against the classes carrying
 * @Mixin. The other runs the Names interpreter over every method that touches class_2960 and reads
 * enum constants' identifier fields by reflection. It then requires each texture, shader and
 * post-effect file so named, plus the mannequin shaders those post effects name, to be loadable.
 * classes is read once per test instance from the folder holding fabric.mod.json.
 */
package com.zenridor.mannequin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Stream;
import net.minecraft.class_2960;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicInterpreter;
import org.objectweb.asm.tree.analysis.BasicValue;

/**
 * The mod's class files as built, read the way the game would meet them: the mixin config named in
 * fabric.mod.json, and the mannequin resources the code names by identifier.
 */
class ResourcesTest {
    /**
     * Internal name and descriptor of class_2960, compared with the owners and descriptors of ASM
     * instructions.
     */
    private static final String ID = "net/minecraft/class_2960";
    private static final String ID_DESC = "L" + ID + ";";

    private final Path root = classesRoot();
    /**
     * Every class file under com/zenridor, parsed in sorted path order.
     */
    private final List<ClassNode> classes = modClasses(root);

    @Test
    void theMixinConfigListsExactlyTheMixinsInTheBuild() throws Exception {
        JsonObject mod = json("fabric.mod.json");
        // Exactly one mixin config may be named; its package prefixes each entry listed in it.
        assertEquals(1, mod.getAsJsonArray("mixins").size());
        JsonObject config = json(mod.getAsJsonArray("mixins").get(0).getAsString());
        String pkg = config.get("package").getAsString();

        TreeSet<String> listed = new TreeSet<>();
        int entries = 0;
        // Entries from the common, client and server lists all count, and an absent list is
        // skipped. Counting entries apart from the set exposes duplicates: 5 entries giving 4
        // names fails the first assert.
        for (String side : List.of("mixins", "client", "server")) {
            if (!config.has(side)) continue;
            for (JsonElement e : config.getAsJsonArray(side)) {
                listed.add(pkg + "." + e.getAsString());
                entries++;
            }
        }
        TreeSet<String> built = new TreeSet<>();
        for (ClassNode c : classes) {
            // Visible and invisible annotations are both searched, since retention decides which
            // list @Mixin lands in.
            if (annotations(c).stream().anyMatch(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;"))) {
                built.add(c.name.replace('/', '.'));
            }
        }
        assertEquals(entries, listed.size(), "a mixin is listed twice");
        // Both directions are checked, so an unlisted mixin and a stale entry each fail with their
        // own message.
        assertEquals(List.of(), built.stream().filter(c -> !listed.contains(c)).toList(), "in the build, not in the config");
        assertEquals(List.of(), listed.stream().filter(c -> !built.contains(c)).toList(), "in the config, not a mixin in the build");
    }

    @Test
    void everyMannequinResourceTheCodeNamesIsOnTheClassPath() throws Exception {
        Names names = new Names();
        // Identifiers kept in static fields are read back where they are used, so <clinit> goes first.
        for (boolean clinit : new boolean[] {true, false}) {
            for (ClassNode c : classes) {
                for (MethodNode m : c.methods) {
                    // Only methods that call into or pass a class_2960 are analysed. Each gets a
                    // new Analyzer that shares names, so ids stored during the <clinit> pass are
                    // known to the second pass.
                    if (m.name.equals("<clinit>") == clinit && mentionsIdentifiers(m)) {
                        new Analyzer<>(names).analyze(c.name, m);
                    }
                }
            }
        }
        // Enum constants that build their identifiers from their own arguments.
        for (ClassNode c : classes) {
            // Only enums with an instance field of class_2960 type. Their ids come from
            // constructor arguments stored in instance fields, which Names doesn't track, so the
            // loaded constants are read directly.
            if ((c.access & Opcodes.ACC_ENUM) == 0
                    || c.fields.stream().noneMatch(f -> f.desc.equals(ID_DESC) && (f.access & Opcodes.ACC_STATIC) == 0)) continue;
            for (Field f : Class.forName(c.name.replace('/', '.')).getDeclaredFields()) {
                if (f.getType() != class_2960.class || Modifier.isStatic(f.getModifiers())) continue;
                // Needed because such fields are usually private.
                f.setAccessible(true);
                for (Object constant : f.getDeclaringClass().getEnumConstants()) {
                    names.texture((class_2960) f.get(constant));
                }
            }
        }
        // An empty category means the analysis stopped seeing the code's calls, not that nothing
        // is missing, so it fails too, with all that was found in the message.
        assertFalse(names.textures.isEmpty() || names.shaders.isEmpty() || names.postEffects.isEmpty(), names.toString());

        TreeSet<String> wanted = new TreeSet<>(names.textures);
        wanted.addAll(names.shaders);
        for (String effect : names.postEffects) {
            wanted.add(effect);
            // The shaders its passes name under the mannequin namespace come with it.
            for (JsonElement pass : json(effect).getAsJsonArray("passes")) {
                for (String key : List.of("vertex_shader", "fragment_shader")) {
                    class_2960 shader = class_2960.method_12829(pass.getAsJsonObject().get(key).getAsString());
                    if (shader.method_12836().equals("mannequin")) {
                        wanted.add("assets/mannequin/shaders/" + shader.method_12832() + (key.startsWith("vertex") ? ".vsh" : ".fsh"));
                    }
                }
            }
        }
        // Looked up through this class's loader, the class path the mod's assets are on here.
        List<String> missing = wanted.stream().filter(path -> getClass().getClassLoader().getResource(path) == null).toList();
        assertEquals(List.of(), missing);
    }

    /**
     * Follows string constants into identifiers: class_2960.method_60655("mannequin", path), or a
     * mod method taking one string and returning an identifier (GuiTextures.texture and its
     * wrappers), which is called with the constant. Records texture ids, the shaders a pipeline
     * is built with and the post effects looked up.
     */
    private static final class Names extends BasicInterpreter {
        final TreeSet<String> textures = new TreeSet<>();
        final TreeSet<String> shaders = new TreeSet<>();
        final TreeSet<String> postEffects = new TreeSet<>();
        /**
         * Static fields that a <clinit> pass saw assigned a known identifier, keyed "owner.name",
         * so a later read of the field yields that identifier again.
         */
        private final Map<String, class_2960> staticIds = new HashMap<>();

        Names() {
            super(Opcodes.ASM9);
        }

        /**
         * A BasicValue that also carries its constant: a String from LDC or an identifier built
         * from constants. Every other value stays a plain BasicValue, for which constant() returns
         * null.
         */
        private static final class Constant extends BasicValue {
            final Object value;

            Constant(Type type, Object value) {
                super(type);
                this.value = value;
            }
        }

        private static Object constant(BasicValue v) {
            return v instanceof Constant c ? c.value : null;
        }

        /**
         * Keeps only mannequin ids under textures/ and maps them to asset paths:
         * mannequin:textures/gui/x.png becomes assets/mannequin/textures/gui/x.png. Other ids are
         * dropped without error.
         */
        void texture(class_2960 id) {
            if (id.method_12836().equals("mannequin") && id.method_12832().startsWith("textures/")) {
                textures.add("assets/mannequin/" + id.method_12832());
            }
        }

        /**
         * Every identifier built is offered as a texture, then returned as a Constant so later
         * calls and static stores still see it.
         */
        private BasicValue id(class_2960 id) {
            texture(id);
            return new Constant(Type.getType(ID_DESC), id);
        }

        @Override
        public BasicValue newOperation(AbstractInsnNode insn) throws AnalyzerException {
            if (insn instanceof LdcInsnNode ldc && ldc.cst instanceof String s) {
                return new Constant(Type.getType(String.class), s);
            }
            // ASM passes GETSTATIC here; a field with no recorded identifier falls through to a
            // plain value.
            if (insn instanceof FieldInsnNode f && staticIds.containsKey(f.owner + "." + f.name)) {
                return new Constant(Type.getType(ID_DESC), staticIds.get(f.owner + "." + f.name));
            }
            return super.newOperation(insn);
        }

        @Override
        public BasicValue unaryOperation(AbstractInsnNode insn, BasicValue value) throws AnalyzerException {
            // ASM hands PUTSTATIC to unaryOperation with the stored value; only known identifiers
            // are remembered.
            if (insn.getOpcode() == Opcodes.PUTSTATIC && constant(value) instanceof class_2960 id) {
                staticIds.put(((FieldInsnNode) insn).owner + "." + ((FieldInsnNode) insn).name, id);
            }
            return super.unaryOperation(insn, value);
        }

        @Override
        public BasicValue naryOperation(AbstractInsnNode insn, List<? extends BasicValue> values) throws AnalyzerException {
            if (insn instanceof MethodInsnNode call) {
                if (call.owner.equals(ID) && call.name.equals("method_60655")
                        && constant(values.get(0)) instanceof String ns && constant(values.get(1)) instanceof String path) {
                    return id(class_2960.method_60655(ns, path));
                }
                // Runs the mod's own static String-to-identifier method on the constant, so
                // whatever path it builds is reproduced exactly.
                if (call.getOpcode() == Opcodes.INVOKESTATIC && call.owner.startsWith("com/zenridor/")
                        && call.desc.equals("(Ljava/lang/String;)" + ID_DESC) && constant(values.get(0)) instanceof String arg) {
                    return id(callMod(call, arg));
                }
                // The builder's withFragmentShader/withVertexShader(id) and the shader loader's
                // method_62941(id, targets) take the identifier right after their receiver.
                Object arg = values.size() > 1 ? constant(values.get(1)) : null;
                // Identifiers outside the mannequin namespace and unknown arguments are ignored,
                // and other method names fall to the empty default.
                if (arg instanceof class_2960 id && id.method_12836().equals("mannequin")) {
                    switch (call.name) {
                        case "withFragmentShader" -> shaders.add("assets/mannequin/shaders/" + id.method_12832() + ".fsh");
                        case "withVertexShader" -> shaders.add("assets/mannequin/shaders/" + id.method_12832() + ".vsh");
                        case "method_62941" -> postEffects.add("assets/mannequin/post_effect/" + id.method_12832() + ".json");
                        default -> { }
                    }
                }
            }
            return super.naryOperation(insn, values);
        }

        private static class_2960 callMod(MethodInsnNode call, String arg) throws AnalyzerException {
            try {
                // Loading the owner by name runs its static initialiser; any reflective failure
                // becomes an AnalyzerException that names the call and stops the analysis.
                Method m = Class.forName(call.owner.replace('/', '.')).getDeclaredMethod(call.name, String.class);
                m.setAccessible(true);
                return (class_2960) m.invoke(null, arg);
            } catch (ReflectiveOperationException e) {
                throw new AnalyzerException(call, "could not call " + call.owner + "." + call.name, e);
            }
        }

        @Override
        public BasicValue merge(BasicValue a, BasicValue b) {
            // Where paths join, a constant survives only if both sides hold the same one.
            if (a instanceof Constant x && b instanceof Constant y && Objects.equals(x.value, y.value)) {
                return a;
            }
            // BasicInterpreter keeps the first value when types match, which would carry a's
            // constant onto the merged path, so both sides are stripped first.
            return super.merge(plain(a), plain(b));
        }

        private BasicValue plain(BasicValue v) {
            return v instanceof Constant ? new BasicValue(v.getType()) : v;
        }

        @Override
        public String toString() {
            return "textures " + textures + ", shaders " + shaders + ", post effects " + postEffects;
        }
    }

    private static boolean mentionsIdentifiers(MethodNode m) {
        for (AbstractInsnNode insn : m.instructions) {
            // Any call on class_2960 or with it in its descriptor, or any field of that type,
            // marks the method for analysis.
            if (insn instanceof MethodInsnNode call && (call.desc.contains(ID_DESC) || call.owner.equals(ID))) return true;
            if (insn instanceof FieldInsnNode f && f.desc.equals(ID_DESC)) return true;
        }
        return false;
    }

    private static List<AnnotationNode> annotations(ClassNode c) {
        return both(c.visibleAnnotations, c.invisibleAnnotations);
    }

    private static List<AnnotationNode> both(List<AnnotationNode> visible, List<AnnotationNode> invisible) {
        List<AnnotationNode> all = new ArrayList<>();
        // ASM leaves these lists null when a class has no annotations of that kind.
        if (visible != null) all.addAll(visible);
        if (invisible != null) all.addAll(invisible);
        return all;
    }

    private JsonObject json(String path) throws Exception {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
            // A missing resource fails here with its path as the message, before parsing as a
            // UTF-8 JSON object.
            assertNotNull(in, path);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The folder holding the built mod (and fabric.mod.json beside it). */
    private static Path classesRoot() {
        try {
            // Path.of needs fabric.mod.json as a plain file on disk; any failure becomes an
            // IllegalStateException while the test instance is built.
            return Path.of(ResourcesTest.class.getClassLoader().getResource("fabric.mod.json").toURI()).getParent();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<ClassNode> modClasses(Path root) {
        try (Stream<Path> files = Files.walk(root.resolve("com/zenridor"))) {
            List<ClassNode> out = new ArrayList<>();
            for (Path p : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                ClassNode c = new ClassNode();
                // SKIP_DEBUG drops line numbers and local names, which the analysis never reads.
                new ClassReader(Files.readAllBytes(p)).accept(c, ClassReader.SKIP_DEBUG);
                out.add(c);
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
