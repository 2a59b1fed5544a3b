// Stand-in for authlib's game profile (a player's id and name); authlib, the game's sign-in and
// profile library, can't be had here.
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

public final class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID id() { return id; }

    public String name() { return name; }

    @Override
    public boolean equals(Object o) {
        return o instanceof GameProfile p && Objects.equals(p.id, id) && Objects.equals(p.name, name);
    }

    @Override
    public int hashCode() { return Objects.hash(id, name); }

    @Override
    public String toString() { return "GameProfile[id=" + id + ", name=" + name + "]"; }
}
