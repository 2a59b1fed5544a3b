// Stand-in for the game's block state (here just the block it is a state of); the game can't be had here.
package net.minecraft;

public final class class_2680 {
    private final class_2248 block;

    class_2680(class_2248 block) {
        this.block = block;
    }

    public class_2248 method_26204() { return block; }

    /** How the state is drawn: air not at all, any other block with its model. */
    public class_2464 method_26217() { return block == class_2246.field_10124 ? class_2464.field_11455 : class_2464.MODEL; }

    @Override
    public String toString() { return "Block{" + block + "}"; }
}
