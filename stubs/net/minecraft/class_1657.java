// Stand-in for the game's player entity: permission level and messages; the game can't be had here.
package net.minecraft;

public abstract class class_1657 extends class_1309 {
    private int permissionLevel;

    protected class_1657(class_1937 world) {
        super(class_1299.field_6097, world);
    }

    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    public class_12099.Predicate method_75004() { return new class_12099.Predicate(permissionLevel); }

    /** Sends a message to the player, in chat or (overlay) on the action bar. */
    public abstract void method_7353(class_2561 message, boolean overlay);

    @Override
    protected void method_5652(class_11372 view) {
        super.method_5652(view);
    }

    @Override
    protected void method_5749(class_11368 view) {
        super.method_5749(view);
    }
}
