// Stand-in for the game's world: its entities by id and by box; the game can't be had here.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class class_1937 {
    private final boolean client;
    protected final Map<Integer, class_1297> entities = new LinkedHashMap<>();

    protected class_1937(boolean client) {
        this.client = client;
    }

    public boolean method_8608() { return client; }

    public class_1297 method_8469(int id) { return entities.get(id); }

    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : entities.values()) {
            if (type.isInstance(entity) && entity.method_5829().method_994(box) && predicate.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public Collection<class_1297> allEntities() { return List.copyOf(entities.values()); }

    /** Adds an entity; false if one with its id is already here. */
    public boolean addEntity(class_1297 entity) {
        if (entities.containsKey(entity.method_5628())) return false;
        entity.setWorld(this);
        entities.put(entity.method_5628(), entity);
        return true;
    }

    void removeEntity(class_1297 entity) {
        entities.remove(entity.method_5628(), entity);
    }

    /** Ticks every entity, as the game does each tick. */
    public void tickEntities() {
        for (class_1297 entity : List.copyOf(entities.values())) {
            if (entity.method_31481()) continue;
            entity.field_6038 = entity.method_23317();
            entity.field_5971 = entity.method_23318();
            entity.field_5989 = entity.method_23321();
            entity.method_5773();
        }
    }
}
