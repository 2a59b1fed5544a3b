// Stand-in for the game's player skin cache (skin textures and render layer per head profile); the
// game can't be had here. Skins are not downloaded, so each profile gets the default skin its id
// picks (wide Steve or slim Alex).
package net.minecraft;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class class_11786 {
    private static final class_2960 STEVE = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");
    private static final class_2960 ALEX = class_2960.method_60655("minecraft", "textures/entity/player/slim/alex.png");
    private final Map<class_9296, class_11787> entries = new ConcurrentHashMap<>();

    public class_11787 method_73495(class_9296 profile) {
        return entries.computeIfAbsent(profile, p -> {
            UUID id = p.profile().id();
            boolean slim = id != null && (id.hashCode() & 1) == 1;
            class_8685 textures = class_8685.method_74884(new class_12079.class_12080(slim ? ALEX : STEVE, ""), null, null,
                    slim ? class_7920.field_41122 : class_7920.field_41123);
            return new class_11787(textures);
        });
    }

    /** One profile's skin textures and the layer its head is drawn with. */
    public static final class class_11787 {
        private final class_8685 textures;
        private final class_1921 layer;

        class_11787(class_8685 textures) {
            this.textures = textures;
            this.layer = class_12249.method_76000(textures.comp_1626().comp_3627());
        }

        public class_8685 method_73503() {
            return textures;
        }

        public class_1921 method_73504() {
            return layer;
        }
    }
}
