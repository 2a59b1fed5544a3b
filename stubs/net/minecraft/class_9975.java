// Stand-in for the game's sky renderer (sun, moon, stars); the game can't be had here. It draws
// nothing.
package net.minecraft;

public class class_9975 {
    /**
     * The sun, moon and stars at a point of the day (0 to 1): their orbit's plane, then their turn
     * along it (nothing is drawn).
     */
    public void method_62307(class_4587 matrices, float skyAngle) {
        matrices.method_22903();
        matrices.method_22907(class_7833.field_40716.rotationDegrees(-90.0F));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(skyAngle * 360.0F));
        matrices.method_22909();
    }
}
