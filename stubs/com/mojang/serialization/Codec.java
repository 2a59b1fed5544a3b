// Stand-in for DataFixerUpper's Codec (a Mojang library that can't be had here): turns a value into
// the game's saved-data form (an NBT value) and back.
package com.mojang.serialization;

public interface Codec<A> {
    Object toNbt(A value);

    /** The value read back, or null when the saved form does not fit. */
    A fromNbt(Object nbt);
}
