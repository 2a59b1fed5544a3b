// Stand-in for authlib's "profile not found" error; authlib, the game's sign-in and profile library,
// can't be had here.
package com.mojang.authlib.yggdrasil;

public class ProfileNotFoundException extends RuntimeException {
    public ProfileNotFoundException(String message) {
        super(message);
    }
}
