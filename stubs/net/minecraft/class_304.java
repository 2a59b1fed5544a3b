// Stand-in for the game's key binding (the game can't be had here): the key or mouse button it is
// bound to, whether it is held, and the presses not yet taken; the host reports keys to all of them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
    private static final List<class_304> ALL = new ArrayList<>();

    private final String id;
    private final boolean mouse;
    private final int code;
    private boolean pressed;
    private int timesPressed;

    public class_304(String id, boolean mouse, int code) {
        this.id = id;
        this.mouse = mouse;
        this.code = code;
        ALL.add(this);
    }

    /** A key (or mouse button) went down or up: every binding on it follows. */
    public static void onKey(boolean mouse, int code, boolean down) {
        for (class_304 binding : ALL) {
            if (binding.mouse != mouse || binding.code != code) continue;
            binding.pressed = down;
            if (down) binding.timesPressed++;
        }
    }

    public String id() { return id; }

    public boolean method_1417(class_11908 key) { return !mouse && code == key.comp_4795(); }

    public boolean method_1434() { return pressed; }

    public void method_23481(boolean pressed) { this.pressed = pressed; }

    /** Takes one press not yet taken; false if there is none. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }
}
