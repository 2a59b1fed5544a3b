// Stand-in for authlib's session service (fetches a player's profile by id from Mojang's servers);
// authlib can't be had here and those servers aren't reached: a fetch answers "not found" (null).
package com.mojang.authlib.minecraft;

import com.mojang.authlib.yggdrasil.ProfileResult;
import java.util.UUID;

public interface MinecraftSessionService {
    /** The profile of the given id, or null when it is not found. */
    ProfileResult fetchProfile(UUID profileId, boolean requireSecure);
}
