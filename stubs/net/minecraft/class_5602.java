// Stand-in for the game's list of entity model layers; the game can't be had here.
package net.minecraft;

public final class class_5602 {
    public static final class_5601 field_27577 = main("player");
    public static final class_5601 field_52980 = main("player_cape");
    public static final class_5601 field_27559 = main("elytra");
    public static final class_5601 field_52975 = main("elytra_baby");

    private class_5602() {
    }

    private static class_5601 main(String path) {
        return new class_5601(class_2960.method_60655("minecraft", path), "main");
    }
}
