// Part of the stand-in host (the game can't be had here): the renderer the host gives a vanilla
// living type, holding that type's model (a biped for humanoids, the player's model for players,
// else a head, body and legs) and naming the type's texture. It draws nothing.
package standin;

import java.util.function.Supplier;
import net.minecraft.class_10042;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_583;
import net.minecraft.class_5617;
import net.minecraft.class_922;

public class StandinLivingRenderer extends class_922<class_1309, class_10042, class_583<class_10042>> {
    private final Supplier<? extends class_10042> states;
    private final class_2960 texture;

    @SuppressWarnings("unchecked")
    public StandinLivingRenderer(class_5617.class_5618 ctx, class_583<?> model, Supplier<? extends class_10042> states,
                                 class_2960 texture, float shadowRadius) {
        super(ctx, (class_583<class_10042>) model, shadowRadius);
        this.states = states;
        this.texture = texture;
    }

    @Override
    public class_10042 method_55269() {
        return states.get();
    }

    @Override
    public class_2960 method_3885(class_10042 state) {
        return texture;
    }
}
