/*
 * Draws a bottom-right HUD prompt that shows the exchange cost percentage and a hint naming the
 * belt key, fading and sliding in when it first appears. Show, Hide and Clear set shared static
 * state (visible, readyCost, appearanceTime), and render reads that state on every frame. The
 * title and hint components and their pixel widths are cached, and are rebuilt when the cost, the
 * HudTextMetrics revision or the key binding changes. occupiedHeight and occupiedGuiHeight report
 * how much space the prompt takes, so other layouts can stack around it.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.impl.client.render.FeedbackTextures;
import com.dalbenia.edenpower.impl.client.render.GuiRenderUtil;
import com.dalbenia.edenpower.impl.client.render.HudCacheLifecycle;
import com.dalbenia.edenpower.impl.client.render.HudTextMetrics;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.util.Mth;

/**
 * Shows a non-blocking "exchange ready" prompt anchored to the bottom-right of the screen.
 *
 * Shown by {@link #Show(int)} and dismissed by {@link #Hide()} or {@link #Clear()}.
 */
public class ExchangeReadyOverlay implements LayeredDraw.Layer {

    /** % deducted on exchange; displayed in the ready state. */
    private static int readyCost = 0;

    /**
     * Set only by Show and cleared by Hide and Clear; render and occupiedHeight also require
     * readyCost to be above zero before drawing or reserving space.
     */
    private static boolean visible = false;

    /**
     * Wall-clock milliseconds at which the prompt last became visible; FADE_IN is the fade
     * duration in the same unit.
     */
    private static long appearanceTime = 0;
    private static final long FADE_IN = 300;

    private static final float BASE_SCALE = 0.5f;
    private static final int MARGIN = 4;
    private static final int PADDING = 6;
    private static final int LINE_HEIGHT = 11;
    /**
     * Cache keys checked by ensureTextCache; together with cachedTitle being null, they make the
     * first call always build the text.
     */
    private static int cachedTextCost = Integer.MIN_VALUE;
    private static long cachedTextEnvironment = Long.MIN_VALUE;
    private static Object cachedTextKey;
    private static Object cachedKeyModifier;
    private static int cachedTitleWidth;
    private static int cachedHintWidth;

    private static Component cachedTitle = null;
    private static Component cachedHint = null;
    /**
     * Rebuilds the title and hint only when the cost, the HudTextMetrics revision, or the bound
     * key or modifier differs from the cached value, so render does not re-translate and
     * re-measure text on every frame. The key and modifier are compared by reference, not by
     * equals.
     */
    private static void ensureTextCache() {
        Minecraft mc = Minecraft.getInstance();
        long environment = HudTextMetrics.revision();
        Object key = MainKeybind.BELT_KEY.getKey();
        Object modifier = MainKeybind.BELT_KEY.getKeyModifier();
        if (cachedTitle != null
                && cachedTextCost == readyCost
                && cachedTextEnvironment == environment
                && key == cachedTextKey
                && modifier == cachedKeyModifier) return;

        cachedTextCost = readyCost;
        cachedTextEnvironment = environment;
        cachedTextKey = key;
        cachedKeyModifier = modifier;
        cachedTitle = Component.translatable(
                "overlay.eden_power.exchange_ready", readyCost);
        cachedHint = Component.translatable(
                "overlay.eden_power.exchange_ready.hint",
                MainKeybind.BELT_KEY.getTranslatedKeyMessage());
        cachedTitleWidth = mc.font.width(cachedTitle);
        cachedHintWidth = mc.font.width(cachedHint);
    }

    /** Unscaled height the prompt occupies while visible, 0 otherwise. */
    public static int occupiedHeight() {
        // The unscaled height is 6*2 + 11*2 = 34, which is the same panel height that render
        // computes.
        if (!visible || readyCost <= 0) return 0;
        if (!Config.SHOW_EXCHANGE_OVERLAY.get()) return 0;
        return PADDING * 2 + LINE_HEIGHT * 2;
    }

    public static double occupiedGuiHeight(int screenHeight) {
        int height = occupiedHeight();
        if (height == 0) return 0.0D;
        // Converts the 34 unscaled units into GUI pixels, using the same scale, Y offset and
        // margin that render uses.
        return OverlayLayout.occupiedHeight(height,
                OverlayLayout.scale(BASE_SCALE, Config.EXCHANGE_SCALE),
                Config.EXCHANGE_OFFSET_Y.get(), screenHeight, MARGIN);
    }

    /** Show the exchange-ready prompt at {@code cost}% (idempotent — refreshes cost). */
    public static void Show(int cost) {
        HudCacheLifecycle.sync();
        if (!Config.SHOW_EXCHANGE_OVERLAY.get()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (mc.player.isCreative() && !Config.SHOW_OVERLAYS_IN_CREATIVE.get()) return;

        // Costs of zero or below are raised to 1, so a shown prompt always passes the readyCost >
        // 0 checks; for example, Show(0) displays 1%.
        readyCost = Math.max(1, cost);
        // Only a change from hidden to visible resets appearanceTime, so repeated Show calls
        // update the cost without restarting the fade-in.
        if (!visible) {
            appearanceTime = System.currentTimeMillis();
            visible = true;
        }
    }

    /** Dismiss the prompt. */
    public static void Hide() {
        // Leaves the text cache and appearanceTime in place; the next Show that makes the prompt
        // visible sets a new appearanceTime anyway.
        visible = false;
        readyCost = 0;
    }

    /** Full reset of state and text cache. */
    public static void Clear() {
        visible = false;
        readyCost = 0;
        appearanceTime = 0;
        // Nulling cachedTitle is enough to force the next ensureTextCache call to rebuild; the
        // other cache keys are reset alongside it.
        cachedHint = null;
        cachedTitle = null;
        cachedKeyModifier = null;
        cachedTextKey = null;
        cachedTextEnvironment = Long.MIN_VALUE;
    }

    @Override
    public void render(GuiGraphics gui, DeltaTracker deltaTracker) {
        if (!visible || readyCost <= 0) return;
        if (!Config.SHOW_EXCHANGE_OVERLAY.get()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (mc.options.hideGui) return;

        if (mc.player.isCreative() && !Config.SHOW_OVERLAYS_IN_CREATIVE.get()) return;

        Font font = mc.font;
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();

        // Fade-in with a sine ease and a short upward slide.
        long now = System.currentTimeMillis();
        float alpha = 1.0f;
        float yOffset = 0;

        long timeSinceAppearance = now - appearanceTime;
        // Example: 150 ms after appearing, progress is 0.5, which the sine eases to about 0.707.
        // That gives alpha 0.707 and a yOffset of about 5.9, which is truncated to 5 pixels below
        // the resting position.
        if (timeSinceAppearance < FADE_IN) {
            float progress = (float) timeSinceAppearance / FADE_IN;
            progress = (float) Math.sin(progress * Math.PI / 2);
            alpha = progress;
            yOffset = 20 * (1 - progress);
        }
        alpha = Mth.clamp(alpha, 0.0F, 1.0F);
        // Skips the nearly transparent first frames of the fade.
        if (alpha <= 0.05f) return;


        // Resolve configured colors once; apply the fade alpha on top.
        int cfgBg = ClientCache.parseColor(Config.EXCHANGE_BG_COLOR.get(), -0x34000000);
        int cfgText = ClientCache.parseColor(Config.EXCHANGE_TEXT_COLOR.get(), 0xFFFFFFFF);
        ensureTextCache();
        Component title = cachedTitle;
        Component hint = cachedHint;
        int titleWidth = cachedTitleWidth;
        int hintWidth = cachedHintWidth;

        int textWidth = Math.max(titleWidth, hintWidth);
        int padding = PADDING;
        int lineHeight = LINE_HEIGHT;
        int height = lineHeight * 2 + padding * 2;   // title + hint + padding
        int width = textWidth + padding * 2;

        // Scaled layout anchored to the bottom-right edge.
        float scale = OverlayLayout.scale(BASE_SCALE, Config.EXCHANGE_SCALE);
        // Everything up to popPose is drawn in scaled coordinates, which is why x and y come from
        // OverlayLayout helpers given the same scale.
        gui.pose().pushPose();
        gui.pose().scale(scale, scale, 1.0f);

        int x = OverlayLayout.rightEdge(screenWidth, MARGIN, Config.EXCHANGE_OFFSET_X.get(), scale)
                - width;
        int y = OverlayLayout.bottomEdge(screenHeight, MARGIN, Config.EXCHANGE_OFFSET_Y.get(), scale)
                - height;
        // A positive offset pushes the panel down; as the offset shrinks to zero, the panel slides
        // up into place.
        y += (int) yOffset;

        int bgFinal = GuiRenderUtil.withAlpha(cfgBg, alpha);
        int textFinal = GuiRenderUtil.withAlpha(cfgText, alpha);
        int hintFinal = GuiRenderUtil.withAlpha(0xFFB0B0B0, alpha); // grey key hint


        // Background panel in the configured color.
        FeedbackTextures.notice(gui, x, y, width, height, bgFinal);

        // Title line, then the keybind hint line beneath it.
        gui.drawString(font, title, x + (width - titleWidth) / 2, y + padding, textFinal, true);
        // Both lines are centred horizontally inside the panel, and the hint sits one LINE_HEIGHT
        // below the title.
        gui.drawString(font, hint, x + (width - hintWidth) / 2, y + padding + lineHeight, hintFinal, true);

        // Restores the pose pushed before scaling, so later layers are drawn unscaled.
        gui.pose().popPose();
    }
}
