// Stand-in for Blaze3D's vertex format (an ordered list of elements with their byte offsets); the game can't be had here.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<VertexFormatElement> elements;

    public VertexFormat(List<VertexFormatElement> elements) {
        this.elements = List.copyOf(elements);
    }

    public int getOffset(VertexFormatElement element) {
        int offset = 0;
        for (VertexFormatElement e : elements) {
            if (e.equals(element)) return offset;
            offset += e.byteSize();
        }
        return -1;
    }

    public int getVertexSize() {
        int size = 0;
        for (VertexFormatElement e : elements) size += e.byteSize();
        return size;
    }

    /** Stand-in for the draw mode (how vertices make primitives). */
    public enum class_5596 {
        field_27382(4);

        public final int field_27385;

        class_5596(int verticesPerPrimitive) {
            this.field_27385 = verticesPerPrimitive;
        }
    }
}
