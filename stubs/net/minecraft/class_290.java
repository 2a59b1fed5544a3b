// Stand-in for the game's vertex formats; the game can't be had here.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import java.util.List;

public final class class_290 {
    /** Position, texture, colour. */
    public static final VertexFormat field_1575 = new VertexFormat(List.of(
        VertexFormatElement.POSITION, VertexFormatElement.UV0, VertexFormatElement.COLOR));

    private class_290() {
    }
}
