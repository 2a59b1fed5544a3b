// Stand-in for the game's client player (the game can't be had here): its connection, and the
// messages it is shown (printed, as the game shows them in chat or on the action bar).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_746 extends class_1657 {
    public final class_634 field_3944;
    private final class_310 client;
    private final class_3469 stats;
    private final class_299 recipeBook;
    private final List<String> received = new ArrayList<>();
    private final class_1656 abilities = new class_1656();
    public double field_6017;

    public class_746(class_310 client, class_638 world, class_634 networkHandler, class_3469 stats, class_299 recipeBook,
                     class_10185 lastInput, boolean lastSprinting) {
        super(world);
        this.client = client;
        this.field_3944 = networkHandler;
        this.stats = stats;
        this.recipeBook = recipeBook;
    }

    public class_1656 method_31549() { return abilities; }

    public class_1923 method_31476() { return new class_1923((int) Math.floor(method_23317()) >> 4, (int) Math.floor(method_23321()) >> 4); }

    public class_243 method_33571() { return method_73189().method_1031(0.0, method_5751(), 0.0); }

    /** The eye position, interpolated between the last tick's position and this one's. */
    public class_243 method_5836(float tickDelta) {
        return new class_243(field_6038 + (method_23317() - field_6038) * tickDelta,
            field_5971 + (method_23318() - field_5971) * tickDelta + method_5751(),
            field_5989 + (method_23321() - field_5989) * tickDelta);
    }

    /** The unit vector the player looks along. */
    public class_243 method_5828(float tickDelta) { return class_243.method_1030(method_36455(), method_36454()); }

    /** Turns the player by a cursor movement (0.15 degrees a unit); pitch stays within +-90 degrees. */
    public void method_5872(double cursorDeltaX, double cursorDeltaY) {
        method_36456(method_36454() + (float) cursorDeltaX * 0.15F);
        method_36457(Math.max(-90.0F, Math.min(90.0F, method_36455() + (float) cursorDeltaY * 0.15F)));
    }

    public class_3469 method_3143() { return stats; }

    public class_299 method_3130() { return recipeBook; }

    /** Whether this is the client's own player. */
    public boolean method_7340() { return client.field_1724 == this; }

    public void method_7355() {
    }

    /** The FOV multiplier from the player's state: the stand-in has no speed or item effects on it. */
    public float method_3118(boolean firstPerson, float fovEffectScale) { return 1.0F; }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        String line = (overlay ? "[action bar] " : "[chat] ") + message.getString();
        received.add(line);
        System.out.println(line);
    }

    /** Every message this player was shown, in order. */
    public List<String> receivedMessages() { return received; }
}
