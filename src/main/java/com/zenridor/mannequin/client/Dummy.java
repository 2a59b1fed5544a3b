/*
 * Builds a unit X vector and rotates it by a value taken from an object reached through a static
 * call chain; the result is discarded.
 */
package com.zenridor.mannequin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public class Dummy {
    void test() {
        class_4184 c = class_310.method_1551().field_1773.method_19418();
        new Vector3f(1, 0, 0)
                .rotate(c.method_23767());
    }
}
