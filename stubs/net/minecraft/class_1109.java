// Stand-in for the game's positioned sound instance (a sound to play, with its pitch); nothing is
// heard, and the game can't be had here.
package net.minecraft;

public final class class_1109 {
    private final class_2960 sound;
    private final float pitch;

    private class_1109(class_2960 sound, float pitch) {
        this.sound = sound;
        this.pitch = pitch;
    }

    /** A non-positional user-interface sound. */
    public static class_1109 method_47978(class_2960 sound, float pitch) {
        return new class_1109(sound, pitch);
    }

    @Override
    public String toString() {
        return "sound " + sound + " pitch " + pitch;
    }
}
