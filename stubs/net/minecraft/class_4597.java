// Stand-in for the game's vertex consumer provider (a vertex consumer per render layer); the game can't be had here.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface class_4597 {
    class_4588 method_73477(class_1921 layer);

    /** Immediate provider: one buffer builder per layer, handed to the layer's draw on method_22993. */
    class class_4598 implements class_4597 {
        private final class_9799 allocator;
        private final Map<class_1921, class_287> pending = new LinkedHashMap<>();

        public class_4598(class_9799 allocator) {
            this.allocator = allocator;
        }

        @Override
        public class_4588 method_73477(class_1921 layer) {
            return pending.computeIfAbsent(layer, l -> new class_287(allocator, l.method_23033(), l.method_23031()));
        }

        /** Draws every pending layer. */
        public void method_22993() {
            List<Map.Entry<class_1921, class_287>> entries = new ArrayList<>(pending.entrySet());
            pending.clear();
            for (Map.Entry<class_1921, class_287> entry : entries) {
                class_9801 built = entry.getValue().method_60794();
                if (built != null) entry.getKey().method_60895(built);
            }
        }
    }
}
