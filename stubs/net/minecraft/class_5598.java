// Stand-in for the game's skull model (a "head" part turned by the skull state's yaw); the game can't
// be had here.
package net.minecraft;

public class class_5598 extends class_3879<class_5598.class_11652> {
    private final class_630 head;

    public class_5598(class_630 root) {
        super(root, class_12249::method_75994);
        this.head = root.method_32086("head");
    }

    @Override
    public void method_2819(Object state) {
        method_63514();
        head.field_3675 = ((class_11652) state).field_61682 * ((float) Math.PI / 180.0F);
    }

    /** What a skull is drawn with: powered ticks (dragon jaw) and yaw in degrees. */
    public static class class_11652 {
        public float field_61681;
        public float field_61682;
    }
}
