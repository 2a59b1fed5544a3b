package com.zenridor.mannequin.mixin.client;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_761;
import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor mixin exposing class_761's built chunk list and chunk builder.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public interface WorldRendererAccessor {

    /** @return the internal list of built chunks. */
    @Accessor("field_45616")
    ObjectArrayList<class_846.class_851> mannequin$getBuiltChunks();

    /** @return the chunk builder. */
    @Accessor("field_45614")
    class_846 mannequin$getChunkBuilder();
}
