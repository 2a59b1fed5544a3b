// Stand-in for the game's biped render state (sneaking, equipped stacks, hand item states, elytra
// wing angles); the game can't be had here.
package net.minecraft;

public class class_10034 extends class_10042 {
    public boolean field_53410;
    public float field_53415;
    public float field_53416;
    public float field_53417;
    public class_1799 field_55309 = class_1799.field_8037;
    public class_1799 field_53418 = class_1799.field_8037;
    public class_1799 field_53419 = class_1799.field_8037;
    public class_1799 field_53420 = class_1799.field_8037;
    public final class_10444 field_55305 = new class_10444();
    public final class_10444 field_55307 = new class_10444();
}
