// Stand-in for the game's typed character input (code point, modifier bits); the game can't be had
// here.
package net.minecraft;

public record class_11905(int comp_4793, int comp_4794) {
    public String method_74226() { return Character.toString(comp_4793); }

    /** Whether the character may be typed into text: not a control character or the section sign. */
    public boolean method_74227() { return comp_4793 >= ' ' && comp_4793 != 127 && comp_4793 != '\u00a7'; }
}
