package com.zenridor.mannequin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenridor.mannequin.entity.PoseableEntity;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1826;
import net.minecraft.class_2338;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;
import standin.Game;

/** The spawn egg: registered, in the spawn egg tab, and spawning a mannequin where it is used. */
class SpawnEggTest {
    private final Game game = TestGame.fresh();

    @Test
    void theEggIsRegisteredInItsTabAndSpawnsAMannequinFacingZero() {
        assertEquals("mannequin:poseable_npc_spawn_egg", class_7923.field_41178.method_10221(Mannequin.POSEABLE_SPAWN_EGG).toString());
        FabricItemGroupEntries entries = new FabricItemGroupEntries();
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205).invoker().modifyEntries(entries);
        assertTrue(entries.getStacks().stream().anyMatch(s -> s.method_7909() == Mannequin.POSEABLE_SPAWN_EGG));

        game.player.method_5808(0.5, 65.0, 0.5, 90.0F, 0.0F);
        ((class_1826) Mannequin.POSEABLE_SPAWN_EGG).method_7884(TestGame.world(game), game.player, new class_2338(2, 64, 0));
        game.tick();
        PoseableEntity spawned = TestGame.mannequins(game).get(0);
        assertEquals(2.5, spawned.method_23317(), 1e-9);
        assertEquals(65.0, spawned.method_23318(), 1e-9);
        // Spawned by an item, it faces yaw 0 whatever way the player looked.
        assertEquals(0.0F, spawned.method_36454());
        assertEquals(2.5, spawned.getAnchorPosition().field_1352, 1e-6);
    }
}
