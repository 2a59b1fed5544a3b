// Part of the stand-in host (the game can't be had here): the game's own commands the mod types
// into chat (the game registers these itself, the mod's come through CommandRegistrationCallback).
// Only `tp @s x y z [yaw pitch]`: moves the player running it, keeping its angles when none are given;
// and `give @s item`: puts one of the item in that player's main hand (the stand-in player has no
// inventory beyond its hands).
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.class_1304;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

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
        ArgumentType<class_1792> item = reader -> {
            class_1792 found = class_7923.field_41178.method_63535(class_2960.method_12829(reader.getString()));
            if (found == null) throw new CommandSyntaxException("Unknown item '" + reader.getString() + "'");
            return found;
        };
        dispatcher.register(class_2170.method_9247("give").then(class_2170.method_9247("@s")
            .then(class_2170.method_9244("item", item).executes(GameCommands::give))));
    }

    private static int teleport(CommandContext<class_2168> context, boolean angles) throws CommandSyntaxException {
        class_3222 player = context.getSource().method_9207();
        float yaw = angles ? FloatArgumentType.getFloat(context, "yaw") : player.method_36454();
        float pitch = angles ? FloatArgumentType.getFloat(context, "pitch") : player.method_36455();
        player.method_5808(FloatArgumentType.getFloat(context, "x"), FloatArgumentType.getFloat(context, "y"),
            FloatArgumentType.getFloat(context, "z"), yaw, pitch);
        return 1;
    }

    private static int give(CommandContext<class_2168> context) throws CommandSyntaxException {
        class_3222 player = context.getSource().method_9207();
        class_1792 item = context.getArgument("item", class_1792.class);
        player.method_5673(class_1304.field_6173, new class_1799(item));
        context.getSource().method_9226(() -> class_2561.method_43470("Gave 1 [" + item.method_7848().getString() + "] to "
            + player.method_5477().getString()), true);
        return 1;
    }
}
