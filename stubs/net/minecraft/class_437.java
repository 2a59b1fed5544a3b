// Stand-in for the game's screen: title, size, client and text renderer, its children (elements,
// drawables), the focused child and dragging state; mouse, key and character input go to the
// children as the game's parent element does, Escape closes. Draws nothing itself. The game can't
// be had here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364, class_4068 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Opens the screen on the client at the given size: clears the children and runs init. */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        this.method_37067();
        this.method_25426();
    }

    protected void method_25426() {
    }

    public void method_25393() {
    }

    public void method_25432() {
    }

    public boolean method_25421() {
        return true;
    }

    public void method_25419() {
        this.field_22787.method_1507(null);
    }

    public class_327 method_64506() {
        return field_22793;
    }

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
        this.drawables.add(child);
        this.children.add(child);
        return child;
    }

    protected void method_37066(class_364 child) {
        if (child instanceof class_4068 drawable) {
            this.drawables.remove(drawable);
        }
        this.children.remove(child);
        if (this.focused == child) {
            this.method_25395(null);
        }
    }

    protected void method_37067() {
        this.drawables.clear();
        this.children.clear();
        this.focused = null;
    }

    public List<? extends class_364> method_25396() {
        return this.children;
    }

    /** Moves the focus: the old child loses it, the new one gains it. */
    public void method_25395(class_364 child) {
        if (this.focused == child) return;
        if (this.focused != null) this.focused.method_25365(false);
        if (child != null) child.method_25365(true);
        this.focused = child;
    }

    protected void method_48265(class_364 child) {
        this.method_25395(child);
    }

    /** Losing focus clears the focused child. */
    @Override
    public void method_25365(boolean focused) {
        if (!focused) this.method_25395(null);
    }

    @Override
    public boolean method_25370() {
        return this.focused != null;
    }

    /** Renders the drawables in the order they were added. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 drawable : List.copyOf(this.drawables)) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /** The first child that takes the click gets the focus; a left click starts a drag. */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : List.copyOf(this.children)) {
            if (child.method_25402(click, doubled)) {
                this.method_25395(child);
                if (click.method_74245() == 0) this.dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (click.method_74245() == 0 && this.dragging) {
            this.dragging = false;
            if (this.focused != null) return this.focused.method_25406(click);
        }
        return false;
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        return this.focused != null && this.dragging && click.method_74245() == 0
                && this.focused.method_25403(click, deltaX, deltaY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (class_364 child : List.copyOf(this.children)) {
            if (child.method_25405(mouseX, mouseY)) {
                return child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
            }
        }
        return false;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == 256) {
            this.method_25419();
            return true;
        }
        return this.focused != null && this.focused.method_25404(input);
    }

    @Override
    public boolean method_25400(class_11905 input) {
        return this.focused != null && this.focused.method_25400(input);
    }
}
