// Stand-in for the game's API services (the game can't be had here): the session service, whose
// profile fetches answer "not found" here.
package net.minecraft;

import com.mojang.authlib.minecraft.MinecraftSessionService;

public record class_7497(MinecraftSessionService comp_837) {
}
