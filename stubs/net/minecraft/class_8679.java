// Stand-in for the game's preparer of which chunk sections to render and rebuild (a mixin target
// only); the game can't be had here.
package net.minecraft;

public class class_8679 {
    private boolean updateScheduled;

    /** Asks for the sections to render and rebuild to be worked out again next frame. */
    public void method_52817() {
        this.updateScheduled = true;
    }
}
