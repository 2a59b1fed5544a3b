// Stand-in for the game's text field: keeps its text, cursor, selection, max length, editable and
// visible state; typed characters and editing keys change the text while it is focused, and a
// change listener hears every change. Draws nothing. The game can't be had here.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private int selectionEnd;
    private boolean editable = true;
    private int editableColor = 0xFFE0E0E0;
    private class_2561 placeholder;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    public String method_1882() {
        return text;
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        this.cursor = this.text.length();
        this.selectionEnd = this.cursor;
        onChanged();
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
            selectionEnd = Math.min(selectionEnd, maxLength);
            onChanged();
        }
    }

    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1868(int color) {
        this.editableColor = color;
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public void method_1862(boolean visible) {
        this.field_22764 = visible;
    }

    public boolean method_1885() {
        return this.field_22764;
    }

    /** Moves the cursor; without shift the selection collapses onto it. */
    private void moveCursor(int cursor, boolean shiftKeyPressed) {
        this.cursor = Math.max(0, Math.min(text.length(), cursor));
        if (!shiftKeyPressed) {
            this.selectionEnd = this.cursor;
        }
    }

    /** Replaces the selection (or inserts at the cursor) with the string, within the max length. */
    private void write(String string) {
        int start = Math.min(cursor, selectionEnd);
        int end = Math.max(cursor, selectionEnd);
        int room = maxLength - text.length() + (end - start);
        String insert = stripInvalid(string);
        if (insert.length() > room) {
            insert = insert.substring(0, Math.max(0, room));
        }
        String updated = text.substring(0, start) + insert + text.substring(end);
        cursor = start + insert.length();
        selectionEnd = cursor;
        if (!updated.equals(text)) {
            text = updated;
            onChanged();
        }
    }

    private static String stripInvalid(String string) {
        StringBuilder sb = new StringBuilder();
        for (char c : string.toCharArray()) {
            if (c >= ' ' && c != 127 && c != '\u00a7') sb.append(c);
        }
        return sb.toString();
    }

    /** Erases from the cursor by the given number of characters (negative erases backwards). */
    private void erase(int offset) {
        if (cursor != selectionEnd) {
            write("");
            return;
        }
        int other = Math.max(0, Math.min(text.length(), cursor + offset));
        int start = Math.min(cursor, other);
        int end = Math.max(cursor, other);
        if (start == end) return;
        text = text.substring(0, start) + text.substring(end);
        cursor = start;
        selectionEnd = start;
        onChanged();
    }

    private void onChanged() {
        if (changedListener != null) {
            changedListener.accept(text);
        }
    }

    private boolean isActive() {
        return this.field_22764 && this.method_25370() && this.editable;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!isActive()) return false;
        boolean shift = (input.comp_4797() & 1) != 0;
        boolean control = (input.comp_4797() & 2) != 0;
        // Only select-all, erase, the arrows, home and end are handled here. The game's field also
        // copies, cuts and pastes with control and moves by word; in this stub those keys return
        // false or move by one character.
        switch (input.comp_4795()) {
            case 65: // A
                if (!control) return false;
                cursor = text.length();
                selectionEnd = 0;
                return true;
            case 259: // backspace
                erase(-1);
                return true;
            case 261: // delete
                erase(1);
                return true;
            case 262: // right
                moveCursor(cursor + 1, shift);
                return true;
            case 263: // left
                moveCursor(cursor - 1, shift);
                return true;
            case 268: // home
                moveCursor(0, shift);
                return true;
            case 269: // end
                moveCursor(text.length(), shift);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (!isActive() || !input.method_74227()) return false;
        write(input.method_74226());
        return true;
    }

    /** A click puts the cursor at the clicked character (the text starts 4 px in). */
    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        int offset = (int) click.comp_4798() - this.method_46426() - 4;
        moveCursor(textRenderer.method_27523(text, offset).length(), false);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    protected void method_47399(class_6382 builder) {
        builder.method_37034(class_2561.method_43470(text.isEmpty() && placeholder != null ? placeholder.getString() : text));
    }
}
