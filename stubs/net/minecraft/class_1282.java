// Stand-in for the game's damage source; the game can't be had here.
package net.minecraft;

public record class_1282(class_5321<class_8110> type) {
    public boolean method_49708(class_5321<class_8110> key) {
        return type.equals(key);
    }
}
