// Stand-in for the game's client world (the game can't be had here): the client's copies of the
// entities, the blocks it knows of (for ray casts) and the particles it spawns.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_638 extends class_1937 {
    private final class_702 particles;
    private final Map<class_2338, class_2248> blocks = new HashMap<>();

    public class_638(class_702 particles) {
        super(true);
        this.particles = particles;
    }

    public Iterable<class_1297> method_18112() { return allEntities(); }

    public void method_53875(class_1297 entity) { addEntity(entity); }

    public void method_2945(int id, class_1297.class_5529 reason) {
        class_1297 entity = method_8469(id);
        if (entity != null) entity.method_31472();
    }

    public void method_8406(class_2394 effect, double x, double y, double z, double vx, double vy, double vz) {
        particles.method_3056(effect, x, y, z, vx, vy, vz);
    }

    public void setBlock(class_2338 pos, class_2248 block) { blocks.put(pos, block); }

    /** Ticks the client's copies of the entities (the host runs it each client tick). */
    public void method_18116() { tickEntities(); }

    /**
     * How bright a face turned the given way is drawn: with shading, the top full, the bottom half,
     * north and south 0.8, east and west 0.6; without it, full.
     */
    public float method_24852(class_2350 direction, boolean shaded) {
        if (!shaded) return 1.0F;
        if (direction == class_2350.field_11036) return 1.0F;
        if (direction == class_2350.field_11033) return 0.5F;
        return direction == class_2350.field_11043 || direction == class_2350.field_11035 ? 0.8F : 0.6F;
    }

    /** Casts the context's segment through the known blocks (all full cubes; fluids ignored). */
    public class_3965 method_17742(class_3959 context) {
        class_243 start = context.method_17750();
        class_243 end = context.method_17747();
        double dx = end.field_1352 - start.field_1352;
        double dy = end.field_1351 - start.field_1351;
        double dz = end.field_1350 - start.field_1350;
        int x = (int) Math.floor(start.field_1352);
        int y = (int) Math.floor(start.field_1351);
        int z = (int) Math.floor(start.field_1350);
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        double deltaY = stepY == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        double maxX = boundary(start.field_1352, x, stepX, deltaX);
        double maxY = boundary(start.field_1351, y, stepY, deltaY);
        double maxZ = boundary(start.field_1350, z, stepZ, deltaZ);
        double t = 0.0;
        class_2350 side = null;
        while (true) {
            class_2338 pos = new class_2338(x, y, z);
            if (blocks.containsKey(pos)) {
                class_243 hit = new class_243(start.field_1352 + dx * t, start.field_1351 + dy * t, start.field_1350 + dz * t);
                return new class_3965(hit, side != null ? side : facing(-dx, -dy, -dz), pos, side == null);
            }
            if (maxX <= maxY && maxX <= maxZ) {
                if (maxX > 1.0) break;
                t = maxX;
                x += stepX;
                maxX += deltaX;
                side = stepX > 0 ? class_2350.field_11039 : class_2350.field_11034;
            } else if (maxY <= maxZ) {
                if (maxY > 1.0) break;
                t = maxY;
                y += stepY;
                maxY += deltaY;
                side = stepY > 0 ? class_2350.field_11033 : class_2350.field_11036;
            } else {
                if (maxZ > 1.0) break;
                t = maxZ;
                z += stepZ;
                maxZ += deltaZ;
                side = stepZ > 0 ? class_2350.field_11043 : class_2350.field_11035;
            }
        }
        class_2338 endPos = new class_2338((int) Math.floor(end.field_1352), (int) Math.floor(end.field_1351), (int) Math.floor(end.field_1350));
        return class_3965.method_17778(end, facing(-dx, -dy, -dz), endPos);
    }

    private static double boundary(double start, int cell, int step, double delta) {
        if (step > 0) return (cell + 1 - start) * delta;
        if (step < 0) return (start - cell) * delta;
        return Double.POSITIVE_INFINITY;
    }

    /** The direction nearest to a vector. */
    private static class_2350 facing(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x > 0 ? class_2350.field_11034 : class_2350.field_11039;
        if (ay >= az) return y > 0 ? class_2350.field_11036 : class_2350.field_11033;
        return z > 0 ? class_2350.field_11035 : class_2350.field_11043;
    }
}
