// Stand-in for the game's text renderer: there is no font here, so every character advances a
// fixed 6 px and a line is 9 px tall; the game can't be had here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    static final int ADVANCE = 6;

    public final int field_2000 = 9;

    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    /** The longest prefix of the text that fits in maxWidth. */
    public String method_27523(String text, int maxWidth) {
        if (text == null) return "";
        int fit = Math.max(0, maxWidth) / ADVANCE;
        int count = text.codePointCount(0, text.length());
        return fit >= count ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    /** Breaks the text into lines at most maxWidth wide, at spaces where possible and at newlines. */
    public List<class_5481> method_1728(class_2561 text, int maxWidth) {
        List<class_5481> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / ADVANCE);
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) {
                    lines.add(new class_5481(rest.substring(0, perLine)));
                    rest = rest.substring(perLine);
                } else {
                    lines.add(new class_5481(rest.substring(0, cut)));
                    rest = rest.substring(cut + 1);
                }
            }
            lines.add(new class_5481(rest));
        }
        return lines;
    }
}
