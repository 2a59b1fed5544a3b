// Stand-in for Fabric API's world render events (Fabric API can't be had here); the host fires
// them while it renders the world each frame.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    public static final Event<BeforeEntities> BEFORE_ENTITIES = new Event<>(listeners -> context -> {
        for (BeforeEntities listener : listeners) listener.beforeEntities(context);
    });
    public static final Event<EndMain> END_MAIN = new Event<>(listeners -> context -> {
        for (EndMain listener : listeners) listener.endMain(context);
    });

    private WorldRenderEvents() {
    }

    @FunctionalInterface
    public interface BeforeEntities {
        void beforeEntities(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface EndMain {
        void endMain(WorldRenderContext context);
    }
}
