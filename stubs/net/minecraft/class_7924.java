// Stand-in for the game's registry keys; the game can't be had here.
package net.minecraft;

/**
 * Holds only seven registry keys; the game's class declares many more, such as those for biomes
 * and dimensions.
 */
public final class class_7924 {
    public static final class_5321<class_2378<class_1299<?>>> field_41266 = class_5321.ofRegistry(class_2960.method_60655("minecraft", "entity_type"));
    public static final class_5321<class_2378<class_1792>> field_41197 = class_5321.ofRegistry(class_2960.method_60655("minecraft", "item"));
    public static final class_5321<class_2378<class_2248>> field_41254 = class_5321.ofRegistry(class_2960.method_60655("minecraft", "block"));
    public static final class_5321<class_2378<class_2396<?>>> field_41210 = class_5321.ofRegistry(class_2960.method_60655("minecraft", "particle_type"));
    public static final class_5321<class_2378<class_1887>> field_41265 = class_5321.ofRegistry(class_2960.method_60655("minecraft", "enchantment"));
    public static final class_5321<class_2378<class_8056>> field_42082 = class_5321.ofRegistry(class_2960.method_60655("minecraft", "trim_pattern"));
    public static final class_5321<class_2378<class_8054>> field_42083 = class_5321.ofRegistry(class_2960.method_60655("minecraft", "trim_material"));

    private class_7924() {
    }
}
