package com.zenridor.mannequin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenridor.mannequin.entity.PoseableEntity;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1304;
import net.minecraft.class_304;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import standin.Game;

/** The spawn egg and the use key: given, used on a block it spawns a mannequin; used on a mannequin, the held item goes on it. */
class SpawnEggTest {
    private final Game game = TestGame.fresh();

    /** The use (right) button clicked, as the window's mouse callback reports it to the key bindings. */
    private void use() {
        class_304.onKey(true, GLFW.GLFW_MOUSE_BUTTON_RIGHT, true);
        game.tick();
        class_304.onKey(true, GLFW.GLFW_MOUSE_BUTTON_RIGHT, false);
        game.tick();
    }

    @Test
    void theEggIsRegisteredInItsTabAndUsedOnABlockSpawnsAMannequinFacingZero() {
        assertEquals("mannequin:poseable_npc_spawn_egg", class_7923.field_41178.method_10221(Mannequin.POSEABLE_SPAWN_EGG).toString());
        FabricItemGroupEntries entries = new FabricItemGroupEntries();
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205).invoker().modifyEntries(entries);
        assertTrue(entries.getStacks().stream().anyMatch(s -> s.method_7909() == Mannequin.POSEABLE_SPAWN_EGG));

        game.command("/give @s mannequin:poseable_npc_spawn_egg");
        // East of the stone block at 0, 64, 0, looking west and down at its top.
        game.command("/tp @s 2.5 65 0.5 90 40");
        game.tick();
        use();
        PoseableEntity spawned = TestGame.mannequins(game).get(0);
        assertEquals(0.5, spawned.method_23317(), 1e-9);
        assertEquals(65.0, spawned.method_23318(), 1e-9);
        // Spawned by an item, it faces yaw 0 whatever way the player looked.
        assertEquals(0.0F, spawned.method_36454());
        assertEquals(0.5, spawned.getAnchorPosition().field_1352, 1e-6);
    }

    @Test
    void theUseKeyOnAMannequinPutsTheHeldItemOnItWhileSneaking() {
        game.command("/mannequin create 1");
        game.command("/give @s minecraft:iron_helmet");
        game.command("/tp @s 2.5 65 0.5 90 0");
        game.tick();
        PoseableEntity mannequin = TestGame.mannequins(game).get(0);
        // Without sneaking the use leaves it; with the sneak key held, the helmet goes on its head.
        use();
        assertTrue(mannequin.method_6118(class_1304.field_6169).method_7960());
        class_304.onKey(false, GLFW.GLFW_KEY_LEFT_SHIFT, true);
        game.tick();
        use();
        class_304.onKey(false, GLFW.GLFW_KEY_LEFT_SHIFT, false);
        game.tick();
        assertEquals("minecraft:iron_helmet", mannequin.method_6118(class_1304.field_6169).method_7909().toString());
    }
}
