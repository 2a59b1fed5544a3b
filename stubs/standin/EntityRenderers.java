// Part of the stand-in host (the game can't be had here): builds the entity render dispatcher's
// renderers as the game does when its resources load, one per entity type: the factory registered
// with EntityRendererRegistry, else for a living type a stand-in renderer with that type's model.
package standin;

import java.util.Set;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_10197;
import net.minecraft.class_11786;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3730;
import net.minecraft.class_5602;
import net.minecraft.class_5605;
import net.minecraft.class_5607;
import net.minecraft.class_5617;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_7923;
import net.minecraft.class_897;
import net.minecraft.class_898;

final class EntityRenderers {
    /** The vanilla types drawn with a biped model. */
    private static final Set<String> HUMANOIDS = Set.of("zombie", "husk", "drowned", "giant", "zombie_villager",
        "skeleton", "stray", "wither_skeleton", "bogged", "piglin", "piglin_brute", "zombified_piglin", "enderman",
        "armor_stand");

    private EntityRenderers() {
    }

    /** A dispatcher holding a renderer for each type in the registry that has one. */
    static class_898 build(class_310 client) {
        class_898 dispatcher = new class_898();
        class_5617.class_5618 ctx = new class_5617.class_5618(client.loadedEntityModels, new class_10197(), client.blockRenderManager,
            new class_11786());
        for (class_1299<?> type : class_7923.field_41177) {
            class_5617<?> factory = EntityRendererRegistry.get(type);
            class_897<?, ?> renderer = factory != null ? factory.method_32166(ctx) : standin(ctx, type);
            if (renderer != null) dispatcher.setRenderer(type, renderer);
        }
        return dispatcher;
    }

    private static class_897<?, ?> standin(class_5617.class_5618 ctx, class_1299<?> type) {
        class_2960 id = class_7923.field_41177.method_10221(type);
        String path = id.method_12832();
        class_2960 texture = class_2960.method_60655(id.method_12836(), "textures/entity/" + path + "/" + path + ".png");
        float shadow = type.method_18386().comp_2185() * 0.5F;
        if (type == class_1299.field_6097) {
            return new StandinLivingRenderer(ctx, new class_591(ctx.method_32167(class_5602.field_27577), false),
                class_10055::new, texture, shadow);
        }
        // A throwaway entity tells whether the type is a living one, as only those get a model here.
        if (!(type.method_5883(null, class_3730.field_16462) instanceof class_1309)) return null;
        if (HUMANOIDS.contains(path)) {
            return new StandinLivingRenderer(ctx, new class_572<>(class_5607.method_32110(
                class_572.method_32011(class_5605.field_27715, 0.0F), 64, 64).method_32109()), class_10042::new, texture, shadow);
        }
        return new StandinLivingRenderer(ctx, new StandinModel(StandinModel.createRoot(type.method_18386().comp_2185(),
            type.method_18386().comp_2186())), class_10042::new, texture, shadow);
    }
}
