package com.zenridor.mannequin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/** The mod's mixins, as the launcher applies them when the game loads their targets. */
class MixinsTest {
    /**
     * Every mixin in the config is applied, but for the @Pseudo ones on
     * optional mods that are absent, which are skipped as in the game. With the tests' start an
     * injector that finds no point in its target fails its target's load.
     */
    @Test
    void everyMixinInTheConfigIsApplied() throws Exception {
        TestGame.game();
        // The audit loads every target class that is not loaded yet, so every mixin is applied.
        MixinEnvironment.getCurrentEnvironment().audit();
        JsonObject config;
        try (Reader reader = new InputStreamReader(getClass().getResourceAsStream("/mannequin.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Set<String> expected = new TreeSet<>();
        Set<String> applied = new TreeSet<>();
        for (JsonElement entry : config.getAsJsonArray("client")) {
            String mixin = config.get("package").getAsString() + "." + entry.getAsString();
            ClassNode node = MixinService.getService().getBytecodeProvider().getClassNode(mixin);
            boolean pseudo = node.invisibleAnnotations.stream().anyMatch(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Pseudo;"));
            if (!pseudo || targets(node).stream().anyMatch(t -> getClass().getResource("/" + t.replace('.', '/') + ".class") != null)) {
                expected.add(entry.getAsString());
            }
            // A mixin's own class info lists it once it is applied to a target.
            for (IMixinInfo info : Mixins.getMixinsForClass(mixin)) applied.add(info.getName());
        }
        assertEquals(expected, applied);
    }

    /** The classes a mixin's @Mixin annotation names, as classes or by name. */
    private static List<String> targets(ClassNode mixin) {
        List<String> targets = new ArrayList<>();
        for (AnnotationNode annotation : mixin.invisibleAnnotations) {
            if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
            for (int i = 0; i < annotation.values.size(); i += 2) {
                Object key = annotation.values.get(i);
                if (!key.equals("value") && !key.equals("targets")) continue;
                for (Object value : (List<?>) annotation.values.get(i + 1)) {
                    targets.add(value instanceof Type type ? type.getClassName() : ((String) value).replace('/', '.'));
                }
            }
        }
        return targets;
    }
}
