// Stand-in for the game's items (the few the mod names, plus air); the game can't be had here.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = item("air", new class_1792.class_1793());
    public static final class_1792 field_17519 = item("carved_pumpkin", equippable(class_1304.field_6169));
    public static final class_1792 field_8693 = item("jack_o_lantern", new class_1792.class_1793());
    public static final class_1792 field_8802 = item("diamond_sword", new class_1792.class_1793());
    public static final class_1792 field_8805 = item("diamond_helmet", equippable(class_1304.field_6169));
    public static final class_1792 field_59724 = item("white_harness", equippable(class_1304.field_48824));

    private static java.util.Map<String, class_1792> pending;

    private class_1802() {
    }

    private static class_1792.class_1793 equippable(class_1304 slot) {
        return new class_1792.class_1793().method_57349(class_9334.field_54196, new class_10192(slot));
    }

    private static class_1792 item(String id, class_1792.class_1793 settings) {
        class_1792 item = new class_1792(settings.method_63686(
            class_5321.method_29179(class_7924.field_41197, class_2960.method_60655("minecraft", id))));
        if (pending == null) pending = new java.util.LinkedHashMap<>();
        pending.put(id, item);
        return item;
    }

    static void bootstrap() {
        pending.forEach((id, item) -> class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("minecraft", id), item));
    }
}
