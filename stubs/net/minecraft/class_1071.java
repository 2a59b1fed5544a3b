// Stand-in for the game's player skin provider (the game can't be had here): skin textures by
// profile id, once loaded; textures are not loaded here, so none are known.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

public class class_1071 {
    private final Map<UUID, class_8685> loaded = new HashMap<>();

    /** The profile's skin textures as far as they are loaded (null until then). */
    public Supplier<class_8685> method_73544(GameProfile profile, boolean requireSecure) {
        return () -> loaded.get(profile.id());
    }
}
