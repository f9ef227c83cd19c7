/*
 * Shows HUD notices, one per codex mob entry with unspent points, stacked upward from a bottom
 * anchor at the right edge. tick and render both call update, which reads the client config and
 * ClientCodexCache and passes the results to the shared static STATE. STATE keeps the shown
 * notices keyed by mob id, plus the last unspent count seen for each mob, so a timed notice
 * appears only when a mob's count rises. The configured mode decides whether notices always show,
 * never show, or show for a limited time. render scales the stack, leaves room for the
 * exchange-ready overlay, slides expiring timed notices right and drops them once they are off
 * screen.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.codex.client.ClientCodexCache;
import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.render.FeedbackTextures;
import com.dalbenia.edenpower.impl.client.render.HudTextMetrics;
import com.dalbenia.edenpower.impl.client.render.MobText;
import com.dalbenia.edenpower.impl.client.tools.MobDisplayNames;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * HUD notices for bestiary entries with unspent points. Timed notices stay on the right for
 * 3 s, then leave through a 350 ms rightward ease and are removed once fully off screen.
 */
public class BestiaryPointsOverlay implements LayeredDraw.Layer {
    private static final float BASE_SCALE = 0.5F;
    private static final int MARGIN = 4;
    private static final int PADDING = 5;
    private static final int LINE_HEIGHT = 11;
    private static final int GAP = 2;
    private static final int EXCHANGE_GAP = 3;
    /**
     * A timed notice lives 3,350 ms in total: 3,000 ms held, then 350 ms sliding.
     */
    static final long HOLD_MS = 3_000L;
    static final long SLIDE_MS = 350L;
    private static final State STATE = new State();

    enum Mode {
        ALWAYS,
        NEVER,
        TIMED;

        /**
         * Matching is exact and case-sensitive; any value other than "always" or "never" selects
         * TIMED.
         */
        static Mode of(String value) {
            return switch (value) {
                case "always" -> ALWAYS;
                case "never" -> NEVER;
                default -> TIMED;
            };
        }
    }

    static final class Notice {
        final long appearedAt;
        Component text;
        int width;
        /**
         * The HudTextMetrics revision the cached text and width were built for. Long.MIN_VALUE
         * means nothing is cached.
         */
        long environment = Long.MIN_VALUE;

        Notice(long now) {
            this.appearedAt = now;
        }

        void release() {
            this.text = null;
            this.width = 0;
            this.environment = Long.MIN_VALUE;
        }

        /**
         * Rebuilds the text and its width only when there is no text yet or the revision has
         * changed, so unchanged notices skip the name lookup and width measurement on each frame.
         */
        void ensureText(ResourceLocation mobId, Font font, long revision) {
            if (this.text != null && this.environment == revision) {
                return;
            }
            EntityType<?> entityType = MobDisplayNames.typeOf(mobId);
            this.text = Component.translatable("codex.overlay.points_available",
                    MobText.name(entityType, MobDisplayNames.of(entityType, mobId)));
            this.width = font.width(this.text);
            this.environment = revision;
        }
    }

    static final class State {
        /**
         * Ordering by the id's string form keeps the stack order stable between frames.
         */
        final Map<ResourceLocation, Notice> active = new TreeMap<>(
                Comparator.comparing(ResourceLocation::toString));
        /**
         * The last unspent count seen for each mob, compared on the next scan to detect increases.
         */
        final Map<ResourceLocation, Integer> observedPoints = new HashMap<>();
        private Mode mode = Mode.NEVER;
        private int version;
        /**
         * False forces the next update to rescan the entries even when the points version is
         * unchanged.
         */
        private boolean synchronizedPoints;

        void clearNotices() {
            this.active.values().forEach(Notice::release);
            this.active.clear();
            // Forces a resync of the points on the next update.
            this.synchronizedPoints = false;
        }

        void clear() {
            clearNotices();
            this.observedPoints.clear();
            // Resetting to NEVER means the next update with any other mode clears notices again
            // and rescans.
            this.mode = Mode.NEVER;
        }

        void update(Mode nextMode, int nextVersion, Map<ResourceLocation, CodexEntry> entries,
                long now, boolean mayNotify) {
            // A mode change drops all notices and forces a rescan.
            if (nextMode != this.mode) {
                clearNotices();
                this.mode = nextMode;
            }
            // Expiry runs on every update, even when the points data is unchanged, so timed
            // notices leave on schedule.
            expire(now);
            if (this.synchronizedPoints && this.version == nextVersion) {
                return;
            }

            Iterator<Map.Entry<ResourceLocation, Integer>> observed =
                    this.observedPoints.entrySet().iterator();
            // First pass: stops tracking mobs that are gone or have no unspent points, and removes
            // their notices.
            while (observed.hasNext()) {
                Map.Entry<ResourceLocation, Integer> previous = observed.next();
                CodexEntry entry = entries.get(previous.getKey());
                if (entry == null || entry.remainingPoints() <= 0) {
                    remove(previous.getKey());
                    observed.remove();
                }
            }
            for (Map.Entry<ResourceLocation, CodexEntry> row : entries.entrySet()) {
                int unspent = row.getValue().remainingPoints();
                if (unspent <= 0) {
                    continue;
                }
                Integer previous = this.observedPoints.put(row.getKey(), unspent);
                // An increase means the mob is new or its count rose. For example, 2 → 3 raises a
                // notice; 3 → 2 only records the new count.
                boolean increased = previous == null || unspent > previous;
                // && binds tighter than ||. ALWAYS adds a notice for any mob with points that has
                // none, and leaves existing notices alone. TIMED replaces the notice on an
                // increase while mayNotify holds, which restarts its timer. NEVER adds nothing,
                // but the counts above are still recorded, so points gained while hidden don't pop
                // up later.
                if (this.mode == Mode.ALWAYS && !this.active.containsKey(row.getKey())
                        || this.mode == Mode.TIMED && mayNotify && increased) {
                    remove(row.getKey());
                    this.active.put(row.getKey(), new Notice(now));
                }
            }
            this.version = nextVersion;
            this.synchronizedPoints = true;
        }

        void expire(long now) {
            if (this.mode != Mode.TIMED || this.active.isEmpty()) {
                return;
            }
            Iterator<Notice> notices = this.active.values().iterator();
            while (notices.hasNext()) {
                Notice notice = notices.next();
                // Removes a notice once its full hold-plus-slide time has passed.
                if (now - notice.appearedAt >= HOLD_MS + SLIDE_MS) {
                    notice.release();
                    notices.remove();
                }
            }
        }

        void remove(ResourceLocation id) {
            Notice removed = this.active.remove(id);
            if (removed != null) {
                removed.release();
            }
        }

        double slide(Notice notice, long now) {
            if (this.mode != Mode.TIMED) {
                return 0.0D;
            }
            // Negative during the hold, so the clamp gives 0. The cube makes the slide ease in:
            // 175 ms into the slide, linear 0.5 becomes 0.125.
            double elapsed = now - notice.appearedAt - HOLD_MS;
            double linear = Math.clamp(elapsed / SLIDE_MS, 0.0D, 1.0D);
            return linear * linear * linear;
        }
    }

    static int slideX(int startX, int screenWidth, double progress) {
        // The end point is 2 pixels past the screen edge, so the box ends fully off screen. For
        // example, start 300, width 400 and progress 0.125 give 300 + round(102 × 0.125) = 313.
        int endX = Math.max(startX, screenWidth + 2);
        return startX + (int) Math.round(((double) endX - startX) * progress);
    }

    public static void Clear() {
        STATE.clear();
    }

    public static void clearNotices() {
        STATE.clearNotices();
    }

    private static long now() {
        // nanoTime is monotonic, so hold and slide timing do not jump when the wall clock changes.
        return System.nanoTime() / 1_000_000L;
    }

    public static void tick() {
        update(now());
    }

    private static void update(long now) {
        // Before the client config is loaded, no notices are shown.
        if (!Config.CLIENT_SPEC.isLoaded()) {
            clearNotices();
            return;
        }
        boolean enabled = Config.SHOW_BESTIARY_POINTS_OVERLAY.get();
        Mode mode = enabled ? Mode.of(Config.BESTIARY_POINTS_DISPLAY_MODE.get()) : Mode.NEVER;
        // NEVER still passes the current data to STATE, so the seen counts stay up to date and
        // turning notices back on does not replay old points.
        if (mode == Mode.NEVER) {
            STATE.update(mode, ClientCodexCache.getPointsVersion(), ClientCodexCache.getAll(),
                    now, false);
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null || mc.level == null) {
            clearNotices();
            return;
        }
        // Creative players see no notices unless the config allows overlays in creative.
        if (mc.player.isCreative() && !Config.SHOW_OVERLAYS_IN_CREATIVE.get()) {
            mode = Mode.NEVER;
        }
        // mayNotify is false while the GUI is hidden, so increases seen during that time are
        // recorded but raise no timed notice.
        STATE.update(mode, ClientCodexCache.getPointsVersion(), ClientCodexCache.getAll(), now,
                !mc.options.hideGui);
    }

    @Override
    public void render(GuiGraphics gui, DeltaTracker deltaTracker) {
        long now = now();
        // Updated here too, so expiry and data changes take effect on the frame they are drawn.
        update(now);
        if (STATE.active.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) return;

        Font font = mc.font;
        long environment = HudTextMetrics.revision();
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        int cfgBg = ClientCache.parseColor(Config.BESTIARY_POINTS_BG_COLOR.get(),
                0xCC000000);
        int cfgText = ClientCache.parseColor(Config.BESTIARY_POINTS_TEXT_COLOR.get(),
                0xFFFFFFFF);
        float scale = OverlayLayout.scale(BASE_SCALE, Config.BESTIARY_POINTS_SCALE);
        // The pose is scaled, so screen bounds are converted into scaled units for the off-screen
        // checks.
        int scaledScreenWidth = (int) Math.ceil((double) screenWidth / scale);
        int scaledScreenHeight = (int) Math.ceil((double) screenHeight / scale);
        int height = LINE_HEIGHT + PADDING * 2;
        // Space taken by the exchange-ready overlay, plus a gap, is subtracted so this stack sits
        // above it.
        int reserved = OverlayLayout.reservation(
                ExchangeReadyOverlay.occupiedGuiHeight(screenHeight), scale, EXCHANGE_GAP);
        int y = OverlayLayout.bottomEdge(
                screenHeight, MARGIN, Config.BESTIARY_POINTS_OFFSET_Y.get(), scale) - reserved;
        int rightEdge = OverlayLayout.rightEdge(
                screenWidth, MARGIN, Config.BESTIARY_POINTS_OFFSET_X.get(), scale);

        gui.pose().pushPose();
        try {
            gui.pose().scale(scale, scale, 1.0F);
            Iterator<Map.Entry<ResourceLocation, Notice>> notices =
                    STATE.active.entrySet().iterator();
            while (notices.hasNext()) {
                Map.Entry<ResourceLocation, Notice> row = notices.next();
                Notice notice = row.getValue();
                // Each notice takes 21 units (11 + 2×5) plus a 2-unit gap going upward. Rows that
                // are off screen still use their space, so the other notices keep their positions.
                y -= height;
                if (y >= scaledScreenHeight || y + height <= 0) {
                    y -= GAP;
                    continue;
                }

                notice.ensureText(row.getKey(), font, environment);
                int width = notice.width + PADDING * 2;
                double progress = STATE.slide(notice, now);
                int x = slideX(rightEdge - width, scaledScreenWidth, progress);
                // A notice that has slid fully off screen is removed here, which can happen before
                // expire reaches its deadline.
                if (progress > 0.0D && x >= scaledScreenWidth) {
                    notice.release();
                    notices.remove();
                } else if (x < scaledScreenWidth && x + width > 0) {
                    FeedbackTextures.notice(gui, x, y, width, height, cfgBg);
                    gui.drawString(font, notice.text, x + PADDING,
                            y + (height - LINE_HEIGHT) / 2, cfgText, true);
                }
                y -= GAP;
            }
        } finally {
            gui.pose().popPose();
        }
    }
}
