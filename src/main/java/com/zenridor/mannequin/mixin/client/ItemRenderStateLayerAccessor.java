/*
 * Generates read-only accessors for six fields of class_10444.class_10446: the render layer, the
 * tint array, the transform, an untyped data value, the glint and the special model type.
 */
package com.zenridor.mannequin.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10444;
import net.minecraft.class_10515;
import net.minecraft.class_1921;
import net.minecraft.class_804;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_10444.class_10446.class)
public interface ItemRenderStateLayerAccessor {
    @Accessor("field_55347")
    @Nullable
    class_1921 posely_getRenderLayer();

    @Accessor("field_55349")
    int[] posely_getTints();

    @Accessor("field_56967")
    class_804 posely_getTransform();

    @Accessor("field_55351")
    @Nullable
    Object posely_getData();

    @Accessor("field_55348")
    class_10444.class_10445 posely_getGlint();

    @Accessor("field_55350")
    @Nullable
    class_10515<?> posely_getSpecialModelType();
}
