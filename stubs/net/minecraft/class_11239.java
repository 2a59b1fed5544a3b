// Stand-in for the game's special GUI element renderer: renders one kind of element state with
// its own vertex consumers; nothing reaches the screen. The game can't be had here.
package net.minecraft;

public abstract class class_11239<T extends class_11256> implements AutoCloseable {
    protected final class_4597.class_4598 field_59933;
    private boolean closed;

    protected class_11239(class_4597.class_4598 vertexConsumers) {
        this.field_59933 = vertexConsumers;
    }

    public abstract Class<T> method_70903();

    protected abstract void method_70905(T state, class_4587 matrices);

    protected float method_70907(int height, int windowScaleFactor) {
        return height / 2.0F;
    }

    protected abstract String method_70906();

    /** Renders the element: the subclass submits its geometry to this renderer's consumers. */
    public void method_70913(T state, class_332.GuiRenderState guiState, int windowScaleFactor) {
        if (closed) throw new IllegalStateException("Renderer " + method_70906() + " is closed");
        this.method_70905(state, new class_4587());
    }

    @Override
    public void close() {
        closed = true;
    }
}
