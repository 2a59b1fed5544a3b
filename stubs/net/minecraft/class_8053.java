// Stand-in for the game's armour trim component: a trim material and a trim pattern, both registry
// entries; the game can't be had here.
package net.minecraft;

public record class_8053(class_6880<class_8054> comp_3179, class_6880<class_8056> comp_3180) {
    /** Sent as the two entries' ids, looked up again in the buffer's registries on the other side. */
    static final class_9139<class_9129, class_8053> PACKET_CODEC = class_9139.of((buf, trim) -> {
        class_2540.writeString(buf, trim.comp_3179.method_40230().orElseThrow().method_29177().toString(), 32767);
        class_2540.writeString(buf, trim.comp_3180.method_40230().orElseThrow().method_29177().toString(), 32767);
    }, buf -> {
        class_2960 material = class_2960.method_12829(class_2540.readString(buf, 32767));
        class_2960 pattern = class_2960.method_12829(class_2540.readString(buf, 32767));
        class_7225.class_7874 registries = buf.method_56349();
        return new class_8053(registries.method_46762(class_7924.field_42083).method_46747(class_5321.method_29179(class_7924.field_42083, material)),
            registries.method_46762(class_7924.field_42082).method_46747(class_5321.method_29179(class_7924.field_42082, pattern)));
    });
}
