// Stand-in for the game's built-in tracked-data handlers; the game can't be had here.
package net.minecraft;

public final class class_2943 {
    public static final class_2941<Float> field_13320 = class_2941.of(class_9135.field_48552);
    public static final class_2941<String> field_13326 = class_2941.of(class_9135.field_48554);
    public static final class_2941<Boolean> field_13323 = class_2941.of(class_9135.field_48547);
    public static final class_2941<Integer> field_13327 = class_2941.of(class_9135.field_48550);

    private class_2943() {
    }
}
