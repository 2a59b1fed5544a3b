// Stand-in for the game's window (the game can't be had here): its GLFW handle, window and
// framebuffer sizes and GUI scale, as the host sets them; the scaled size follows from them.
package net.minecraft;

public class class_1041 {
    private final long handle;
    private int width;
    private int height;
    private int framebufferWidth;
    private int framebufferHeight;
    private int scaleFactor = 1;

    public class_1041(long handle, int width, int height) {
        this.handle = handle;
        setSize(width, height);
        setFramebufferSize(width, height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setFramebufferSize(int width, int height) {
        this.framebufferWidth = width;
        this.framebufferHeight = height;
    }

    public void method_15997(int scaleFactor) { this.scaleFactor = scaleFactor; }

    public long method_4490() { return handle; }

    public int method_4480() { return width; }

    public int method_4507() { return height; }

    public int method_4489() { return framebufferWidth; }

    public int method_4506() { return framebufferHeight; }

    public int method_4495() { return scaleFactor; }

    public int method_4486() { return (int) Math.ceil(framebufferWidth / (double) scaleFactor); }

    public int method_4502() { return (int) Math.ceil(framebufferHeight / (double) scaleFactor); }
}
