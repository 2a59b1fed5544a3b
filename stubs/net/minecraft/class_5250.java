// Stand-in for the game's mutable text: a literal string, a style and appended siblings; the game
// can't be had here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String content;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String content) {
        this.content = content;
    }

    public class_5250 method_10852(class_2561 sibling) {
        this.siblings.add(sibling);
        return this;
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        return method_10862(styleUpdater.apply(this.style));
    }

    public class_5250 method_27692(class_124 formatting) {
        return method_10862(this.style.method_27706(formatting));
    }

    public class_5250 method_27695(class_124... formattings) {
        class_2583 updated = this.style;
        for (class_124 formatting : formattings) {
            updated = updated.method_27706(formatting);
        }
        return method_10862(updated);
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(content);
        for (class_2561 sibling : siblings) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    /**
     * Gives the same plain text as getString, content and siblings joined; the game's mutable text
     * gives a debug form naming its content, siblings and style instead.
     */
    @Override
    public String toString() {
        return getString();
    }
}
