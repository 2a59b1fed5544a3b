// Stand-in for the game's built-in registries (entity types, items, blocks); the game can't be had here.
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_1299<?>> field_41177 = new class_2378<>(class_7924.field_41266);
    public static final class_2378<class_1792> field_41178 = new class_2378<>(class_7924.field_41197);
    public static final class_2378<class_2248> field_41175 = new class_2378<>(class_7924.field_41254);

    static {
        // The vanilla contents are registered by their holder classes.
        class_1299.bootstrap();
        class_1802.bootstrap();
        class_2248.bootstrap();
    }

    private class_7923() {
    }
}
