// Stand-in for Minecraft's Font: only the members this project calls.
// Every character is CHAR_WIDTH pixels wide; nothing is drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((index, style, codePoint) -> {
            count[0] += Character.charCount(codePoint);
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    /** Breaks at newlines, and at the last space before a line would pass maxWidth (mid-word if it has none). Lines keep the text's own style. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        String chars = text.getString();
        Style style = text instanceof Component component ? component.getStyle() : Style.EMPTY;
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH), n = chars.length(), start = 0;
        List<FormattedCharSequence> lines = new ArrayList<>();
        while (true) {
            int end = start, space = -1;
            while (end < n && chars.charAt(end) != '\n' && end - start < perLine) {
                if (chars.charAt(end) == ' ') space = end;
                end++;
            }
            int next = end;
            if (end < n && chars.charAt(end) == '\n') next = end + 1;
            else if (end < n && chars.charAt(end) == ' ') next = end + 1;
            else if (end < n && space > start) next = (end = space) + 1;
            lines.add(FormattedCharSequence.forward(chars.substring(start, end), style));
            if (end >= n) return lines;
            start = next;
        }
    }
}
