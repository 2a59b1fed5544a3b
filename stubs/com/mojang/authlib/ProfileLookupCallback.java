// Stand-in for authlib's callback of a profile look-up by name; authlib, the game's sign-in and
// profile library, can't be had here.
package com.mojang.authlib;

import java.util.UUID;

public interface ProfileLookupCallback {
    void onProfileLookupSucceeded(String profileName, UUID profileId);

    void onProfileLookupFailed(String profileName, Exception exception);
}
