// Stand-in for the game's living entity: body yaw, hurt counters, equipment, health and
// attributes; the game can't be had here.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public abstract class class_1309 extends class_1297 {
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private float health;
    /** The scale attribute: 1 for the normal size. */
    private float scale = 1.0F;
    public float field_6283;
    public int field_6235;
    public int field_6254;

    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
        this.health = (float) class_5135.method_26873(type).method_26864(class_5134.field_23716);
    }

    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    public void method_5673(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack == null ? class_1799.field_8037 : stack);
    }

    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }

    public class_1799 method_6079() { return method_6118(class_1304.field_6171); }

    /** Alive while not removed and with health left. */
    @Override
    public boolean method_5805() { return super.method_5805() && health > 0.0F; }

    public class_1799 method_5998(class_1268 hand) {
        return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
    }

    @Override
    public void method_5636(float bodyYaw) { this.field_6283 = bodyYaw; }

    @Override
    public float method_73188() { return field_6283; }

    /**
     * The scale is always 1 in this stub, unlike the game, where it follows the entity's scale
     * attribute.
     */
    public float method_55693() { return scale; }

    /**
     * Item use is never tracked in this stub, unlike the game, which reports the item being used.
     */
    public boolean method_6115() { return false; }

    public class_1799 method_6030() { return class_1799.field_8037; }

    public int method_6014() { return 0; }

    public class_1268 method_6058() { return class_1268.field_5808; }

    /** Takes damage unless invulnerable to the source; at no health the entity dies and is removed. */
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        if (this.method_5679(world, source) || this.method_31481()) return false;
        // The full amount is taken here, with no armour, effects or hurt cooldown, unlike the
        // game, which can reduce or block it.
        this.health = Math.max(0.0F, this.health - amount);
        this.field_6235 = this.field_6254 = 10;
        if (this.health <= 0.0F) this.method_31472();
        return true;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (this.field_6235 > 0) this.field_6235--;
    }

    @Override
    protected void method_5652(class_11372 view) {
        view.method_71464("Health", health);
        class_2487 equipmentNbt = new class_2487();
        equipment.forEach((slot, stack) -> {
            if (!stack.method_7960()) equipmentNbt.method_10566(slot.method_5923(), stack.toNbt());
        });
        view.nbt().method_10566("equipment", equipmentNbt);
    }

    @Override
    protected void method_5749(class_11368 view) {
        this.health = view.method_71423("Health", health);
        class_2487 equipmentNbt = view.method_71426("equipment", class_2487.field_25128).orElseGet(class_2487::new);
        for (class_1304 slot : class_1304.values()) {
            equipmentNbt.method_10562(slot.method_5923()).ifPresent(nbt -> equipment.put(slot, class_1799.fromNbt(nbt)));
        }
    }
}
