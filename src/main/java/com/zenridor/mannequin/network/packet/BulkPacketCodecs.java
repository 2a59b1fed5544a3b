/*
 * Holds the list codecs and list copying shared by the bulk payloads in this package. Each list
 * codec built here uses the same MAX_ENTRIES bound and decodes into a new ArrayList.
 */
package com.zenridor.mannequin.network.packet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

final class BulkPacketCodecs {
    // Largest list size accepted by the bulk list codecs
    static final int MAX_ENTRIES = 4096;

    /**
     * Id-list codec reused by every payload that carries only ids; its elements use field_49675,
     * the same codec the payloads use for a single entity id.
     */
    static final class_9139<class_9129, List<Integer>> ENTITY_IDS = class_9135.method_57991(
        ArrayList::new,
        class_9135.field_49675,
        MAX_ENTRIES
    );

    /**
     * Private constructor, so the class is never instantiated outside itself and only its static
     * members are used.
     */
    private BulkPacketCodecs() {
    }

    // Immutable copy; null becomes an empty list
    static <T> List<T> copyOf(List<T> values) {
        // List.copyOf throws NullPointerException for a null element, so a list such as [1, null]
        // fails here at construction.
        return values == null ? List.of() : List.copyOf(values);
    }

    /**
     * Builds a bounded list codec for any element codec; the element codec may work over a
     * supertype of class_9129.
     */
    static <T> class_9139<class_9129, List<T>> list(class_9139<? super class_9129, T> elementCodec) {
        return class_9135.method_57991(ArrayList::new, elementCodec, MAX_ENTRIES);
    }
}
