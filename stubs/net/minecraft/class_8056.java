// Stand-in for the game's armour trim pattern (its description text), with the vanilla pattern
// names; the game can't be had here.
package net.minecraft;

import java.util.List;

public record class_8056(class_2561 comp_1215) {
    static final List<String> VANILLA = List.of("sentry", "dune", "coast", "wild", "ward", "eye", "vex", "tide", "snout",
        "rib", "spire", "wayfinder", "shaper", "silence", "raiser", "host", "flow", "bolt");
}
