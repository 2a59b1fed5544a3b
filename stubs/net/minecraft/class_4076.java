// Stand-in for the game's chunk section position (a mixin parameter type only); the game can't be
// had here.
package net.minecraft;

public class class_4076 {
}
