// Part of the stand-in host (the game can't be had here): creates the game's client as the game
// does at start-up, before the mods' client entrypoints run: its window, text renderer, texture and
// resource managers, entity models, item model manager, buffer builders, main framebuffer, then its
// world and game renderers, and session.
package standin;

import net.minecraft.class_10442;
import net.minecraft.class_1041;
import net.minecraft.class_1060;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_327;
import net.minecraft.class_3300;
import net.minecraft.class_4597;
import net.minecraft.class_4599;
import net.minecraft.class_5599;
import net.minecraft.class_6367;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_9799;

final class ClientSetup {
    private ClientSetup() {
    }

    static class_310 create() {
        class_310 client = new class_310();
        class_1041 window = Window.open(client);
        client.window = window;
        client.field_1772 = new class_327();
        client.textureManager = new class_1060();
        client.resourceManager = new class_3300(ClientSetup.class.getClassLoader());
        client.loadedEntityModels = new class_5599();
        client.itemModelManager = new class_10442();
        client.bufferBuilders = new class_4599(new class_4597.class_4598(new class_9799(786432)));
        client.session = new class_320("Player");
        client.field_1689 = new class_6367("Main", window.method_4489(), window.method_4506(), true);
        client.field_1769 = new class_761();
        client.field_1773 = new class_757(client);
        return client;
    }
}
