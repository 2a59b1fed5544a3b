// Part of the stand-in host (the game can't be had here): the model of a vanilla living type that is
// not humanoid, a root with a head, a body and four legs.
package standin;

import net.minecraft.class_10042;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_583;
import net.minecraft.class_630;

public class StandinModel extends class_583<class_10042> {
    public StandinModel(class_630 root) {
        super(root);
    }

    /** A four-legged body scaled to the entity's size (width and height in blocks). */
    public static class_630 createRoot(float width, float height) {
        return createData(width, height).method_32109();
    }

    /** The model data of such a body, as the game's model set holds it. */
    public static class_5607 createData(float width, float height) {
        float w = Math.max(2.0F, width * 16.0F);
        float h = Math.max(2.0F, height * 16.0F);
        float legHeight = h * 0.4F;
        float bodyHeight = h * 0.4F;
        float head = Math.max(2.0F, Math.min(w, h) * 0.5F);
        float leg = Math.max(1.0F, w * 0.25F);
        class_5609 data = new class_5609();
        class_5610 root = data.method_32111();
        float top = 24.0F - legHeight - bodyHeight;
        root.method_32117("head", class_5606.method_32108().method_32101(0, 0)
            .method_32098(-head / 2, -head, -head, head, head, head, class_5605.field_27715),
            class_5603.method_32090(0.0F, top + bodyHeight * 0.3F, -w / 2));
        root.method_32117("body", class_5606.method_32108().method_32101(16, 16)
            .method_32098(-w / 2, 0.0F, -w / 2, w, bodyHeight, w, class_5605.field_27715),
            class_5603.method_32090(0.0F, top, 0.0F));
        float legY = 24.0F - legHeight;
        float x = w / 2 - leg / 2;
        String[] names = {"right_hind_leg", "left_hind_leg", "right_front_leg", "left_front_leg"};
        float[][] at = {{-x, w / 2 - leg / 2}, {x, w / 2 - leg / 2}, {-x, -w / 2 + leg / 2}, {x, -w / 2 + leg / 2}};
        for (int i = 0; i < names.length; i++) {
            root.method_32117(names[i], class_5606.method_32108().method_32101(0, 16)
                .method_32098(-leg / 2, 0.0F, -leg / 2, leg, legHeight, leg, class_5605.field_27715),
                class_5603.method_32090(at[i][0], legY, at[i][1]));
        }
        return class_5607.method_32110(data, 64, 64);
    }
}
