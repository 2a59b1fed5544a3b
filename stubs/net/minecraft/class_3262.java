// Stand-in for the game's resource pack (here a class path root that holds assets/); the game
// can't be had here.
package net.minecraft;

import java.net.URL;

public class class_3262 {
    private final URL root;

    public class_3262(URL root) {
        this.root = root;
    }

    @Override
    public String toString() { return root.toString(); }
}
