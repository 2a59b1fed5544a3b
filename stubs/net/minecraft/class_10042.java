// Stand-in for the game's living entity render state (head angles, baby, hurt, pose, head item);
// the game can't be had here.
package net.minecraft;

public class class_10042 extends class_10017 {
    public float field_53446;
    public float field_53447;
    public float field_53448;
    public float field_53452;
    public boolean field_53457;
    public boolean field_53460;
    public class_4050 field_53465 = class_4050.field_18076;
    public final class_10444 field_53467 = new class_10444();
    public class_2484.class_2485 field_55315;
    public class_9296 field_55316;
}
