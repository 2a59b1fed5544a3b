// Stand-in for the game's world renderer (the game can't be had here): keeps the terrain sections
// scheduled for a rebuild; it has no terrain to build and draws nothing.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_761 {
    private final Set<class_2338> scheduledSections = new HashSet<>();

    /** Reloads the renderer: scheduled builds are dropped, as the game rebuilds everything anyway. */
    public void method_3279() {
        scheduledSections.clear();
    }

    /** Schedules a rebuild of every section in the range (section coordinates, inclusive). */
    public void method_62219(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) scheduledSections.add(new class_2338(x, y, z));
            }
        }
    }

    /** Runs the scheduled builds; with no terrain to build they are done at once. */
    public void method_3292() { scheduledSections.clear(); }

    /** Whether no scheduled build is left. */
    public boolean method_3281() { return scheduledSections.isEmpty(); }
}
