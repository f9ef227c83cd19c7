/*
 * Produces a number that grows whenever something affecting text layout changes: the language, the
 * client font object, the force-unicode and Japanese glyph options, or a resource reload. Reloads
 * are counted by RELOAD_LISTENER. One private instance stores the last-seen values, and revision()
 * polls the client on each call, bumping the shared counter when update reports a difference. A
 * changed number therefore means at least one input differed since an earlier call.
 */
package com.dalbenia.edenpower.impl.client.tools;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class BestiaryTextEnvironment {
    private static long resourceRevision;
    /**
     * Only counts reloads; update compares this count with its stored copy.
     */
    public static final ResourceManagerReloadListener RELOAD_LISTENER = manager -> resourceRevision++;

    private static final BestiaryTextEnvironment DOCK = new BestiaryTextEnvironment();
    private static long dockRevision;

    public static long revision() {
        Minecraft client = Minecraft.getInstance();
        // Before the options exist, both flags read as false.
        boolean unicode = client.options != null && client.options.forceUnicodeFont().get();
        boolean japanese = client.options != null && client.options.japaneseGlyphVariants().get();
        if (DOCK.update(client.font, unicode, japanese)) {
            dockRevision++;
        }
        return dockRevision;
    }

    private Language language;
    private Font font;
    /**
     * -1 never equals the reload counter, which starts at 0, so the first update always reports a
     * change.
     */
    private long revision = -1L;
    private boolean forceUnicode;
    private boolean japaneseVariants;

    public boolean update(Font currentFont, boolean currentUnicode, boolean currentJapaneseVariants) {
        Language currentLanguage = Language.getInstance();
        if (this.language == currentLanguage && this.font == currentFont && this.revision == resourceRevision
                && this.forceUnicode == currentUnicode && this.japaneseVariants == currentJapaneseVariants) {
            return false;
        }
        this.language = currentLanguage;
        this.font = currentFont;
        this.revision = resourceRevision;
        this.forceUnicode = currentUnicode;
        this.japaneseVariants = currentJapaneseVariants;
        return true;
    }
}
