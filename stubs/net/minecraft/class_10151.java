// Stand-in for the game's shader loader (the game can't be had here): gives the post effects that
// were loaded; resources are not loaded here, so none are.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class class_10151 {
    private final Map<class_2960, class_279> postEffects = new HashMap<>();

    /** The loaded post effect with this id, or null. */
    public class_279 method_62941(class_2960 id, Set<class_2960> availableTargets) { return postEffects.get(id); }
}
