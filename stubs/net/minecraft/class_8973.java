// Stand-in for the game's breeze wind model; the game can't be had here.
package net.minecraft;

public class class_8973 extends class_583<class_10006> {
    public class_8973(class_630 root) {
        super(root, class_12249::method_75994);
    }

    /** Starts from the built pose, then turns the wind with the breeze's age. */
    public void method_55232(class_10006 state) {
        method_63514();
        method_63512().field_3675 = state.field_53328 * 0.1F;
    }

    @Override
    public void method_2819(Object state) {
        method_55232((class_10006) state);
    }
}
