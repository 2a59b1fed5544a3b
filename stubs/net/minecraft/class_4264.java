// Stand-in for the game's pressable widget, the base of its buttons and checkboxes: pressed by a left
// click, or by Enter or Space while focused. The game can't be had here.
package net.minecraft;

public abstract class class_4264 extends class_339 {
    protected class_4264(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public abstract void method_25306();

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        this.method_25306();
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!this.field_22763 || !this.field_22764 || !this.method_25370()) return false;
        int key = input.comp_4795();
        if (key == 257 || key == 32 || key == 335) {
            this.method_25306();
            return true;
        }
        return false;
    }
}
