// Stand-in for the game's client play network handler (the game can't be had here): sends the
// player's chat commands to the server the host connected it to.
package net.minecraft;

import java.util.function.Consumer;

public class class_634 {
    private final Consumer<String> commands;

    public class_634(Consumer<String> commands) {
        this.commands = commands;
    }

    /** Sends a command (without its leading slash), as typed in chat. */
    public void method_45730(String command) { commands.accept(command); }
}
