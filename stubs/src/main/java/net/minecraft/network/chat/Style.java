// Stand-in for Minecraft's Style: only the members this project calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

public record Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                    Boolean obfuscated, ClickEvent clickEvent, ResourceLocation font) {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);

    /**
     * Gives the raw RGB Integer, whereas Minecraft's getColor returns a TextColor.
     */
    public Integer getColor() { return color; }
    public Style withColor(Integer rgb) { return new Style(rgb, bold, italic, underlined, strikethrough, obfuscated, clickEvent, font); }
    public Style withColor(ChatFormatting f) { return withColor(f == null ? null : f.getColor()); }
    public Style withBold(Boolean v) { return new Style(color, v, italic, underlined, strikethrough, obfuscated, clickEvent, font); }
    public Style withItalic(Boolean v) { return new Style(color, bold, v, underlined, strikethrough, obfuscated, clickEvent, font); }
    public Style withUnderlined(Boolean v) { return new Style(color, bold, italic, v, strikethrough, obfuscated, clickEvent, font); }
    public Style withStrikethrough(Boolean v) { return new Style(color, bold, italic, underlined, v, obfuscated, clickEvent, font); }
    public Style withObfuscated(Boolean v) { return new Style(color, bold, italic, underlined, strikethrough, v, clickEvent, font); }
    public Style withFont(ResourceLocation f) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, f); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, font); }

    /** This style over the given one: every field set here wins. */
    public Style applyTo(Style o) {
        return new Style(color != null ? color : o.color, bold != null ? bold : o.bold, italic != null ? italic : o.italic,
                underlined != null ? underlined : o.underlined, strikethrough != null ? strikethrough : o.strikethrough,
                obfuscated != null ? obfuscated : o.obfuscated, clickEvent != null ? clickEvent : o.clickEvent, font != null ? font : o.font);
    }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case OBFUSCATED -> withObfuscated(true);
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }

    /** A colour code also clears the formats, as in legacy text. */
    public Style applyLegacyFormat(ChatFormatting f) {
        return f.isColor() ? new Style(f.getColor(), false, false, false, false, false, clickEvent, font) : applyFormat(f);
    }
}
