// Stand-in for the game's storage of built chunk sections around the camera (a mixin target only);
// the game can't be had here.
package net.minecraft;

public class class_769 {
    private class_4076 cameraSection;

    /** The camera moved into a section: the stored sections are laid out around it. */
    public void method_3330(class_4076 sectionPos) {
        this.cameraSection = sectionPos;
    }
}
