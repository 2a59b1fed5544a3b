// Stand-in for the game's entity base class: id, UUID, position, box, yaw, tracked data, saved
// data and removal; the game can't be had here.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 {
    private static final AtomicInteger CURRENT_ID = new AtomicInteger();

    private final class_1299<?> type;
    private class_1937 world;
    private int id = CURRENT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final class_2945 field_6011;
    private class_243 pos = class_243.field_1353;
    private class_243 velocity = class_243.field_1353;
    private class_238 boundingBox;
    private float yaw;
    private float pitch;
    private float headYaw;
    private boolean sneaking;
    private boolean noGravity;
    private boolean removed;
    private boolean onGround;
    public boolean field_5960;
    public double field_6038;
    public double field_5971;
    public double field_5989;
    /** The position and angles at the start of the tick (for interpolating between ticks). */
    public double field_6014;
    public double field_6036;
    public double field_5969;
    public float field_5982;
    public float field_6004;
    /** Ticks lived. */
    public int field_6012;

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        // Unlike the game's constructor, which first adds the base entity's own tracked entries
        // (flags, air, name and the like) to the builder, this stub adds none, so the tracker
        // holds only what subclasses add; sneaking and no-gravity are plain fields here.
        class_2945.class_9222 builder = new class_2945.class_9222(this);
        this.method_5693(builder);
        this.field_6011 = builder.method_56914();
        this.method_5814(0.0, 0.0, 0.0);
    }

    protected void method_5693(class_2945.class_9222 builder) {
    }

    public class_1299<?> method_5864() { return type; }

    public void method_5674(class_2940<?> data) {
    }

    /** The entity's data tracker (the host copies it from the server's entity to the client's). */
    public class_2945 dataTracker() { return field_6011; }

    public int method_5628() { return id; }

    public void method_5838(int id) { this.id = id; }

    /**
     * The game reads the entity's current dimensions, which its pose can change; this stub always
     * reads the type's.
     */
    public float method_17681() { return type.method_18386().comp_2185(); }

    public float method_17682() { return type.method_18386().comp_2186(); }

    public boolean method_5805() { return !removed; }

    public UUID method_5667() { return uuid; }

    public void method_5826(UUID uuid) { this.uuid = uuid; }

    public String method_5845() { return uuid.toString(); }

    public class_1937 method_73183() { return world; }

    void setWorld(class_1937 world) { this.world = world; }

    public double method_23317() { return pos.field_1352; }

    public double method_23318() { return pos.field_1351; }

    public double method_23321() { return pos.field_1350; }

    public class_243 method_73189() { return pos; }

    public void method_5814(double x, double y, double z) {
        this.pos = new class_243(x, y, z);
        this.boundingBox = this.method_65341(this.pos);
    }

    protected class_238 method_65341(class_243 pos) {
        return type.method_18386().method_30757(pos);
    }

    public class_238 method_5829() { return boundingBox; }

    public void method_5857(class_238 box) { this.boundingBox = box; }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        this.method_5814(x, y, z);
        this.field_6038 = this.field_6014 = x;
        this.field_5971 = this.field_6036 = y;
        this.field_5989 = this.field_5969 = z;
        this.method_36456(yaw);
        this.method_36457(pitch);
        this.field_5982 = this.yaw;
        this.field_6004 = this.pitch;
    }

    public void method_60949(class_243 pos, float yaw, float pitch) {
        this.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, yaw, pitch);
    }

    public void method_33574(class_243 pos) { this.method_5814(pos.field_1352, pos.field_1351, pos.field_1350); }

    public float method_36454() { return yaw; }

    public float method_36455() { return pitch; }

    public void method_36457(float pitch) {
        if (Float.isFinite(pitch)) this.pitch = pitch;
    }

    public float method_5791() { return headYaw; }

    /** The body's yaw; an entity without a separate body faces its yaw. */
    public float method_73188() { return yaw; }

    /** Eye height when standing: 0.85 of the type's height. */
    public float method_5751() { return type.method_18386().comp_2186() * 0.85F; }

    public boolean method_24828() { return onGround; }

    public void method_24830(boolean onGround) { this.onGround = onGround; }

    public void method_36456(float yaw) {
        if (Float.isFinite(yaw)) this.yaw = yaw;
    }

    public void method_5847(float headYaw) { this.headYaw = headYaw; }

    public void method_5636(float bodyYaw) {
    }

    public double method_5707(class_243 point) { return pos.method_1025(point); }

    public double method_5858(class_1297 other) { return pos.method_1025(other.pos); }

    public boolean method_5715() { return sneaking; }

    public void method_5660(boolean sneaking) { this.sneaking = sneaking; }

    /** A player's interaction with this entity (the use key on it): nothing, it passes. */
    public class_1269 method_5688(class_1657 player, class_1268 hand) { return class_1269.field_5811; }

    public boolean method_5740() { return noGravity; }

    public void method_5875(boolean noGravity) { this.noGravity = noGravity; }

    public class_243 method_18798() { return velocity; }

    public void method_18799(class_243 velocity) { this.velocity = velocity; }

    public void method_5762(double dx, double dy, double dz) { this.method_18799(velocity.method_1031(dx, dy, dz)); }

    /**
     * Moves straight by the offset, with none of the game's collision, step-up or ground checks.
     */
    public void method_5784(class_1313 movementType, class_243 movement) {
        this.method_5814(pos.field_1352 + movement.field_1352, pos.field_1351 + movement.field_1351, pos.field_1350 + movement.field_1350);
    }

    public void method_5697(class_1297 other) {
    }

    public boolean method_5810() { return false; }

    public boolean method_30949(class_1297 other) { return other.method_5810() && !this.method_5794(other); }

    public boolean method_5794(class_1297 other) { return this == other; }

    public boolean method_5655() { return false; }

    /** The team the entity is on (its outline takes the team's colour): the stand-in's scoreboard puts no entity on a team. */
    public class_270 method_5781() { return null; }

    public boolean method_5931() { return true; }

    /** Within 64 times the box's average side, as the game decides whether to draw an entity. */
    public boolean method_5727(double cameraX, double cameraY, double cameraZ) {
        // The game also scales the limit by a render distance multiplier and treats a NaN side as
        // 1; both are left out here.
        double dx = method_23317() - cameraX, dy = method_23318() - cameraY, dz = method_23321() - cameraZ;
        double size = (boundingBox.method_17939() + boundingBox.method_17940() + boundingBox.method_17941()) / 3.0 * 64.0;
        return dx * dx + dy * dy + dz * dz < size * size;
    }

    /**
     * Only removal counts here; the game also weighs invulnerability and the damage source, which
     * this stub ignores.
     */
    public boolean method_5679(class_3218 world, class_1282 source) {
        return removed;
    }

    /** A tick: the current position and angles become the last ones, and the age goes up. */
    public void method_5773() {
        this.field_6014 = pos.field_1352;
        this.field_6036 = pos.field_1351;
        this.field_5969 = pos.field_1350;
        this.field_5982 = yaw;
        this.field_6004 = pitch;
        this.field_6012++;
    }

    public void method_31472() {
        this.removed = true;
        if (world != null) world.removeEntity(this);
    }

    public boolean method_31481() { return removed; }

    /** Saves the entity: position, rotation and UUID, then the class's own data. */
    public void method_5647(class_11372 view) {
        // The format differs from the game's, which saves Pos as a list of doubles, the angles
        // under Rotation and the UUID as an int array.
        class_2487 posNbt = new class_2487();
        posNbt.method_10549("x", pos.field_1352);
        posNbt.method_10549("y", pos.field_1351);
        posNbt.method_10549("z", pos.field_1350);
        view.nbt().method_10566("Pos", posNbt);
        view.method_71464("Yaw", yaw);
        view.method_71464("Pitch", pitch);
        view.method_71469("UUID", uuid.toString());
        this.method_5652(view);
    }

    /** Loads what method_5647 saved. */
    public void method_5651(class_11368 view) {
        class_2487 posNbt = view.method_71426("Pos", class_2487.field_25128).orElseGet(class_2487::new);
        class_11368 p = new class_11368(posNbt);
        this.method_5808(p.method_71422("x", 0.0), p.method_71422("y", 0.0), p.method_71422("z", 0.0),
            view.method_71423("Yaw", 0.0F), view.method_71423("Pitch", 0.0F));
        String savedUuid = view.method_71428("UUID", "");
        if (!savedUuid.isEmpty()) this.uuid = UUID.fromString(savedUuid);
        this.method_5749(view);
    }

    protected abstract void method_5652(class_11372 view);

    protected abstract void method_5749(class_11368 view);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", " + pos + "]";
    }
    /** Why an entity is removed. */
    public enum class_5529 {
        field_26998, // killed
        field_26999  // discarded
    }
}
