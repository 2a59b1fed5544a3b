// Stand-in for the game's data component types (the ones the mod reads and sets on item stacks);
// the game can't be had here.
package net.minecraft;

public final class class_9334 {
    public static final class_9331<class_9279> field_49628 = new class_9331<>("custom_data", class_9279.PACKET_CODEC);
    public static final class_9331<Boolean> field_49641 = new class_9331<>("enchantment_glint_override", class_9135.field_48547);
    public static final class_9331<class_9278> field_49649 = new class_9331<>("charged_projectiles", class_9278.PACKET_CODEC);
    public static final class_9331<class_8053> field_49607 = new class_9331<>("trim", class_8053.PACKET_CODEC);
    public static final class_9331<class_9296> field_49617 = new class_9331<>("profile");
    public static final class_9331<class_10192> field_54196 = new class_9331<>("equippable");

    private static final java.util.Map<String, class_9331<?>> BY_NAME = new java.util.HashMap<>();

    static {
        for (class_9331<?> type : java.util.List.of(field_49628, field_49641, field_49649, field_49607, field_49617, field_54196)) {
            BY_NAME.put(type.name(), type);
        }
    }

    static class_9331<?> byName(String name) { return BY_NAME.get(name); }

    private class_9334() {
    }
}
