// Stand-in for the game's block render layers (the layer a block state is drawn in); the game can't
// be had here. Every block is drawn cut-out from the block atlas.
package net.minecraft;

public final class class_4696 {
    private class_4696() {
    }

    public static class_1921 method_23683(class_2680 state) {
        return class_12249.method_75990(class_1059.field_5275);
    }
}
