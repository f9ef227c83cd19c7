/*
 * Turns raw description text into wrapped, colored lines. The text is first split into sentences
 * at line breaks and sentence punctuation. Each sentence is then parsed for legacy '§' formatting
 * codes into styled components on a gray base. The font wraps each sentence separately, so every
 * sentence starts on a new line.
 */
package com.dalbenia.edenpower.impl.client.tools;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public final class DescriptionText {
    private DescriptionText() {
    }

    public static List<FormattedCharSequence> formatDescriptionLines(String rawDesc) {
        // A width of 10000 means lines break at sentence boundaries unless a single sentence is
        // wider than that.
        return formatDescriptionLines(rawDesc, 10000);
    }

    public static List<FormattedCharSequence> formatDescriptionLines(String rawDesc, int wrapWidth) {
        Font font = Minecraft.getInstance().font;
        ArrayList<FormattedCharSequence> lines = new ArrayList<>();
        for (String sentence : splitSentences(rawDesc)) {
            lines.addAll(font.split(legacyStyled(sentence, ChatFormatting.GRAY), wrapWidth));
        }
        return lines;
    }

    public static MutableComponent legacyStyled(String text, ChatFormatting baseColor) {
        MutableComponent line = Component.empty();
        if (text == null || text.isEmpty()) {
            return line.withStyle(baseColor);
        }
        Style style = Style.EMPTY.withColor(baseColor);
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            ChatFormatting formatting;
            // A '§' counts as a code only when the next character names a known formatting;
            // otherwise it is kept as plain text. Pending text is flushed with the old style
            // before the style changes.
            if (c == '§' && i + 1 < text.length() && (formatting = ChatFormatting.getByCode(text.charAt(i + 1))) != null) {
                appendStyled(line, buffer, style);
                // RESET returns to the base color, not to an empty style; other codes are layered
                // onto the current style.
                style = formatting == ChatFormatting.RESET
                        ? Style.EMPTY.withColor(baseColor)
                        : style.applyLegacyFormat(formatting);
                // Skips the code character that was just consumed.
                i++;
                continue;
            }
            buffer.append(c);
        }
        appendStyled(line, buffer, style);
        return line;
    }

    private static void appendStyled(MutableComponent line, StringBuilder buffer, Style style) {
        // Empty buffers are skipped, so back-to-back codes add no empty siblings.
        if (buffer.length() == 0) {
            return;
        }
        line.append(Component.literal(buffer.toString()).withStyle(style));
        buffer.setLength(0);
    }

    public static List<String> splitSentences(String rawDesc) {
        ArrayList<String> sentences = new ArrayList<>();
        if (rawDesc == null || rawDesc.isEmpty()) {
            return sentences;
        }
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < rawDesc.length(); i++) {
            char c = rawDesc.charAt(i);
            // Line breaks end the current sentence; "\r\n" yields no empty sentence because
            // addSentence drops blank text.
            if (c == '\n' || c == '\r') {
                addSentence(sentences, current);
                continue;
            }
            current.append(c);
            // Example: "Hits hard. Lv.2 boost!" yields "Hits hard." and "Lv.2 boost!", because the
            // '.' in "Lv.2" is followed by a digit.
            if (isSentenceEnd(c) && isSentenceBoundary(rawDesc, i)) {
                addSentence(sentences, current);
            }
        }
        // Flushes trailing text that has no end punctuation.
        addSentence(sentences, current);
        return sentences;
    }

    private static void addSentence(List<String> sentences, StringBuilder current) {
        // Trimming drops the space that follows a boundary, so it does not lead the next sentence.
        String sentence = current.toString().trim();
        if (!sentence.isEmpty()) {
            sentences.add(sentence);
        }
        current.setLength(0);
    }

    private static boolean isSentenceEnd(char c) {
        return c == '。' || c == '！' || c == '？' || c == '；' || c == '.' || c == '!' || c == '?' || c == ';';
    }

    // A '.' only ends a sentence when followed by whitespace or the end of the text
    private static boolean isSentenceBoundary(String rawDesc, int index) {
        // Full-width marks and '!', '?', ';' always end a sentence; only an ASCII '.' needs the
        // look-ahead.
        if (rawDesc.charAt(index) != '.') {
            return true;
        }
        int next = index + 1;
        if (next >= rawDesc.length()) {
            return true;
        }
        return Character.isWhitespace(rawDesc.charAt(next));
    }
}
