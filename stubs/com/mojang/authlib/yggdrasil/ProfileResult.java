// Stand-in for authlib's result of fetching a profile by id; authlib, the game's sign-in and
// profile library, can't be had here.
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.GameProfile;

public record ProfileResult(GameProfile profile) {
}
