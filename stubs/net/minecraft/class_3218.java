// Stand-in for the game's server world: spawns, finds and ticks entities; a few solid blocks to
// stand on; the game can't be had here.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 implements class_5425 {
    private final MinecraftServer server;
    private final Map<class_2338, class_2248> blocks = new HashMap<>();

    public class_3218(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    public MinecraftServer method_8503() { return server; }

    public boolean method_8649(class_1297 entity) {
        return !entity.method_31481() && addEntity(entity);
    }

    public Iterable<class_1297> method_27909() { return allEntities(); }

    public class_1297 method_66347(UUID uuid) {
        for (class_1297 entity : entities.values()) {
            if (entity.method_5667().equals(uuid)) return entity;
        }
        return null;
    }

    public void setBlock(class_2338 pos, class_2248 block) { blocks.put(pos, block); }

    /** The blocks set in this world (the host gives the joined client's world the same). */
    public Map<class_2338, class_2248> blocks() { return java.util.Collections.unmodifiableMap(blocks); }

    @Override
    public class_3218 method_8410() { return this; }
}
