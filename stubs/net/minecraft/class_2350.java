// Stand-in for the game's block face directions (down, up, north, south, west, east), each an axis
// and a sign; the game can't be had here.
package net.minecraft;

import org.joml.Vector3f;

public enum class_2350 {
    field_11033("down", class_2351.field_11052, class_2352.field_11060),
    field_11036("up", class_2351.field_11052, class_2352.field_11056),
    field_11043("north", class_2351.field_11051, class_2352.field_11060),
    field_11035("south", class_2351.field_11051, class_2352.field_11056),
    field_11039("west", class_2351.field_11048, class_2352.field_11060),
    field_11034("east", class_2351.field_11048, class_2352.field_11056);

    private final String name;
    private final class_2351 axis;
    private final class_2352 sign;

    class_2350(String name, class_2351 axis, class_2352 sign) {
        this.name = name;
        this.axis = axis;
        this.sign = sign;
    }

    /** The unit vector pointing out of this face. */
    public Vector3f method_23955() {
        int s = sign.offset;
        return new Vector3f(axis == class_2351.field_11048 ? s : 0, axis == class_2351.field_11052 ? s : 0, axis == class_2351.field_11051 ? s : 0);
    }

    @Override
    public String toString() { return name; }

    public enum class_2351 {
        field_11048, field_11052, field_11051
    }

    public enum class_2352 {
        field_11056(1), field_11060(-1);

        private final int offset;

        class_2352(int offset) {
            this.offset = offset;
        }
    }
}
