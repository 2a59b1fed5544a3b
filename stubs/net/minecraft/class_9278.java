// Stand-in for the game's charged projectiles component (the stacks loaded in a crossbow); the game
// can't be had here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_9278 {
    public static final class_9278 field_49298 = new class_9278(List.of());
    static final class_9139<class_9129, class_9278> PACKET_CODEC = class_9139.of((buf, value) -> {
        class_2540.writeVarInt(buf, value.projectiles.size());
        for (class_1799 stack : value.projectiles) class_1799.field_49268.encode(buf, stack);
    }, buf -> {
        int size = class_2540.readVarInt(buf);
        List<class_1799> projectiles = new ArrayList<>();
        for (int i = 0; i < size; i++) projectiles.add(class_1799.field_49268.decode(buf));
        return new class_9278(projectiles);
    });

    private final List<class_1799> projectiles;

    private class_9278(List<class_1799> projectiles) {
        this.projectiles = List.copyOf(projectiles);
    }

    public static class_9278 method_57439(class_1799 projectile) { return new class_9278(List.of(projectile.method_7972())); }

    public boolean method_57442() { return projectiles.isEmpty(); }

    public boolean method_57438(class_1792 item) {
        return projectiles.stream().anyMatch(stack -> stack.method_31574(item));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof class_9278 other) || other.projectiles.size() != projectiles.size()) return false;
        for (int i = 0; i < projectiles.size(); i++) {
            if (!class_1799.method_31577(projectiles.get(i), other.projectiles.get(i))
                || projectiles.get(i).method_7947() != other.projectiles.get(i).method_7947()) return false;
        }
        return true;
    }

    /**
     * Hashes only the number of stacks, unlike the game's component, which hashes the stacks
     * themselves, so equal-sized components always collide here.
     */
    @Override
    public int hashCode() { return projectiles.size(); }
}
