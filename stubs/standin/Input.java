// Part of the stand-in host (the game can't be had here): what the game's keyboard and mouse
// handlers do with the window's input. With a screen open, key presses, characters, clicks, drags
// and scrolls go to it (positions in its scaled coordinates); otherwise keys and mouse buttons go to
// the key bindings (attack, use, movement, ...), F1 hides the HUD, and moving the mouse turns the
// player (the mouse handler takes the turn each frame). A key or button let go is let go in the key bindings in either case.
package standin;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

final class Input {
    private final class_310 client;
    private int heldButton = -1;
    private int heldMods;
    private int lastButton = -1;
    private long lastClick;
    private double lastX = Double.NaN;
    private double lastY = Double.NaN;

    Input(class_310 client) {
        this.client = client;
    }

    void onKey(int key, int scancode, int action, int mods) {
        class_437 screen = client.field_1755;
        if (action == GLFW.GLFW_RELEASE) {
            class_304.onKey(false, key, false);
            return;
        }
        if (screen != null) {
            screen.method_25404(new class_11908(key, scancode, mods));
            return;
        }
        if (action != GLFW.GLFW_PRESS) return;
        if (key == GLFW.GLFW_KEY_F1) client.field_1690.field_1842 = !client.field_1690.field_1842;
        class_304.onKey(false, key, true);
    }

    void onChar(int codepoint, int mods) {
        if (client.field_1755 != null) client.field_1755.method_25400(new class_11905(codepoint, mods));
    }

    void onMouseButton(int button, int action, int mods) {
        class_437 screen = client.field_1755;
        boolean down = action == GLFW.GLFW_PRESS;
        if (down) {
            heldButton = button;
            heldMods = mods;
        } else if (button == heldButton) {
            heldButton = -1;
        }
        if (!down) class_304.onKey(true, button, false);
        if (screen == null) {
            if (down) class_304.onKey(true, button, true);
            return;
        }
        class_11909 click = new class_11909(scaledX(), scaledY(), new class_11910(button, mods));
        if (down) {
            long now = System.currentTimeMillis();
            boolean doubled = button == lastButton && now - lastClick < 250L;
            lastButton = button;
            lastClick = now;
            screen.method_25402(click, doubled);
        } else {
            screen.method_25406(click);
        }
    }

    void onCursorPos(double x, double y) {
        double dx = Double.isNaN(lastX) ? 0.0 : x - lastX;
        double dy = Double.isNaN(lastY) ? 0.0 : y - lastY;
        lastX = x;
        lastY = y;
        client.field_1729.moveTo(x, y);
        class_437 screen = client.field_1755;
        if (screen != null) {
            if (heldButton != -1) {
                double ratio = ratio();
                screen.method_25403(new class_11909(scaledX(), scaledY(), new class_11910(heldButton, heldMods)), dx * ratio, dy * ratio);
            }
        }
    }

    void onScroll(double horizontal, double vertical) {
        client.field_1729.method_1598(client.window.method_4490(), horizontal, vertical);
    }

    /** Scaled (GUI) units per window unit. */
    private double ratio() {
        int width = client.window.method_4480();
        return width == 0 ? 1.0 : (double) client.window.method_4486() / width;
    }

    private double scaledX() {
        return client.field_1729.method_1603() * ratio();
    }

    private double scaledY() {
        int height = client.window.method_4507();
        return height == 0 ? client.field_1729.method_1604() : client.field_1729.method_1604() * client.window.method_4502() / height;
    }
}
