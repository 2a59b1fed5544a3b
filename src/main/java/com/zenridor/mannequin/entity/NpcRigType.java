/*
 * Two rig choices with numeric ids. Both lookups fall back to HUMANOID, so any id other than 0 or
 * 1 becomes 0: clampId(7) returns 0, while clampId(1) stays 1.
 */
package com.zenridor.mannequin.entity;

public enum NpcRigType {
    HUMANOID(0, "Humanoid"),
    QUADRUPED(1, "Quadruped");

    private final int id;
    private final String displayName;

    NpcRigType(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public int id() {
        return this.id;
    }

    public String displayName() {
        return this.displayName;
    }

    public static NpcRigType fromId(int id) {
        for (NpcRigType t : values()) {
            if (t.id == id) {
                return t;
            }
        }
        return HUMANOID;
    }

    public static int clampId(int id) {
        return fromId(id).id;
    }
}
