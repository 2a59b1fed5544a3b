// Stand-in for the game's model command renderer (draws submitted models); the game can't be had
// here. It draws nothing.
package net.minecraft;

public class class_11683 {
    /** A block-breaking overlay for a submitted model: its stage and pose. */
    public record class_11792(int comp_4656, class_4587.class_4665 comp_4657) {
    }
}
