// Stand-in for the game's world: its entities by id and by box, its time, height range and
// registries; the game can't be had here.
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
    private final class_5321<class_1937> registryKey =
        new class_5321<>(class_2960.method_60655("minecraft", "dimension"), class_2960.method_60655("minecraft", "overworld"));
    private class_7225.class_7874 registries;
    private long time;
    private long timeOfDay;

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

    /** Entities (but one) whose boxes meet the box and that pass the predicate. */
    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> found = new ArrayList<>();
        for (class_1297 entity : entities.values()) {
            if (entity != except && entity.method_5829().method_994(box) && predicate.test(entity)) found.add(entity);
        }
        return found;
    }

    public class_5321<class_1937> method_27983() { return registryKey; }

    public class_7225.class_7874 method_30349() { return registries; }

    public void setRegistries(class_7225.class_7874 registries) { this.registries = registries; }

    /** Ticks since the world began. */
    public long method_75260() { return time; }

    public long method_8532() { return timeOfDay; }

    public void setTimeOfDay(long timeOfDay) { this.timeOfDay = timeOfDay; }

    /** The lowest section's Y (sections of 16 blocks; the world's blocks run from -64 to 319). */
    public int method_32891() { return -4; }

    /** One above the highest section's Y. */
    public int method_31597() { return 20; }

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

    /** Ticks the world's time and every entity, as the game does each tick. */
    public void tickEntities() {
        time++;
        timeOfDay++;
        for (class_1297 entity : List.copyOf(entities.values())) {
            if (entity.method_31481()) continue;
            entity.field_6038 = entity.method_23317();
            entity.field_5971 = entity.method_23318();
            entity.field_5989 = entity.method_23321();
            entity.method_5773();
        }
    }
}
