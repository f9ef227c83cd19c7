package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.codex.client.ClientObservationProgress;
import com.dalbenia.edenpower.codex.client.ClientObservationScope;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;

/**
 * The observation progress bar below the crosshair: fills with {@link ClientObservationProgress} while
 * {@link ClientObservationScope} is scoping, and shows a short notice above it. Hidden at 0% and when the HUD
 * is hidden.
 */
public final class ObservationProgressOverlay implements LayeredDraw.Layer {
    /**
     * The fill below is capped only from below, at 1 px.
     */
    private static final int WIDTH = 40; // logical px
    private static final int HEIGHT = 2;
    private static final int CROSSHAIR_GAP = 8; // gap between the screen centre and the bar
    private static final int TRACK_COLOR = 0x80000000;
    private static final int FILL_COLOR = 0xFFFFC24A;
    /**
     * Compared against the tick difference inclusively, so the notice lasts while now minus
     * completion tick is at most 30.
     */
    private static final int COMPLETE_LINGER_TICKS = 30; // how long the completion notice stays

    // The notice floats above the bar and is scaled down to fit a fixed width so a long name stays centred.
    private static final int TEXT_LIFT = 22; // bar → text clearance
    private static final float TEXT_SCALE_MAX = 1.0f; // vanilla size when it fits …
    private static final float TEXT_WIDTH_MAX = 160.0f; // … and never wider than this, however long the name

    @Override
    public void render(GuiGraphics g, DeltaTracker partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui) return;

        boolean scoping = ClientObservationScope.isScoping();
        // Full progress always shows the whole bar; otherwise progress only shows while scoping.
        int fillWidth = ClientObservationProgress.full() ? WIDTH
            : (scoping ? ClientObservationProgress.progress() : 0);

        int centerX = g.guiWidth() / 2;
        // y is the bar's top edge, 8 px below the screen centre.
        int y = g.guiHeight() / 2 + CROSSHAIR_GAP;

        // The notice is independent of the bar: a completion notice can show even after progress has cleared.
        String notice = notice(ClientObservationProgress.currentTick(), fillWidth, scoping);
        // With no bar and no notice there is nothing to draw this frame.
        if (fillWidth <= 0 && notice == null) return;

        if (fillWidth > 0) {
            int left = centerX - WIDTH / 2;
            g.fill(left, y, left + WIDTH, y + HEIGHT, TRACK_COLOR);
            // Works out to fillWidth rounded, at least 1 px. For example, 20 fills 20 of the 40 px
            // track.
            int inner = Math.max(1, Math.round(WIDTH * fillWidth / (float) WIDTH));
            g.fill(left, y, left + inner, y + HEIGHT, FILL_COLOR);
        }

        if (notice != null) drawNotice(g, mc.font, notice, y);
    }

    /**
     * What the floating notice should say this frame, or null for nothing: the completed name for
     * {@link #COMPLETE_LINGER_TICKS} ticks after completion, otherwise the watched name while scoping with progress.
     */
    private static String notice(long now, int fillWidth, boolean scoping) {
        String completed = ClientObservationProgress.completedName();
        long capturedAt = ClientObservationProgress.completedAtTick();
        // A completion notice takes priority over the watching notice.
        if (completed != null && now - capturedAt <= COMPLETE_LINGER_TICKS) {
            return Component.translatable("codex.observation.hud_complete", completed).getString();
        }
        if (!scoping || fillWidth <= 0) return null; // no progress, no notice
        String watching = ClientObservationProgress.watchingName();
        return watching == null ? null : Component.translatable("codex.observation.hud_watching", watching).getString();
    }

    /**
     * Draws {@code text} centred on the crosshair column above the bar, scaled down (never up) to fit
     * {@link #TEXT_WIDTH_MAX}.
     */
    private static void drawNotice(GuiGraphics g, Font font, String text, int barTop) {
        int raw = font.width(text);
        // Text can shrink but never grow: 320 px of text gets 0.5, and 100 px stays 1.0. Using
        // max(1, raw) keeps empty text from dividing by zero.
        float scale = Math.min(TEXT_SCALE_MAX, TEXT_WIDTH_MAX / Math.max(1, raw));
        // lift by TEXT_LIFT plus half the scaled line height
        int textY = Math.round(barTop - TEXT_LIFT
            - (font.lineHeight * scale / 2.0f));
        // The offset is in unscaled units and is applied after the scale, so the text stays
        // centred at any scale.
        int x = -raw / 2;
        g.pose().pushPose();
        g.pose().translate(g.guiWidth() / 2, textY, 0);
        g.pose().scale(scale, scale, 1.0f);
        g.drawString(font, text, x, 0, 0xFFD6AD55, true); // with drop shadow
        g.pose().popPose();
    }
}
