/*
 * Checks the mannequin's save and load. Data written by method_5647 into an NBT compound is read
 * by method_5651 into a fresh entity from spawn(), which must then report the same values and
 * position. Hand-written out-of-range values must load as the clamped or default values the
 * setters give.
 */
package com.zenridor.mannequin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenridor.mannequin.entity.NpcModelType;
import com.zenridor.mannequin.entity.PoseableEntity;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_3730;
import org.junit.jupiter.api.Test;
import standin.Game;

/** The entity's saved data, written and read back as the game saves and loads a world. */
class SavedDataTest {
    private final Game game = TestGame.fresh();

    private PoseableEntity spawn() {
        // A new entity in the game's world, so everything checked after loading came from the
        // compound.
        return Mannequin.POSEABLE_ENTITY.method_5883(TestGame.world(game), class_3730.field_16462);
    }

    @Test
    void aMannequinSurvivesASaveAndALoad() {
        game.command("/mannequin create 1");
        game.tick();
        PoseableEntity saved = TestGame.mannequins(game).get(0);
        saved.setPoseScale(2.5F);
        saved.setSkinUsername("user:Alex");
        saved.setNpcModelType(NpcModelType.ZOMBIE.id());
        saved.setPoseData(5, 0.75F);
        // A high slot, 300, as well as 5, so the whole pose range is saved and not just its first
        // slots.
        saved.setPoseData(300, -1.25F);
        saved.setTranslationData(1, 0.5F);
        saved.setNpcLabel("Guard");
        saved.setNpcLocked(true);
        saved.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8805));
        class_2487 nbt = new class_2487();
        // Written through the method_5647 path a world save takes, into a plain compound read back
        // below.
        saved.method_5647(new class_11372(nbt));

        PoseableEntity loaded = spawn();
        loaded.method_5651(new class_11368(nbt));
        assertEquals(2.5F, loaded.getPoseScale());
        assertEquals("user:Alex", loaded.getSkinUsername());
        assertEquals(NpcModelType.ZOMBIE.id(), loaded.getNpcModelType());
        assertEquals(0.75F, loaded.getPoseData(5));
        assertEquals(-1.25F, loaded.getPoseData(300));
        assertEquals("Guard", loaded.getNpcLabel());
        assertTrue(loaded.isNpcLocked());
        assertEquals(class_1802.field_8805, loaded.method_6118(class_1304.field_6169).method_7909());
        // Anchored: the loaded entity stands at anchor + translation, where the saved one stood.
        assertEquals(saved.getAnchorPosition(), loaded.getAnchorPosition());
        assertEquals(saved.method_23318(), loaded.method_23318(), 1e-6);
        assertEquals(saved.method_5667(), loaded.method_5667());
    }

    @Test
    void loadedValuesPassThroughTheSettersSanitizers() {
        class_2487 nbt = new class_2487();
        // Scale 100 is above the limit and must come back as MAX_POSE_SCALE; level 3 and arm mode
        // 7 must come back as VILLAGER_LEVEL_NOVICE and ARM_MODE_UNFOLDED.
        nbt.method_10548("Scale", 100.0F);
        nbt.method_10569("VillagerLevel", 3);
        nbt.method_10569("ArmMode", 7);
        PoseableEntity loaded = spawn();
        loaded.method_5651(new class_11368(nbt));
        assertEquals(PoseableEntity.MAX_POSE_SCALE, loaded.getPoseScale());
        assertEquals(PoseableEntity.VILLAGER_LEVEL_NOVICE, loaded.getVillagerLevel());
        assertEquals(PoseableEntity.ARM_MODE_UNFOLDED, loaded.getArmMode());
    }
}
