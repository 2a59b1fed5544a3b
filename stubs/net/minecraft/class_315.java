// Stand-in for the game's options (the game can't be had here): the key bindings the mod reads,
// at the game's default keys, and the option values it reads or sets, at their defaults.
package net.minecraft;

public class class_315 {
    public final class_304 field_1894 = new class_304("key.forward", false, 87);
    public final class_304 field_1913 = new class_304("key.left", false, 65);
    public final class_304 field_1881 = new class_304("key.back", false, 83);
    public final class_304 field_1849 = new class_304("key.right", false, 68);
    public final class_304 field_1903 = new class_304("key.jump", false, 32);
    public final class_304 field_1832 = new class_304("key.sneak", false, 340);
    public final class_304 field_1867 = new class_304("key.sprint", false, 341);
    public final class_304 field_1822 = new class_304("key.inventory", false, 69);
    public final class_304 field_1869 = new class_304("key.drop", false, 81);
    public final class_304 field_1886 = new class_304("key.attack", true, 0);
    public final class_304 field_1904 = new class_304("key.use", true, 1);
    public final class_304[] field_1839 = {
        field_1886, field_1904, field_1894, field_1913, field_1881, field_1849, field_1903, field_1832, field_1867,
        field_1822, field_1869
    };
    public boolean field_1842;

    private final class_7172<Integer> fov = new class_7172<>(70);
    private final class_7172<Integer> viewDistance = new class_7172<>(12);
    private final class_7172<Boolean> entityShadows = new class_7172<>(true);
    private final class_7172<Boolean> ambientOcclusion = new class_7172<>(true);
    private final class_7172<Double> glintStrength = new class_7172<>(0.75);
    private final class_7172<class_12393> option = new class_7172<>(class_12393.field_64664);
    private int menuBackgroundBlurriness = 5;

    public class_7172<Integer> method_41808() { return fov; }

    public class_7172<Integer> method_42503() { return viewDistance; }

    public class_7172<Boolean> method_42435() { return entityShadows; }

    /** The ambient occlusion option (not named by the mod, so its own name is not given here). */
    public class_7172<Boolean> ambientOcclusion() { return ambientOcclusion; }

    public class_7172<Double> method_48581() { return glintStrength; }

    public class_7172<class_12393> method_76747() { return option; }

    public int method_57703() { return menuBackgroundBlurriness; }
}
