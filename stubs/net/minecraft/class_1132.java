// Stand-in for the game's integrated server (the game can't be had here): the server of a
// single-player world, with the world's name.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_1132 extends MinecraftServer {
    private final class_5219 saveProperties;

    public class_1132(String levelName) {
        this.saveProperties = () -> levelName;
    }

    public class_5219 method_27728() { return saveProperties; }
}
