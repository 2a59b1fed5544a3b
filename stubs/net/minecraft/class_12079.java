// Stand-in for the game's asset info (where a skin, cape or elytra texture comes from); the game
// can't be had here.
package net.minecraft;

public interface class_12079 {
    /** A texture asset: its texture id and the URL it was fetched from (may be empty). */
    final class class_12080 implements class_12079 {
        private final class_2960 texturePath;
        private final String url;

        public class_12080(class_2960 texturePath, String url) {
            this.texturePath = texturePath;
            this.url = url;
        }

        public class_2960 comp_3627() {
            return texturePath;
        }
    }
}
