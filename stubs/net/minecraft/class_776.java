// Stand-in for the game's block render manager (the model of each block state); the game can't be had
// here. Block models are not loaded, so a state's model has no parts and no particle sprite.
package net.minecraft;

public class class_776 {
    private final class_773 models = new class_773();

    /** A block state's model, from the block models table. */
    public class_1087 method_3349(class_2680 state) {
        return models.method_3335(state);
    }
}
