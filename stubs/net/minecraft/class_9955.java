// Stand-in for the game's cloud renderer (the game can't be had here): it lays out the cells of
// cloud around the camera again when the camera moves to another cell (or when asked to), and writes
// the clouds' uniforms each frame; nothing is drawn. Without the clouds texture, every cell is cloud.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;
import java.nio.ByteBuffer;
import org.lwjgl.system.MemoryStack;

public class class_9955 {
    private static final float CELL_WIDTH = 12.0F;
    private static final float CELL_HEIGHT = 4.0F;
    /** Cells laid out on each side of the camera's cell. */
    private static final int RADIUS = 8;
    /** Face bits of a cell: drawn with the top face's colour, or the bottom's. */
    private static final int TOP = 0x20;
    private static final int BOTTOM = 0x10;

    private final GpuBuffer uniforms = new GpuBuffer("Cloud info", GpuBuffer.USAGE_UNIFORM, 48);
    private final ByteBuffer cells = ByteBuffer.allocate((2 * RADIUS + 1) * (2 * RADIUS + 1) * 12);
    /** Whether the cells must be laid out again. */
    private boolean field_53052 = true;
    private int cellX;
    private int cellZ;
    private boolean above;

    /** The clouds of a frame: they drift with the time and hang at the height over the camera. */
    public void method_62168(int color, float cloudHeight, class_243 cameraPos, long worldTime, float tickProgress) {
        double x = cameraPos.field_1352 + (worldTime + tickProgress) * 0.03;
        double z = cameraPos.field_1350;
        int cx = (int) Math.floor(x / CELL_WIDTH);
        int cz = (int) Math.floor(z / CELL_WIDTH);
        boolean cameraAbove = cameraPos.field_1351 > cloudHeight + CELL_HEIGHT;
        if (cx != cellX || cz != cellZ || cameraAbove != above) field_53052 = true;
        if (field_53052) {
            cellX = cx;
            cellZ = cz;
            above = cameraAbove;
            cells.clear();
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                for (int dz = -RADIUS; dz <= RADIUS; dz++) method_71098(cells, cx + dx, cz + dz, cameraAbove ? TOP : BOTTOM);
            }
            field_53052 = false;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer data = Std140Builder.onStack(stack, 48)
                .putVec4((color >> 16 & 0xFF) / 255.0F, (color >> 8 & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, (color >>> 24) / 255.0F)
                .putVec3((float) (cx * CELL_WIDTH - x), (float) (cloudHeight - cameraPos.field_1351), (float) (cz * CELL_WIDTH - z))
                .putVec3(CELL_WIDTH, CELL_HEIGHT, CELL_WIDTH)
                .get();
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(uniforms.slice(), data);
        }
    }

    /** Writes one cell: its place and its face bits. */
    private void method_71098(ByteBuffer buffer, int x, int z, int faceBits) {
        buffer.putInt(x).putInt(z).putInt(faceBits);
    }
}
