// Stand-in for the game's breeze render state (its idle animation); the game can't be had here.
package net.minecraft;

public class class_10006 extends class_10042 {
    public final class_7094 field_54963 = new class_7094();
}
