// Stand-in for the game's equippable component: the slot an item is worn in, the equipment asset it
// is drawn with, and the entity types allowed to wear it (empty: any); the game can't be had here.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public record class_10192(class_1304 comp_3174, Optional<class_5321<class_10394>> comp_3176, Optional<List<class_1299<?>>> comp_3177) {
    public class_10192(class_1304 slot) {
        this(slot, Optional.empty(), Optional.empty());
    }

    /** Whether an entity of the type may wear the item. */
    public boolean method_64015(class_1299<?> type) {
        return comp_3177.map(allowed -> allowed.contains(type)).orElse(true);
    }
}
