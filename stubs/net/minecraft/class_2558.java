// Stand-in for the game's text click events (open a URL, copy to the clipboard); the game can't
// be had here.
package net.minecraft;

import java.net.URI;

public interface class_2558 {
    /** Copies the value to the clipboard when clicked. */
    record class_10606(String value) implements class_2558 {
    }

    /** Opens the URI when clicked. */
    record class_10608(URI uri) implements class_2558 {
    }
}
