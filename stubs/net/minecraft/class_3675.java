// Stand-in for the game's input helper (the game can't be had here): whether a key is down in a
// window, asked of GLFW.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public final class class_3675 {
    private class_3675() {
    }

    /** Whether the key is held in the window; a window without a GLFW handle has no key down. */
    public static boolean method_15987(class_1041 window, int key) {
        return window.method_4490() != 0L && GLFW.glfwGetKey(window.method_4490(), key) == GLFW.GLFW_PRESS;
    }
}
