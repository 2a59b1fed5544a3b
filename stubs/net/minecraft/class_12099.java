// Stand-in for the game's permission levels and permission checks; the game can't be had here.
package net.minecraft;

public final class class_12099 {
    /** The game master level: what operators have, needed for entity-editing commands. */
    public static final Level field_63210 = new Level(2);

    private class_12099() {
    }

    public record Level(int level) {
    }

    /** What a player or command source is allowed: every level up to its own. */
    public record Predicate(int level) {
        public boolean hasPermission(Level permission) {
            return level >= permission.level();
        }
    }
}
