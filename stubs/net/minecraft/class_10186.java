// Stand-in for the game's equipment model (equipment textures per layer type); the game can't be had
// here. Only its layer types are used.
package net.minecraft;

public class class_10186 {
    /** Where a piece of equipment is drawn; the name is the texture folder under textures/entity/equipment. */
    public enum class_10190 {
        field_54127("wings"),
        field_54128("wolf_body"),
        field_54129("horse_body"),
        field_54130("llama_body"),
        field_56123("pig_saddle"),
        field_56124("strider_saddle"),
        field_56125("camel_saddle"),
        field_56126("horse_saddle"),
        field_56127("donkey_saddle"),
        field_56128("mule_saddle"),
        field_56129("zombie_horse_saddle"),
        field_56130("skeleton_horse_saddle"),
        field_59984("happy_ghast_body"),
        field_63621("nautilus_saddle"),
        field_63622("nautilus_body");

        private final String name;

        class_10190(String name) {
            this.name = name;
        }

        public String method_15434() {
            return name;
        }
    }
}
