// Stand-in for the game's player model (the biped plus jacket, sleeves and pants, wide or slim
// arms); the game can't be had here.
package net.minecraft;

public class class_591 extends class_572<class_10055> {
    public final class_630 field_3484;
    public final class_630 field_3486;
    public final class_630 field_3482;
    public final class_630 field_3479;
    public final class_630 field_3483;
    private final boolean thinArms;

    public class_591(class_630 root, boolean thinArms) {
        super(root);
        this.thinArms = thinArms;
        this.field_3484 = field_27433.method_32086("left_sleeve");
        this.field_3486 = field_3401.method_32086("right_sleeve");
        this.field_3482 = field_3397.method_32086("left_pants");
        this.field_3479 = field_3392.method_32086("right_pants");
        this.field_3483 = field_3391.method_32086("jacket");
    }

    /** Player parts as the game lays them out on a 64x64 skin. */
    public static class_5609 method_32028(class_5605 dilation, boolean slim) {
        class_5609 data = class_572.method_32011(dilation, 0.0F);
        class_5610 root = data.method_32111();
        float armWidth = slim ? 3.0F : 4.0F;
        float armY = slim ? 2.5F : 2.0F;
        class_5610 rightArm = root.method_32117("right_arm", class_5606.method_32108().method_32101(40, 16)
                .method_32098(slim ? -2.0F : -3.0F, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, dilation), class_5603.method_32090(-5.0F, armY, 0.0F));
        rightArm.method_32117("right_sleeve", class_5606.method_32108().method_32101(40, 32)
                .method_32098(slim ? -2.0F : -3.0F, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, dilation.method_32094(0.25F)), class_5603.field_27701);
        class_5610 leftArm = root.method_32117("left_arm", class_5606.method_32108().method_32101(32, 48)
                .method_32098(-1.0F, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, dilation), class_5603.method_32090(5.0F, armY, 0.0F));
        leftArm.method_32117("left_sleeve", class_5606.method_32108().method_32101(48, 48)
                .method_32098(-1.0F, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, dilation.method_32094(0.25F)), class_5603.field_27701);
        class_5610 leftLeg = root.method_32117("left_leg", class_5606.method_32108().method_32101(16, 48)
                .method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation), class_5603.method_32090(1.9F, 12.0F, 0.0F));
        leftLeg.method_32117("left_pants", class_5606.method_32108().method_32101(0, 48)
                .method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation.method_32094(0.25F)), class_5603.field_27701);
        root.method_32116("right_leg").method_32117("right_pants", class_5606.method_32108().method_32101(0, 32)
                .method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation.method_32094(0.25F)), class_5603.field_27701);
        root.method_32116("body").method_32117("jacket", class_5606.method_32108().method_32101(16, 32)
                .method_32098(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, dilation.method_32094(0.25F)), class_5603.field_27701);
        return data;
    }

    /** The biped pose for the state. */
    public void method_62110(class_10055 state) {
        // Only the biped pose is applied here. The game's player model also shows or hides the
        // jacket, sleeves and pants from the state's skin-layer settings.
        super.method_17087(state);
    }

    @Override
    public void method_17087(class_10055 state) {
        method_62110(state);
    }
}
