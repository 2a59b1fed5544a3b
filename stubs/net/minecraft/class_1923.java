// Stand-in for the game's chunk position (chunk x and z, 16 blocks each); the game can't be had here.
package net.minecraft;

public class class_1923 {
    public final int field_9181;
    public final int field_9180;

    public class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }

    /** The chunk holding the given block. */
    public class_1923(class_2338 pos) {
        this(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_1923 c && c.field_9181 == field_9181 && c.field_9180 == field_9180;
    }

    @Override
    public int hashCode() { return 31 * field_9181 + field_9180; }

    @Override
    public String toString() { return "[" + field_9181 + ", " + field_9180 + "]"; }
}
