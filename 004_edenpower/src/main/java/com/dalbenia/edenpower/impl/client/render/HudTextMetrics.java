/*
 * Produces a revision counter that renderers compare against to decide when cached text
 * measurements are stale. Each revision call samples the current language instance, the client
 * font and the force-unicode option, and increments the counter only when a sample differs from
 * the stored one. invalidate clears the stored font and language and increments the counter
 * itself.
 */
package com.dalbenia.edenpower.impl.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;

/** Tracks font, language and unicode-font changes so renderers can invalidate cached text metrics. */
public final class HudTextMetrics {
    private static Object language;
    private static Object font;
    private static boolean unicode;
    private static long revision;

    public static long revision() {
        Minecraft mc = Minecraft.getInstance();
        Object nextLanguage = Language.getInstance();
        Object nextFont = mc == null ? null : mc.font;
        boolean nextUnicode = mc != null && mc.options.forceUnicodeFont().get();
        // Language and font are compared by reference, so a new but equal object still counts as a
        // change and bumps the revision.
        if (language != nextLanguage || font != nextFont || unicode != nextUnicode) {
            language = nextLanguage;
            font = nextFont;
            unicode = nextUnicode;
            revision++;
        }
        return revision;
    }

    public static void invalidate() {
        font = null;
        language = null;
        revision++;
    }

    private HudTextMetrics() {}
}
