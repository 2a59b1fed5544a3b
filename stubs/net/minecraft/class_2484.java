// Stand-in for the game's skull block (its skull types); the game can't be had here.
package net.minecraft;

public class class_2484 {
    /** A kind of skull. */
    public interface class_2485 {
    }

    /** The vanilla skull kinds, with the texture each is drawn with. */
    public enum class_2486 implements class_2485 {
        field_11512("textures/entity/skeleton/skeleton.png", false),
        field_11513("textures/entity/skeleton/wither_skeleton.png", false),
        field_11510("textures/entity/player/wide/steve.png", true),
        field_11508("textures/entity/zombie/zombie.png", true),
        field_11507("textures/entity/creeper/creeper.png", false),
        field_41650("textures/entity/piglin/piglin.png", true),
        field_11511("textures/entity/enderdragon/dragon.png", false);

        final class_2960 texture;
        final boolean hasHat;

        class_2486(String texture, boolean hasHat) {
            this.texture = class_2960.method_60655("minecraft", texture);
            this.hasHat = hasHat;
        }
    }
}
