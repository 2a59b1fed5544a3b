// Stand-in for the game's buffer builder storage (the game can't be had here): the vertex consumers
// the host gives it.
package net.minecraft;

public class class_4599 {
    private final class_4597.class_4598 entityVertexConsumers;

    public class_4599(class_4597.class_4598 entityVertexConsumers) {
        this.entityVertexConsumers = entityVertexConsumers;
    }

    public class_4597.class_4598 method_23000() { return entityVertexConsumers; }
}
