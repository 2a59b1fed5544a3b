// Part of the stand-in host (the game can't be had here): the game's window, a real GLFW window with
// an OpenGL context made current on the game's thread (under Xvfb here). Its key, character, mouse
// button, cursor and scroll callbacks go to Input, as the game's keyboard and mouse handlers get
// them; a resize updates the window object and the open screen. Like the game, it needs a display.
package standin;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;

final class Window {
    static final int WIDTH = 854;
    static final int HEIGHT = 480;
    private static long handle;

    private Window() {
    }

    static class_1041 open(class_310 client) {
        long window = create();
        handle = window;
        int[] w = new int[1];
        int[] h = new int[1];
        GLFW.glfwGetWindowSize(window, w, h);
        class_1041 result = new class_1041(window, w[0], h[0]);
        GLFW.glfwGetFramebufferSize(window, w, h);
        result.setFramebufferSize(w[0], h[0]);
        result.method_15997(scale(w[0], h[0]));
        Input input = new Input(client);
        GLFW.glfwSetKeyCallback(window, (win, key, scancode, action, mods) -> input.onKey(key, scancode, action, mods));
        GLFW.glfwSetCharModsCallback(window, (win, codepoint, mods) -> input.onChar(codepoint, mods));
        GLFW.glfwSetMouseButtonCallback(window, (win, button, action, mods) -> input.onMouseButton(button, action, mods));
        GLFW.glfwSetCursorPosCallback(window, (win, x, y) -> input.onCursorPos(x, y));
        GLFW.glfwSetScrollCallback(window, (win, x, y) -> input.onScroll(x, y));
        GLFW.glfwSetWindowSizeCallback(window, (win, width, height) -> result.setSize(width, height));
        GLFW.glfwSetFramebufferSizeCallback(window, (win, width, height) -> resized(client, result, width, height));
        return result;
    }

    /** A visible window with a current OpenGL 3.2 core context; the game can't start without one. */
    private static long create() {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("No display could be opened: the game needs one for its window.");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long window = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "Mannequin (stand-in game)", 0L, 0L);
        if (window == 0L) throw new IllegalStateException("The game's window could not be created.");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        GLFW.glfwSwapInterval(0);
        System.out.println("Window " + WIDTH + "x" + HEIGHT + ", OpenGL " + GL11C.glGetString(GL11C.GL_VERSION));
        return window;
    }

    private static void resized(class_310 client, class_1041 window, int width, int height) {
        if (width <= 0 || height <= 0) return;
        window.setFramebufferSize(width, height);
        window.method_15997(scale(width, height));
        client.field_1773.method_3169(width, height);
        if (client.field_1755 != null) client.field_1755.method_25423(client, window.method_4486(), window.method_4502());
    }

    /** Takes the window's pending input events (their callbacks run now, on this thread). */
    static void pollEvents() {
        if (handle != 0L) GLFW.glfwPollEvents();
    }

    /** Shows the frame: the stand-in draws nothing into it, so it is cleared to the sky's colour. */
    static void swapBuffers() {
        if (handle == 0L) return;
        org.lwjgl.opengl.GL30C.glBindFramebuffer(org.lwjgl.opengl.GL30C.GL_FRAMEBUFFER, 0);
        GL11C.glClearColor(0.47F, 0.65F, 1.0F, 1.0F);
        GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT);
        GLFW.glfwSwapBuffers(handle);
    }

    /** Whether the window was asked to close. */
    static boolean shouldClose() {
        return handle != 0L && GLFW.glfwWindowShouldClose(handle);
    }

    /** The largest GUI scale that keeps the scaled size at least 320 by 240, as the game's automatic scale. */
    static int scale(int width, int height) {
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        return scale;
    }
}
