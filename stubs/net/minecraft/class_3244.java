// Stand-in for the game's server play network handler (the game can't be had here): the
// connection of one player to the server.
package net.minecraft;

public class class_3244 {
    private final class_3222 player;

    public class_3244(class_3222 player) {
        this.player = player;
    }

    public class_3222 method_32311() { return player; }
}
