// Stand-in for Minecraft's FormattedText: only the members this project calls.
package net.minecraft.network.chat;

public interface FormattedText {
    FormattedText EMPTY = () -> "";

    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
