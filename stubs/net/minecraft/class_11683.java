// Stand-in for the game's model command renderer (draws submitted models); the game can't be had
// here. It draws nothing.
package net.minecraft;

public class class_11683 {
    private final class_4587 field_61827 = new class_4587();

    /**
     * Renders one submitted model: under the command's pose, the model takes its state and renders
     * into the layer's consumer (through the sprite when there is one), and again into the outline
     * consumers when the command has an outline colour.
     */
    @SuppressWarnings("unchecked")
    public <S> void method_73000(class_11661.class_11670<S> command, class_1921 layer, class_4588 consumer,
                                 class_4618 outlineConsumers, class_4597.class_4598 crumblingConsumers) {
        class_3879<S> model = (class_3879<S>) command.comp_4505();
        field_61827.method_22903();
        field_61827.method_23760().method_66521(command.comp_4504());
        try {
            model.method_2819(command.comp_4506());
            class_4588 base = command.comp_4510() == null ? consumer : command.comp_4510().method_24108(consumer);
            model.method_62100(field_61827, base, command.comp_4507(), command.comp_4508(), command.comp_4509());
            if (command.comp_4511() != 0) {
                outlineConsumers.method_23286(command.comp_4511());
                model.method_62100(field_61827, outlineConsumers.method_73477(layer), command.comp_4507(), command.comp_4508(), command.comp_4509());
            }
        } finally {
            field_61827.method_22909();
        }
    }

    /** A block-breaking overlay for a submitted model: its stage and pose. */
    public record class_11792(int comp_4656, class_4587.class_4665 comp_4657) {
    }
}
