// Part of the stand-in host (the game can't be had here): the game's own commands the mod types
// into chat (the game registers these itself, the mod's come through CommandRegistrationCallback).
// Only `tp @s x y z [yaw pitch]`: moves the player running it, keeping its angles when none are given.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;

final class GameCommands {
    private GameCommands() {
    }

    static void register(CommandDispatcher<class_2168> dispatcher) {
        FloatArgumentType any = FloatArgumentType.floatArg(-3.0E7F, 3.0E7F);
        dispatcher.register(class_2170.method_9247("tp").then(class_2170.method_9247("@s")
            .then(class_2170.method_9244("x", any).then(class_2170.method_9244("y", any).then(class_2170.method_9244("z", any)
                .executes(context -> teleport(context, false))
                .then(class_2170.method_9244("yaw", any).then(class_2170.method_9244("pitch", any)
                    .executes(context -> teleport(context, true)))))))));
    }

    private static int teleport(CommandContext<class_2168> context, boolean angles) throws CommandSyntaxException {
        class_3222 player = context.getSource().method_9207();
        float yaw = angles ? FloatArgumentType.getFloat(context, "yaw") : player.method_36454();
        float pitch = angles ? FloatArgumentType.getFloat(context, "pitch") : player.method_36455();
        player.method_5808(FloatArgumentType.getFloat(context, "x"), FloatArgumentType.getFloat(context, "y"),
            FloatArgumentType.getFloat(context, "z"), yaw, pitch);
        return 1;
    }
}
