// Stand-in for the game's biped model (head with hat, body, two arms and two legs, found by name
// under the root); the game can't be had here.
package net.minecraft;

import java.util.function.Function;

public class class_572<T extends class_10042> extends class_583<T> {
    public final class_630 field_3398;
    public final class_630 field_3394;
    public final class_630 field_3391;
    public final class_630 field_3401;
    public final class_630 field_27433;
    public final class_630 field_3392;
    public final class_630 field_3397;

    public class_572(class_630 root) {
        this(root, class_12249::method_75994);
    }

    public class_572(class_630 root, Function<class_2960, class_1921> layerFactory) {
        super(root, layerFactory);
        this.field_3398 = root.method_32086("head");
        this.field_3394 = field_3398.method_32086("hat");
        this.field_3391 = root.method_32086("body");
        this.field_3401 = root.method_32086("right_arm");
        this.field_27433 = root.method_32086("left_arm");
        this.field_3392 = root.method_32086("right_leg");
        this.field_3397 = root.method_32086("left_leg");
    }

    /** Biped parts as the game lays them out, all raised by pivotOffsetY. */
    public static class_5609 method_32011(class_5605 dilation, float pivotOffsetY) {
        class_5609 data = new class_5609();
        class_5610 root = data.method_32111();
        class_5610 head = root.method_32117("head", class_5606.method_32108().method_32101(0, 0)
                .method_32098(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, dilation), class_5603.method_32090(0.0F, pivotOffsetY, 0.0F));
        head.method_32117("hat", class_5606.method_32108().method_32101(32, 0)
                .method_32098(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, dilation.method_32094(0.5F)), class_5603.field_27701);
        root.method_32117("body", class_5606.method_32108().method_32101(16, 16)
                .method_32098(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, dilation), class_5603.method_32090(0.0F, pivotOffsetY, 0.0F));
        root.method_32117("right_arm", class_5606.method_32108().method_32101(40, 16)
                .method_32098(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation), class_5603.method_32090(-5.0F, 2.0F + pivotOffsetY, 0.0F));
        root.method_32117("left_arm", class_5606.method_32108().method_32101(40, 16).method_32096()
                .method_32098(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation), class_5603.method_32090(5.0F, 2.0F + pivotOffsetY, 0.0F));
        root.method_32117("right_leg", class_5606.method_32108().method_32101(0, 16)
                .method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation), class_5603.method_32090(-1.9F, 12.0F + pivotOffsetY, 0.0F));
        root.method_32117("left_leg", class_5606.method_32108().method_32101(0, 16).method_32096()
                .method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation), class_5603.method_32090(1.9F, 12.0F + pivotOffsetY, 0.0F));
        return data;
    }

    /** Starts from the built pose; the head then follows the state's head yaw and pitch. */
    public void method_17087(T state) {
        method_63514();
        // Only the head is turned here. The game's biped model also swings the arms and legs as
        // the entity walks, and poses the body for sneaking, riding and held items.
        field_3398.field_3675 = state.field_53447 * ((float) Math.PI / 180.0F);
        field_3398.field_3654 = state.field_53448 * ((float) Math.PI / 180.0F);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void method_2819(Object state) {
        method_17087((T) state);
    }

    public class_630 method_2838() {
        return field_3398;
    }

    public void method_2805(boolean visible) {
        field_3398.field_3665 = visible;
        field_3394.field_3665 = visible;
        field_3391.field_3665 = visible;
        field_3401.field_3665 = visible;
        field_27433.field_3665 = visible;
        field_3392.field_3665 = visible;
        field_3397.field_3665 = visible;
    }

    protected class_630 method_2808(class_1306 arm) {
        return arm == class_1306.field_6182 ? field_27433 : field_3401;
    }

    /** Moves the matrices to the given arm (through the root). */
    public void method_72852(class_10034 state, class_1306 arm, class_4587 matrices) {
        method_63512().method_22703(matrices);
        method_2808(arm).method_22703(matrices);
    }
}
