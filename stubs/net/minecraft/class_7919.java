// Stand-in for the game's widget tooltip (the text shown on hover); the game can't be had here.
package net.minecraft;

public final class class_7919 {
    private final class_2561 content;

    private class_7919(class_2561 content) {
        this.content = content;
    }

    public static class_7919 method_47407(class_2561 content) {
        return new class_7919(content);
    }

    @Override
    public String toString() {
        return content.getString();
    }
}
