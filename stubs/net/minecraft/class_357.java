// Stand-in for the game's slider: a value in [0, 1] set by clicking or dragging along the widget
// or by the arrow keys while focused; subclasses apply the value and update the message. Draws
// nothing. The game can't be had here.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    protected class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    /** Refreshes the message from the value. */
    protected abstract void method_25346();

    /** Applies the value after the user changed it. */
    protected abstract void method_25344();

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    protected void method_47399(class_6382 builder) {
        this.method_37021(builder);
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        this.setValueFromMouse(click.comp_4798());
    }

    @Override
    protected void method_25349(class_11909 click, double deltaX, double deltaY) {
        this.setValueFromMouse(click.comp_4798());
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!this.field_22763 || !this.field_22764 || !this.method_25370()) return false;
        int key = input.comp_4795();
        if (key == 263 || key == 262) {
            double step = 1.0 / Math.max(1, this.method_25368() - 8);
            this.setValue(this.field_22753 + (key == 263 ? -step : step));
            return true;
        }
        return false;
    }

    /** The handle is 8 px wide, so the value runs from x + 4 to x + width - 4. */
    private void setValueFromMouse(double mouseX) {
        this.setValue((mouseX - (this.method_46426() + 4)) / (double) Math.max(1, this.method_25368() - 8));
    }

    private void setValue(double value) {
        double old = this.field_22753;
        this.field_22753 = Math.max(0.0, Math.min(1.0, value));
        if (old != this.field_22753) {
            this.method_25344();
        }
        this.method_25346();
    }
}
