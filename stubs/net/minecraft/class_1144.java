// Stand-in for the game's sound manager (the game can't be had here): keeps the sounds played,
// in order; nothing is heard.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1144 {
    private final List<class_1109> played = new ArrayList<>();

    public void method_4873(class_1109 sound) { played.add(sound); }

    public List<class_1109> played() { return List.copyOf(played); }
}
