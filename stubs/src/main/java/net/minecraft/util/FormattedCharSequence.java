// Stand-in for Minecraft's FormattedCharSequence: only the members this project calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    /** Feeds each code point to the sink; false when the sink stopped early. */
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
}
