// Stand-in for the game's mouse handler (the game can't be had here): the cursor position the
// host reports from the window, the turn it makes with no screen open (taken each frame), and
// scrolling.
package net.minecraft;

public class class_312 {
    private final class_310 client;
    private double x;
    private double y;
    private double cursorDeltaX;
    private double cursorDeltaY;
    private boolean placed;

    public class_312(class_310 client) {
        this.client = client;
    }

    /** The cursor moved to a window position: with no screen open, the move is kept for the turn. */
    public void moveTo(double x, double y) {
        if (client.field_1755 == null && placed) {
            cursorDeltaX += x - this.x;
            cursorDeltaY += y - this.y;
        }
        this.x = x;
        this.y = y;
        this.placed = true;
    }

    /** Once a frame: the cursor's move (with no screen open) since the last one turns the player. */
    public void method_1606(double timeDelta) {
        double dx = cursorDeltaX;
        double dy = cursorDeltaY;
        cursorDeltaX = 0.0;
        cursorDeltaY = 0.0;
        if (client.field_1724 != null && client.field_1755 == null && (dx != 0.0 || dy != 0.0)) {
            client.field_1724.method_5872(dx, dy);
        }
    }

    /**
     * A scroll: with a screen open it goes to the screen at the cursor (in its scaled units); the
     * stand-in's player has no hotbar to scroll otherwise.
     */
    public void method_1598(long window, double horizontal, double vertical) {
        class_1041 w = client.window;
        if (client.field_1755 == null || w == null) return;
        double sx = w.method_4480() == 0 ? x : x * w.method_4486() / w.method_4480();
        double sy = w.method_4507() == 0 ? y : y * w.method_4502() / w.method_4507();
        client.field_1755.method_25401(sx, sy, horizontal, vertical);
    }

    public double method_1603() { return x; }

    public double method_1604() { return y; }
}
