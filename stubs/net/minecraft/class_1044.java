// Stand-in for the game's abstract texture (something the texture manager can hold); the game can't be had here.
package net.minecraft;

public abstract class class_1044 implements AutoCloseable {
    private boolean closed;

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
