// Stand-in for the game's player manager (the players online); the game can't be had here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_3324 {
    private final List<class_3222> players = new ArrayList<>();

    public List<class_3222> method_14571() { return players; }

    /** The player online with this UUID, or null. */
    public class_3222 method_14602(java.util.UUID id) {
        return players.stream().filter(p -> p.method_5667().equals(id)).findFirst().orElse(null);
    }
}
