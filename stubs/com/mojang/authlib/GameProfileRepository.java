// Stand-in for authlib's profile look-up by player name; authlib, the game's sign-in and profile
// library, can't be had here.
package com.mojang.authlib;

public interface GameProfileRepository {
    /** Looks the names up, reporting each one to the callback as found or not found. */
    void findProfilesByNames(String[] names, ProfileLookupCallback callback);
}
