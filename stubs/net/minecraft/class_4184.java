// Stand-in for the game's camera (the game can't be had here): follows its focused entity's eye,
// interpolated by the tick progress, and keeps yaw, pitch and the rotation they make.
package net.minecraft;

import org.joml.Quaternionf;

public class class_4184 {
    private class_1297 field_18711;
    private float field_18721;
    private float field_18722;
    private final Quaternionf field_21518 = new Quaternionf();
    private class_243 pos = class_243.field_1353;
    private float yaw;
    private float pitch;

    /** Moves the camera to the entity's eye at the tick progress and turns it as the entity looks. */
    public void method_19321(class_1937 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickProgress) {
        this.field_18711 = focusedEntity;
        if (focusedEntity == null) return;
        method_19317();
        float eye = field_18722 + (field_18721 - field_18722) * tickProgress;
        double x = focusedEntity.field_6038 + (focusedEntity.method_23317() - focusedEntity.field_6038) * tickProgress;
        double y = focusedEntity.field_5971 + (focusedEntity.method_23318() - focusedEntity.field_5971) * tickProgress;
        double z = focusedEntity.field_5989 + (focusedEntity.method_23321() - focusedEntity.field_5989) * tickProgress;
        this.pos = new class_243(x, y + eye, z);
        this.yaw = focusedEntity.method_36454();
        this.pitch = focusedEntity.method_36455();
        field_21518.rotationYXZ((float) Math.PI - yaw * ((float) Math.PI / 180.0F), -pitch * ((float) Math.PI / 180.0F), 0.0F);
    }

    /** Takes the focused entity's eye height (the previous value is kept for interpolation). */
    public void method_19317() {
        field_18722 = field_18721;
        field_18721 = field_18711 == null ? 0.0F : field_18711.method_5751();
    }

    public class_243 method_71156() { return pos; }

    public class_2338 method_19328() {
        return new class_2338((int) Math.floor(pos.field_1352), (int) Math.floor(pos.field_1351), (int) Math.floor(pos.field_1350));
    }

    public float method_19330() { return yaw; }

    public float method_19329() { return pitch; }

    public Quaternionf method_23767() { return field_21518; }
}
