// Stand-in for the game's special GUI element render state (an element drawn by its own renderer
// into a screen rectangle, with a scale, a clip and bounds); the game can't be had here.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public interface class_11256 {
    int comp_4122();

    int comp_4123();

    int comp_4124();

    int comp_4125();

    float comp_4133();

    @Nullable
    class_8030 comp_4128();

    @Nullable
    class_8030 comp_4274();

    /** The rectangle (x1, y1)-(x2, y2), cut down to the clip when there is one (null if outside it). */
    @Nullable
    static class_8030 method_71535(int x1, int y1, int x2, int y2, @Nullable class_8030 scissorArea) {
        class_8030 rect = new class_8030(x1, y1, x2 - x1, y2 - y1);
        return scissorArea != null ? scissorArea.intersection(rect) : rect;
    }
}
