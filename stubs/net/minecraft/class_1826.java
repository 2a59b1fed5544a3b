// Stand-in for the game's spawn egg item: used on a block, it spawns its entity on top; the game
// can't be had here.
package net.minecraft;

public class class_1826 extends class_1792 {
    public class_1826(class_1792.class_1793 settings) {
        super(settings);
    }

    /** Spawns the egg's entity standing on the block used, initialised as spawned by an item. */
    @Override
    public class_1269 method_7884(class_1838 context) {
        class_3218 world = (class_3218) context.method_8045();
        class_2338 pos = context.method_8037();
        class_1297 entity = spawnEggType().method_5883(world, class_3730.field_16465);
        if (entity == null) return class_1269.field_5811;
        entity.method_5808(pos.method_10263() + 0.5, pos.method_10264() + 1.0, pos.method_10260() + 0.5, context.method_8036().method_36454(), 0.0F);
        if (entity instanceof class_1308 mob) {
            mob.method_5943(world, new class_1266(1.0F), class_3730.field_16465, null);
        }
        world.method_8649(entity);
        return class_1269.field_5812;
    }
}
