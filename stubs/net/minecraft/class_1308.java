// Stand-in for the game's mob entity: persistence, goals, spawn initialisation and interaction;
// the game can't be had here.
package net.minecraft;

public abstract class class_1308 extends class_1309 {
    private boolean persistent;

    protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
        this.method_5959();
    }

    protected void method_5959() {
    }

    public void method_5971() { this.persistent = true; }

    public class_1315 method_5943(class_5425 world, class_1266 difficulty, class_3730 spawnReason, class_1315 entityData) {
        return entityData;
    }

    /** A player's interaction with a mob is the mob's own. */
    @Override
    public class_1269 method_5688(class_1657 player, class_1268 hand) { return method_5992(player, hand); }

    public class_1269 method_5992(class_1657 player, class_1268 hand) {
        return class_1269.field_5811;
    }

    public static class_5132.class_5133 method_26828() {
        return class_5132.method_26861()
            .method_26868(class_5134.field_23716, 20.0)
            .method_26868(class_5134.field_23719, 0.7);
    }
}
