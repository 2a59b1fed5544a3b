// Stand-in for the game's buffer allocator (a block of vertex memory of a given size); the game can't be had here.
package net.minecraft;

public class class_9799 implements AutoCloseable {
    private final int size;
    private boolean closed;

    public class_9799(int size) {
        this.size = size;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
