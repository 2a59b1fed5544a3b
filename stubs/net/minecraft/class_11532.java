// Stand-in for the game's prepared terrain draws of a frame (the target view, the draws of each
// section layer and their buffers); the game can't be had here, and drawing draws nothing.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.EnumMap;
import java.util.List;

public class class_11532 {
    private final GpuTextureView textureView;
    private final EnumMap<class_11515, ? extends List<?>> drawsPerLayer;
    private final int maxIndicesRequired;
    private final GpuBufferSlice[] sectionInfos;

    public class_11532(GpuTextureView textureView, EnumMap<class_11515, ? extends List<?>> drawsPerLayer,
            int maxIndicesRequired, GpuBufferSlice[] sectionInfos) {
        this.textureView = textureView;
        this.drawsPerLayer = drawsPerLayer;
        this.maxIndicesRequired = maxIndicesRequired;
        this.sectionInfos = sectionInfos;
    }

    /** Draws the layers of one group: draws nothing here. */
    public void method_72170(class_11531 group, class_12137 sampler) {
    }
}
