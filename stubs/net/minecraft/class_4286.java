// Stand-in for the game's checkbox: a pressable widget whose checked state flips on a left click
// or on Enter/Space while focused; draws nothing. The game can't be had here.
package net.minecraft;

public class class_4286 extends class_4264 {
    private boolean checked;

    class_4286(int x, int y, int width, int height, class_2561 message, boolean checked) {
        super(x, y, width, height, message);
        this.checked = checked;
    }

    /** A builder sized from the label: a 17 px box, a 4 px gap and the label's width. */
    public static class_8930 method_54787(class_2561 message, class_327 textRenderer) {
        return new class_8930(message, textRenderer);
    }

    public boolean method_20372() {
        return checked;
    }

    /** Flips the checked state. */
    public void method_25306() {
        this.checked = !this.checked;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    protected void method_47399(class_6382 builder) {
        this.method_37021(builder);
    }

    public static class class_8930 {
        private final class_2561 message;
        private final class_327 textRenderer;
        private int x;
        private int y;
        private boolean checked;
        private class_7919 tooltip;

        class_8930(class_2561 message, class_327 textRenderer) {
            this.message = message;
            this.textRenderer = textRenderer;
        }

        public class_8930 method_54789(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public class_8930 method_54794(boolean checked) {
            this.checked = checked;
            return this;
        }

        public class_8930 method_54793(class_7919 tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public class_4286 method_54788() {
            int width = 17 + 4 + textRenderer.method_27525(message);
            class_4286 checkbox = new class_4286(x, y, width, 17, message, checked);
            checkbox.method_47400(tooltip);
            return checkbox;
        }
    }
}
