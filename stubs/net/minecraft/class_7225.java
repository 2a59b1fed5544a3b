// Stand-in for the game's registry wrappers: a registry's entries by key, and a look-up of the
// registries by registry key (the world's dynamic registries: trim patterns, trim materials,
// enchantments); the game can't be had here.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public interface class_7225<T> {
    Stream<class_6880.class_6883<T>> method_42017();

    Optional<class_6880.class_6883<T>> method_46746(class_5321<T> key);

    default class_6880.class_6883<T> method_46747(class_5321<T> key) {
        return method_46746(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }

    /** One registry's wrapper, holding its entries in registration order. */
    interface class_7226<T> extends class_7225<T> {
        class_5321<? extends class_2378<? extends T>> method_46765();

        static <T> class_7226<T> of(class_5321<? extends class_2378<? extends T>> registryKey, Map<class_2960, T> values) {
            Map<class_5321<T>, class_6880.class_6883<T>> entries = new LinkedHashMap<>();
            values.forEach((id, value) -> {
                class_5321<T> key = new class_5321<>(registryKey.method_29177(), id);
                entries.put(key, new class_6880.class_6883<>(key, value));
            });
            return new class_7226<>() {
                @Override
                public class_5321<? extends class_2378<? extends T>> method_46765() { return registryKey; }

                @Override
                public Stream<class_6880.class_6883<T>> method_42017() { return entries.values().stream(); }

                @Override
                public Optional<class_6880.class_6883<T>> method_46746(class_5321<T> key) { return Optional.ofNullable(entries.get(key)); }
            };
        }
    }

    /** The registries by registry key. */
    interface class_7874 {
        <T> Optional<class_7226<T>> method_46759(class_5321<? extends class_2378<? extends T>> registryKey);

        default <T> class_7226<T> method_46762(class_5321<? extends class_2378<? extends T>> registryKey) {
            return this.<T>method_46759(registryKey).orElseThrow(() -> new IllegalStateException("Missing registry: " + registryKey));
        }

        @SuppressWarnings("unchecked")
        static class_7874 method_46761(Stream<class_7226<?>> wrappers) {
            Map<class_2960, class_7226<?>> byKey = new LinkedHashMap<>();
            wrappers.forEach(wrapper -> byKey.put(wrapper.method_46765().method_29177(), wrapper));
            return new class_7874() {
                @Override
                public <T> Optional<class_7226<T>> method_46759(class_5321<? extends class_2378<? extends T>> registryKey) {
                    return Optional.ofNullable((class_7226<T>) byKey.get(registryKey.method_29177()));
                }
            };
        }

        /** The vanilla dynamic registries a world starts with: trim patterns, trim materials, enchantments (one shared set). */
        static class_7874 vanilla() {
            return VanillaHolder.VANILLA;
        }

        /**
         * Only these three registries are built; a world in the game also has many other dynamic
         * registries, such as biomes and damage types, whose look-ups here give an empty Optional
         * from method_46759 and an IllegalStateException from method_46762.
         */
        private static class_7874 buildVanilla() {
            Map<class_2960, class_8056> patterns = new LinkedHashMap<>();
            for (String name : class_8056.VANILLA) {
                patterns.put(class_2960.method_60655("minecraft", name), new class_8056(class_2561.method_43470(class_1792.titleCase(name) + " Armor Trim")));
            }
            Map<class_2960, class_8054> materials = new LinkedHashMap<>();
            for (String name : class_8055.INGREDIENTS.values()) {
                materials.put(class_2960.method_60655("minecraft", name), new class_8054(class_2561.method_43470(class_1792.titleCase(name) + " Material")));
            }
            Map<class_2960, class_1887> enchantments = new LinkedHashMap<>();
            class_1887.VANILLA.forEach((name, enchantment) -> enchantments.put(class_2960.method_60655("minecraft", name), enchantment));
            return method_46761(Stream.of(class_7226.of(class_7924.field_42082, patterns), class_7226.of(class_7924.field_42083, materials),
                class_7226.of(class_7924.field_41265, enchantments)));
        }
    
        final class VanillaHolder {
            private static final class_7874 VANILLA = buildVanilla();

            private VanillaHolder() {
            }
        }
    }
}
