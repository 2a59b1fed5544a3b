package com.zenridor.mannequin.client;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10185;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * A fake client player entity used as the camera anchor in freecam mode.
 */
@Environment(EnvType.CLIENT)
public final class FreecamCameraEntity extends class_746 {

    // Fixed negative entity ID
    public static final int ENTITY_ID = -710420;

    // Fixed UUID for the camera entity
    private static final UUID FREECAM_UUID =
        UUID.fromString("00000000-0000-0000-0000-000000710420");

    /**
     * client.field_1724 must be non-null here, since its members are passed to super.
     */
    public FreecamCameraEntity(class_310 client) {
        super(client,
            client.field_1687,
            client.field_1724.field_3944,
            client.field_1724.method_3143(),
            client.field_1724.method_3130(),
            class_10185.field_54098,
            false);

        // Override the natural entity ID and UUID
        this.method_5838(ENTITY_ID);
        // Every instance shares this UUID and ENTITY_ID.
        this.method_5826(FREECAM_UUID);

        // No clipping, no gravity, flight allowed and enabled, not on ground
        this.field_5960 = true;
        this.method_5875(true);
        this.method_31549().field_7478 = true;
        this.method_31549().field_7479 = true;
        this.method_24830(false);
        // Zero velocity
        this.method_18799(class_243.field_1353);
    }

    /** Called each client tick — keep flight enabled and velocity zeroed. */
    @Override
    public void method_5773() {
        // Does not call super
        this.field_5960 = true;
        // These are reapplied every tick because super is not called, so nothing else resets them
        // here.
        this.method_5875(true);
        this.method_31549().field_7478 = true;
        this.method_31549().field_7479 = true;
        this.method_18799(class_243.field_1353);
    }

    @Override
    public void method_7355() {}

    @Override
    public boolean method_7340() { return false; }

    /**
     * FOV multiplier: the camera FOV divided by the game's FOV setting
     * (70 if the setting is not positive).
     */
    @Override
    public float method_3118(boolean firstPerson, float fovEffectScale) {
        class_310 client = class_310.method_1551();
        // Both arguments are ignored; the result depends only on the camera FOV and this setting.
        double gameFov = client.field_1690.method_41808().method_41753();
        // A non-positive setting would divide by zero or flip the sign.
        if (gameFov <= 0) gameFov = 70;
        // Camera FOV 35 with a setting of 70 gives 0.5.
        return (float) (FreecamController.getCameraFov() / gameFov);
    }
}
