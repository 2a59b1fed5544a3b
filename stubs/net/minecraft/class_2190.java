// Stand-in for the game's skull block (a head block of some skull type); the game can't be had here.
package net.minecraft;

public class class_2190 extends class_2248 {
    private final class_2484.class_2485 skullType;

    public class_2190(class_2484.class_2485 skullType) {
        this.skullType = skullType;
    }

    public class_2484.class_2485 method_9327() { return skullType; }
}
