// Stand-in for the game's player cape model (a biped whose body carries a "cape" part); the game
// can't be had here.
package net.minecraft;

public class class_9950 extends class_572<class_10055> {
    private final class_630 cape;

    public class_9950(class_630 root) {
        super(root);
        this.cape = field_3391.method_32086("cape");
    }

    /** Biped layout with the cape hanging from the body. */
    public static class_5609 method_61804() {
        class_5609 data = class_572.method_32011(class_5605.field_27715, 0.0F);
        data.method_32111().method_32116("body").method_32117("cape", class_5606.method_32108().method_32101(0, 0)
                .method_32098(-5.0F, 0.0F, -1.0F, 10.0F, 16.0F, 1.0F, class_5605.field_27715),
                class_5603.method_32091(0.0F, 0.0F, 2.0F, 0.0F, (float) Math.PI, 0.0F));
        return data;
    }

    /** The biped pose; the cape keeps the pose it was built with. */
    public void method_62110(class_10055 state) {
        super.method_17087(state);
    }

    @Override
    public void method_17087(class_10055 state) {
        method_62110(state);
    }
}
