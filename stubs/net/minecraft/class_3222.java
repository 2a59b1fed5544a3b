// Stand-in for the game's server-side player: its name, its world, and messages it is sent
// (printed, as the game's client would show them); the game can't be had here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_3222 extends class_1657 {
    private final List<String> received = new ArrayList<>();
    private final String name;

    public class_3222(class_3218 world, String name) {
        super(world);
        this.name = name;
        // An offline-mode player's UUID, derived from the name as the game does without sign-in.
        method_5826(java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    public class_3218 method_51469() { return (class_3218) method_73183(); }

    public class_2561 method_5477() { return class_2561.method_43470(name); }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        String line = (overlay ? "[action bar] " : "[chat] ") + message.getString();
        received.add(line);
        System.out.println(line);
    }

    /** Every message this player was sent, in order. */
    public List<String> receivedMessages() { return received; }
}
