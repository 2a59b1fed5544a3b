// Stand-in for the game's built-in registries (entity types, items, blocks, particle types); the
// game can't be had here.
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_1299<?>> field_41177 = new class_2378<>(class_7924.field_41266);
    public static final class_2378<class_1792> field_41178 = new class_2378<>(class_7924.field_41197);
    public static final class_2378<class_2248> field_41175 = new class_2378<>(class_7924.field_41254);
    public static final class_2378<class_2396<?>> field_41180 = new class_2378<>(class_7924.field_41210);

    static {
        // The vanilla contents are registered by their holder classes.
        class_1299.bootstrap();
        class_1802.bootstrap();
        class_2246.bootstrap();
        class_2398.bootstrap();
    }

    private class_7923() {
    }
}
