// Stand-in for the game's render phases (texture transforms such as the glint scroll); the game can't be
// had here. Only the glint's scrolling transform is here.
package net.minecraft;

import org.joml.Matrix4f;

public class class_12250 {
    /** How long the glint takes to scroll once across and once down, in milliseconds. */
    private static final long SCROLL_U_MS = 110000L;
    private static final long SCROLL_V_MS = 30000L;

    /** The glint's texture transform at the clock's time: scrolled by the time, turned a little, scaled. */
    public static Matrix4f method_76031(float scale) {
        long time = class_156.method_658();
        float u = (float) (time % SCROLL_U_MS) / SCROLL_U_MS;
        float v = (float) (time % SCROLL_V_MS) / SCROLL_V_MS;
        return new Matrix4f().translation(-u, v, 0.0F).rotateZ((float) Math.toRadians(10.0)).scale(scale);
    }
}
