/*
 * Supplies translated level labels and a colour for a level value. The three labels are translated
 * together and kept until Language.getInstance() returns a new object. Each getter calls refresh
 * first, so the getters can be called in any order.
 */
package com.dalbenia.edenpower.impl.client.tools;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class LevelText {

    private static Language language;
    private static String level, separator, locked;

    private LevelText() {
    }

    public static int levelColor(int current, int max) {
        // The ratio is clamped to 0..1, and a max of zero or less counts as full. Red stays 255
        // while green falls from 255 to 69 and blue from 255 to 0. For example, current 5 of max
        // 10 gives r=0.5, green about 162 and blue about 127.
        float r = max <= 0 ? 1f : Mth.clamp((float) current / (float) max, 0f, 1f);
        int g = Mth.lerpInt(r, 255, 69);
        int bl = Mth.lerpInt(r, 255, 0);
        // Alpha is always fully opaque.
        return 0xFF000000 | (255 << 16) | (g << 8) | bl;
    }

    private static void refresh() {
        var current = Language.getInstance();
        if (current == language) return;
        language = current;
        level = Component.translatable("gui.eden_power.Lvl").getString();
        separator = Component.translatable("gui.eden_power.level_separator").getString();
        locked = Component.translatable("gui.eden_power.locked").getString();
    }

    public static String levelLabel() {
        refresh();
        return level;
    }

    public static String levelSeparator() {
        refresh();
        return separator;
    }

    public static String lockedLabel() {
        refresh();
        return locked;
    }
}
