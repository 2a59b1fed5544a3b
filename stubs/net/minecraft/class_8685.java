// Stand-in for the game's skin textures (body, cape and elytra textures plus the arm model); the game
// can't be had here.
package net.minecraft;

public record class_8685(class_12079.class_12080 comp_1626, class_12079.class_12080 comp_1627,
                         class_12079.class_12080 comp_1628, class_7920 comp_1629) {
    public static class_8685 method_74884(class_12079.class_12080 body, class_12079.class_12080 cape,
                                          class_12079.class_12080 elytra, class_7920 model) {
        return new class_8685(body, cape, elytra, model);
    }
}
