// Stand-in for the game's button: a pressable widget that runs its press action on a left click
// or on Enter/Space while focused; draws nothing. The game can't be had here.
package net.minecraft;

import java.util.function.Supplier;

public class class_4185 extends class_4264 {
    public static final class_7841 field_40754 = Supplier::get;

    protected final class_4241 field_22767;
    protected final class_7841 field_40755;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narrationSupplier) {
        super(x, y, width, height, message);
        this.field_22767 = onPress;
        this.field_40755 = narrationSupplier;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    /** Runs the press action. */
    public void method_25306() {
        this.field_22767.method_25306(this);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_75752(context, mouseX, mouseY, delta);
    }

    /** Draws the button's background and content (the stand-in draws nothing). */
    protected void method_75752(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_75793(context.method_75787(this, class_332.class_12228.field_63850));
    }

    /** Draws the message through the given text drawer (nothing is drawn here). */
    protected void method_75793(class_332.LabelDrawer textDrawer) {
        textDrawer.draw(this.method_25369());
    }

    @Override
    protected void method_47399(class_6382 builder) {
        // The narration is the message's plain string turned back into a literal and passed
        // through the supplier; the game's button instead narrates its message inside its button
        // narration text and adds usage hints while active.
        builder.method_37034(this.field_40755.method_46438(() -> class_2561.method_43470(this.method_25369().getString())));
    }

    @FunctionalInterface
    public interface class_4241 {
        void method_25306(class_4185 button);
    }

    @FunctionalInterface
    public interface class_7841 {
        class_5250 method_46438(Supplier<class_5250> textSupplier);
    }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private class_7919 tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private class_7841 narrationSupplier = field_40754;

        public class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46433(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public class_7840 method_46437(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            return method_46433(x, y).method_46437(width, height);
        }

        public class_7840 method_46436(class_7919 tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public class_4185 method_46431() {
            class_4185 button = new class_4185(x, y, width, height, message, onPress, narrationSupplier);
            button.method_47400(tooltip);
            return button;
        }
    }
}
