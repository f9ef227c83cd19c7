/*
 * Keeps HUD-related client caches tied to the current player and level. sync compares that pair
 * with the last one seen and, on any change, resets the display caches and bumps revision.
 * reloadResources and clear are separate entry points for resource reloads and full teardown. The
 * pair is held through weak references, so this class does not keep an old player or level
 * reachable.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.bootstrap.CodexClientFeatureLoader;
import com.dalbenia.edenpower.impl.client.screen.ExchangeReadyOverlay;
import com.dalbenia.edenpower.impl.client.screen.SkillTriggerOverlay;
import com.dalbenia.edenpower.impl.client.tools.SkillIconCache;
import com.dalbenia.edenpower.impl.client.tooltips.DockText;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;

public final class HudCacheLifecycle {
    private static WeakReference<Object> player = new WeakReference<>(null);
    private static WeakReference<Object> world = new WeakReference<>(null);
    private static boolean attached;
    private static long revision;

    /**
     * Incremented on every display reset, so callers can compare it to tell whether cached HUD
     * data predates the latest reset.
     */
    public static long revision() {
        return revision;
    }

    public static void sync() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) return;
        sync(client.player, client.level);
    }

    static void sync(Object nextPlayer, Object nextWorld) {
        boolean nextAttached = nextPlayer != null && nextWorld != null;
        // A collected referent reads as null, so it counts as a change whenever the next value is
        // non-null.
        if (attached == nextAttached && player.get() == nextPlayer && world.get() == nextWorld) return;
        // Transient notices are cleared only when leaving an attached state, and the exchange
        // overlay only when detaching.
        if (attached) {
            clearTransientNotices();
            if (!nextAttached) ExchangeReadyOverlay.Clear();
        }
        clearDisplay();
        player = new WeakReference<>(nextPlayer);
        world = new WeakReference<>(nextWorld);
        attached = nextAttached;
    }

    public static void reloadResources() {
        SkillIconCache.SHARED.clear();
        DockText.clear();
        CodexClientFeatureLoader.reloadCaches();
        HudTextMetrics.invalidate();
        MyriadSwordsHudOverlay.clearText();
        DodgeBladeArcRenderer.clear();
    }

    private static void clearDisplay() {
        SelectedSpellHudOverlay.clear();
        ActiveSkillCooldownHudOverlay.clear();
        MyriadSwordsHudOverlay.clearText();
        DodgeBladeArcRenderer.clear();
        HudTextMetrics.invalidate();
        revision++;
    }

    private static void clearTransientNotices() {
        SkillTriggerOverlay.Clear();
        CodexClientFeatureLoader.clearTransientNotices();
    }

    public static void clear() {
        clearDisplay();
        clearTransientNotices();
        ExchangeReadyOverlay.Clear();
        SkillIconCache.SHARED.clear();
        DockText.clear();
        EntityPreviewRenderer.clearCache();
        CodexClientFeatureLoader.clear();
        // After this, a sync with a null player and level returns early because nothing differs.
        player.clear();
        world.clear();
        attached = false;
    }

    private HudCacheLifecycle() {}
}
