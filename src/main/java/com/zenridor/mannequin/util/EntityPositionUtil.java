/*
 * Builds a new vector from an entity's three coordinate getters, in x, y, z order.
 */
package com.zenridor.mannequin.util;

import net.minecraft.class_1297;
import net.minecraft.class_243;

public final class EntityPositionUtil {
    private EntityPositionUtil() {}

    public static class_243 pos(class_1297 entity) {
        return new class_243(entity.method_23317(), entity.method_23318(), entity.method_23321());
    }
}
