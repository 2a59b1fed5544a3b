// Stand-in for the game's equipment slots; the game can't be had here.
package net.minecraft;

public enum class_1304 {
    field_6173("mainhand", class_1305.field_6177),
    field_6171("offhand", class_1305.field_6177),
    field_6166("feet", class_1305.field_6178),
    field_6172("legs", class_1305.field_6178),
    field_6174("chest", class_1305.field_6178),
    field_6169("head", class_1305.field_6178),
    field_48824("body", class_1305.field_48825),
    field_55946("saddle", class_1305.field_55962);

    private final String name;
    private final class_1305 type;

    class_1304(String name, class_1305 type) {
        this.name = name;
        this.type = type;
    }

    public String method_5923() { return name; }

    public class_1305 method_5925() { return type; }

    /** The kind of slot: hand, humanoid armour, animal armour (body) or saddle. */
    public enum class_1305 {
        field_6177, field_6178, field_48825, field_55962
    }
}
