// Stand-in for the game's item model manager (fills an item render state for a stack in a display
// context); the game can't be had here. Item models are not loaded: every item is taken as a flat
// generated item, with that model's display transforms.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;
import org.joml.Vector3f;

public class class_10442 {
    private static final Map<class_811, class_804> GENERATED = new EnumMap<>(class_811.class);

    static {
        GENERATED.put(class_811.field_4315, class_804.field_4284);
        class_804 thirdPerson = new class_804(new Vector3f(), new Vector3f(0.0F, 3.0F / 16.0F, 1.0F / 16.0F),
                new Vector3f(0.55F, 0.55F, 0.55F));
        GENERATED.put(class_811.field_4320, thirdPerson);
        GENERATED.put(class_811.field_4323, thirdPerson);
        GENERATED.put(class_811.field_4316, new class_804(new Vector3f(0.0F, 180.0F, 0.0F),
                new Vector3f(0.0F, 13.0F / 16.0F, 7.0F / 16.0F), new Vector3f(1.0F, 1.0F, 1.0F)));
    }

    /** Clears the state, then gives a non-empty stack one layer drawn with its display transform. */
    public void method_65597(class_10444 state, class_1799 stack, class_811 displayContext, class_1309 entity) {
        state.method_65605();
        if (stack == null || stack.method_7960()) return;
        class_10444.class_10446 layer = state.method_65601();
        layer.field_56967 = GENERATED.getOrDefault(displayContext, class_804.field_4284);
        class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
        layer.field_55347 = class_12249.method_75994(class_2960.method_60655(itemId.method_12836(), "textures/item/" + itemId.method_12832() + ".png"));
    }
}
