// Stand-in for the game's elytra model (two wings posed from the biped state's wing angles); the game
// can't be had here.
package net.minecraft;

public class class_563 extends class_583<class_10034> {
    private final class_630 leftWing;
    private final class_630 rightWing;

    public class_563(class_630 root) {
        super(root);
        this.leftWing = root.method_32086("left_wing");
        this.rightWing = root.method_32086("right_wing");
    }

    public static class_5609 method_32040() {
        class_5609 data = new class_5609();
        class_5610 root = data.method_32111();
        class_5605 dilation = new class_5605(1.0F);
        root.method_32117("left_wing", class_5606.method_32108().method_32101(22, 0)
                .method_32098(-10.0F, 0.0F, 0.0F, 10.0F, 20.0F, 2.0F, dilation),
                class_5603.method_32091(5.0F, 0.0F, 0.0F, 0.2617994F, 0.0F, -0.2617994F));
        root.method_32117("right_wing", class_5606.method_32108().method_32101(22, 0).method_32096()
                .method_32098(0.0F, 0.0F, 0.0F, 10.0F, 20.0F, 2.0F, dilation),
                class_5603.method_32091(-5.0F, 0.0F, 0.0F, 0.2617994F, 0.0F, 0.2617994F));
        return data;
    }

    /** Left wing takes the state's angles; the right wing mirrors it. */
    public void method_17079(class_10034 state) {
        method_63514();
        leftWing.field_3654 = state.field_53415;
        leftWing.field_3675 = state.field_53416;
        leftWing.field_3674 = state.field_53417;
        rightWing.field_3654 = state.field_53415;
        rightWing.field_3675 = -state.field_53416;
        rightWing.field_3674 = -state.field_53417;
    }

    @Override
    public void method_2819(Object state) {
        method_17079((class_10034) state);
    }
}
