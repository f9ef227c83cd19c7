/*
 * Queues mob level-up events as mob ids and draws one at a time as a two-line card anchored to the
 * bottom-left of the screen. Show filters events through the overlay and creative-mode config,
 * drops duplicates and appends to a FIFO queue. Each render call expires the current entry, takes
 * the next id from the queue when nothing is shown, and animates it with a slide-in, a hold and a
 * fade-out. The title, hint and their widths are built once per entry and rebuilt only when
 * HudTextMetrics.revision() changes. Clear resets every static field and runs whenever the player
 * or level is missing.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.codex.client.ClientCodexCache;
import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.render.FeedbackTextures;
import com.dalbenia.edenpower.impl.client.render.GuiRenderUtil;
import com.dalbenia.edenpower.impl.client.render.HudCacheLifecycle;
import com.dalbenia.edenpower.impl.client.render.HudTextMetrics;
import com.dalbenia.edenpower.impl.client.render.MobText;
import com.dalbenia.edenpower.impl.client.tools.MobDisplayNames;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;

/**
 * 实体升级通知浮层。{@link #Show(ResourceLocation)} 推入待显示队列；由渲染帧弹出队首显示、停留
 * {@code MOB_LEVEL_DURATION} 秒后淡出切下一条，
 * 队列满（8 条）后丢弃新事件。
 */
public class MobLevelUpOverlay implements LayeredDraw.Layer {

    /**
     * Ids waiting to be shown in arrival order; Show keeps it free of repeats and of the id
     * already on screen.
     */
    private static final Deque<ResourceLocation> PENDING =
            new ArrayDeque<>();
    private static final int MAX_PENDING = 8;

    /**
     * Id on screen now, or null when idle; render and expire set it to null once its time runs
     * out.
     */
    private static ResourceLocation current = null;
    /**
     * Start of the display period, used for expiry and the fade-out; render sets it and
     * appearanceTime to the same instant when it takes an entry.
     */
    private static long lastUpdateTime = 0;
    /**
     * Start of the 300 ms fade-in and slide.
     */
    private static long appearanceTime = 0;

    // ==================== 缓存文本（切换显示或本地化环境变化时重建）====================
    private static Component cachedTitle = null;
    private static Component cachedHint = null;
    private static int cachedTitleWidth = 0;
    private static int cachedHintWidth = 0;
    /**
     * HudTextMetrics revision the cached text was built under; render rebuilds the text when the
     * two differ.
     */
    private static long cachedEnvironment = Long.MIN_VALUE;

    /**
     * HudCacheLifecycle.sync() runs before any gate, so it also runs when the event is later
     * discarded.
     */
    public static void Show(ResourceLocation mobId) {
        HudCacheLifecycle.sync();
        if (!Config.SHOW_MOB_LEVEL_OVERLAY.get()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (mc.player.isCreative() && !Config.SHOW_OVERLAYS_IN_CREATIVE.get()) return;
        // 同一实体已在显示或队列中：无需入队
        if (mobId.equals(current) || PENDING.contains(mobId)) return;
        // 队列满：丢弃新事件
        if (PENDING.size() >= MAX_PENDING) return;
        PENDING.addLast(mobId);
    }

    /**
     * Puts the overlay back to its idle starting state and drops every queued event.
     */
    public static void Clear() {
        PENDING.clear();
        current = null;
        lastUpdateTime = 0;
        appearanceTime = 0;
        cachedTitle = null;
        cachedHint = null;
        cachedTitleWidth = 0;
        cachedHintWidth = 0;
        cachedEnvironment = Long.MIN_VALUE;
    }

    /** 用传入的 mobId 重新构造显示文本与宽度缓存； 仅在切换显示或客户端本地化环境变化时调用。 */
    private static void rebuildOverlayText(ResourceLocation mobId) {
        EntityType<?> entityType = MobDisplayNames.typeOf(mobId);
        String mobName = MobDisplayNames.of(entityType, mobId);
        CodexEntry data = ClientCodexCache.getFor(mobId);
        // Without a codex entry the level is -1, so the hint falls to the unknown-level text;
        // level 3 selects the hint that takes the name and 3.
        int level = data != null ? data.level() : -1;
        cachedTitle = Component.translatable("overlay.eden_power.mob_level_up");
        cachedHint =
                level > 0
                        ? Component.translatable(
                                "overlay.eden_power.mob_level_up.hint",
                                MobText.name(entityType, mobName),
                                level)
                        : Component.translatable(
                                "overlay.eden_power.mob_level_up.hint.unknown",
                                MobText.name(entityType, mobName));
        Font font = Minecraft.getInstance().font;
        cachedTitleWidth = font.width(cachedTitle);
        cachedHintWidth = font.width(cachedHint);
        cachedEnvironment = HudTextMetrics.revision();
    }

    /** 当前显示超过停留时长时清除，供渲染帧之外的时机调用。 */
    public static void expire() {
        // The duration setting is in seconds, so 3.0 gives 3000 ms. The queue is not touched; the
        // next render takes the next id.
        if (current != null
                && System.currentTimeMillis() - lastUpdateTime
                        > (long) (Config.MOB_LEVEL_DURATION.get() * 1000)) {
            current = null;
            cachedHint = null;
            cachedTitle = null;
        }
    }

    @Override
    public void render(GuiGraphics gui, DeltaTracker deltaTracker) {
        // Idle frames return at once without touching Minecraft state.
        if (current == null && PENDING.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            Clear();
            return;
        }

        long now = System.currentTimeMillis();
        // Scaled to milliseconds, as in expire.
        long duration = (long) (Config.MOB_LEVEL_DURATION.get() * 1000);

        // 当前条目到期：标记释放，下面判断 current == null 时取队首
        if (current != null && now - lastUpdateTime > duration) {
            // Expiry runs before the visibility checks below, so an entry still times out while
            // the GUI is hidden, but queued ids wait until drawing is allowed again.
            current = null;
        }

        if (!Config.SHOW_MOB_LEVEL_OVERLAY.get()) return;
        if (mc.options.hideGui) return;
        if (mc.player.isCreative() && !Config.SHOW_OVERLAYS_IN_CREATIVE.get()) return;

        // 没有当前显示则取队首
        if (current == null) {
            current = PENDING.pollFirst();
            // Queue empty: nothing to draw.
            if (current == null) return;
            appearanceTime = now;
            // 队列模式：复用 lastUpdateTime 作为该条目的有效期起点
            lastUpdateTime = now;
            rebuildOverlayText(current);
        } else if (cachedEnvironment != HudTextMetrics.revision()) {
            // Same entry, changed text environment: rebuild so the text and widths match the
            // current font and language.
            rebuildOverlayText(current);
        }

        Font font = mc.font;
        int screenHeight = mc.getWindow().getGuiScaledHeight();

        // 动画进度
        long timeSinceAppearance = now - appearanceTime;
        float alpha = 1.0f;
        float yOffset = 0f;

        // 淡入：滑入并渐显；临近结束时淡出
        if (timeSinceAppearance < 300) {
            // Sine easing over 300 ms: at 150 ms progress is sin(π/4) ≈ 0.707, so alpha is 0.707
            // and the card sits about 5.9 px lower (cast to 5 px).
            float progress = (float) timeSinceAppearance / 300;
            progress = (float) Math.sin(progress * Math.PI / 2);
            alpha = progress;
            yOffset = (1 - progress) * 20f;
        } else if (duration > 500 && now - lastUpdateTime > duration - 500) {
            // Linear fade over the last 500 ms: with a 3000 ms duration and 2750 ms elapsed, alpha
            // is 250 / 500 = 0.5; durations of 500 ms or less skip the fade.
            alpha = (float) (duration - (now - lastUpdateTime)) / 500f;
        }

        alpha = Mth.clamp(alpha, 0f, 1f);

        // Nearly transparent frames are skipped entirely.
        if (alpha <= 0.05f) return;

        int cfgBg =
                ClientCache.parseColor(
                        Config.MOB_LEVEL_BG_COLOR.get(), 0xCC000000);
        int cfgText =
                ClientCache.parseColor(
                        Config.MOB_LEVEL_TEXT_COLOR.get(), 0xFFFFFFFF);
        int cfgSubText =
                ClientCache.parseColor(
                        Config.MOB_LEVEL_SCD_TEXT_COLOR.get(), 0xFFB0B0B0);

        int x, y;

        // 双文本布局：直接用构造期缓存的组件与宽度，每帧零组件重建
        Component title = cachedTitle;
        Component hint = cachedHint;
        int titleWidth = cachedTitleWidth;
        int hintWidth = cachedHintWidth;
        int textWidth = Math.max(titleWidth, hintWidth);
        int padding = 6;
        int lineHeight = 11;
        // Two text lines plus padding: 6 * 2 + 11 * 2 = 34 units tall, and as wide as the wider
        // line plus 12.
        int height = padding * 2 + lineHeight * 2;
        int width = textWidth + padding * 2;

        // 像素对齐：目标位置先按屏幕坐标算好，再除以 scale 反推
        float scale = OverlayLayout.scale(0.5f, Config.MOB_LEVEL_SCALE);
        gui.pose().pushPose();
        gui.pose().scale(scale, scale, 1.0f);

        // 屏幕左下角
        int margin = 4;
        // Screen offsets are divided by scale to get scaled coordinates: a margin of 4 with no
        // offset at scale 0.5 gives x = 8, which lands at screen x 4.
        x = (int) Math.floor((double) (margin + Config.MOB_LEVEL_OFFSET_X.get()) / scale);
        // Subtracting the card height puts its bottom edge on the margin line; the slide offset
        // then moves the card down during fade-in.
        y =
                OverlayLayout.bottomEdge(screenHeight, margin, Config.MOB_LEVEL_OFFSET_Y.get(), scale)
                        - height; // 底部锚定
        y += (int) yOffset;

        int bgFinal = GuiRenderUtil.withAlpha(cfgBg, alpha);
        int textFinal = GuiRenderUtil.withAlpha(cfgText, alpha);
        int hintFinal = GuiRenderUtil.withAlpha(cfgSubText, alpha);

        FeedbackTextures.notice(gui, x, y, width, height, bgFinal);
        // Both lines are centered inside the card width.
        gui.drawString(font, title, x + (width - titleWidth) / 2, y + padding, textFinal, true);
        gui.drawString(
                font, hint, x + (width - hintWidth) / 2, y + padding + lineHeight, hintFinal, true);

        // Restores the pose so the scale does not leak into later layers.
        gui.pose().popPose();
    }
}
