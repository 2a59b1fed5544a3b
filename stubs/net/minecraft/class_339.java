// Stand-in for the game's clickable widget: position, size, message, active/visible/alpha,
// hover and focus, tooltip, and left clicks, drags and releases inside its bounds; draws nothing.
// The game can't be had here.
package net.minecraft;

public abstract class class_339 implements class_364, class_4068, class_6379 {
    private int x;
    private int y;
    protected int field_22758;
    protected int field_22759;
    private class_2561 message;
    protected boolean field_22762;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    protected float field_22765 = 1.0F;
    private boolean focused;
    private class_7919 tooltip;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!this.field_22764) return;
        this.field_22762 = mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
        this.method_48579(context, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    protected abstract void method_47399(class_6382 builder);

    protected void method_37021(class_6382 builder) {
        builder.method_37034(this.message);
    }

    /** Called for a left click inside the widget. */
    public void method_25348(class_11909 click, boolean doubled) {
    }

    /** Called when the left button is released after a click on the widget. */
    public void method_25357(class_11909 click) {
    }

    /** Called while the left button drags after a click on the widget. */
    protected void method_25349(class_11909 click, double deltaX, double deltaY) {
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // A click that gets past this check calls the hook without playing the button click sound,
        // which the game's widget plays first.
        if (!this.field_22763 || !this.field_22764 || click.method_74245() != 0
                || !this.method_25405(click.comp_4798(), click.comp_4799())) {
            return false;
        }
        this.method_25348(click, doubled);
        return true;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (click.method_74245() != 0) return false;
        this.method_25357(click);
        return true;
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        if (click.method_74245() != 0) return false;
        this.method_25349(click, deltaX, deltaY);
        return true;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return this.field_22763 && this.field_22764
                && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    /** Whether the mouse was over the widget when it was last rendered. */
    public boolean method_49606() {
        return field_22762;
    }

    /** Hovered or focused. */
    public boolean method_25367() {
        return field_22762 || focused;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public void method_46421(int x) {
        this.x = x;
    }

    public void method_46419(int y) {
        this.y = y;
    }

    public void method_48229(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int method_25368() {
        return field_22758;
    }

    public int method_25364() {
        return field_22759;
    }

    public void method_25358(int width) {
        this.field_22758 = width;
    }

    public void method_55445(int width, int height) {
        this.field_22758 = width;
        this.field_22759 = height;
    }

    public void method_55444(int width, int height, int x, int y) {
        method_55445(width, height);
        method_48229(x, y);
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    public void method_25350(float alpha) {
        this.field_22765 = alpha;
    }
}
