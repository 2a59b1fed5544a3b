// Stand-in for Brigadier, the game's command library (not served here): a decimal argument with bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        float value;
        try {
            // Float.parseFloat accepts exponents, a leading plus, hex and an f or d suffix;
            // Brigadier reads only digits, dots and minus signs.
            value = Float.parseFloat(reader.getString());
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid float '" + reader.getString() + "'");
        }
        if (!Float.isFinite(value)) throw new CommandSyntaxException("Invalid float '" + reader.getString() + "'");
        if (value < minimum) throw new CommandSyntaxException("Float must not be less than " + minimum + ", found " + value);
        if (value > maximum) throw new CommandSyntaxException("Float must not be more than " + maximum + ", found " + value);
        return value;
    }
}
