// Stand-in for the game's block state (here just the block it is a state of); the game can't be had here.
package net.minecraft;

public final class class_2680 {
    private final class_2248 block;

    class_2680(class_2248 block) {
        this.block = block;
    }

    public class_2248 method_26204() { return block; }

    @Override
    public String toString() { return "Block{" + block + "}"; }
}
