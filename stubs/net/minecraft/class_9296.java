// Stand-in for the game's profile component (the player profile a head item names); the game can't
// be had here.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public final class class_9296 {
    private final GameProfile profile;

    public class_9296(GameProfile profile) {
        this.profile = profile;
    }

    GameProfile profile() {
        return profile;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_9296 other && profile.equals(other.profile);
    }

    @Override
    public int hashCode() {
        return profile.hashCode();
    }
}
