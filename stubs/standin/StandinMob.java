// Part of the stand-in host (the game can't be had here): what a vanilla living entity type creates,
// a plain mob of that type with no behaviour of its own.
package standin;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1937;

public class StandinMob extends class_1308 {
    public StandinMob(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
    }
}
