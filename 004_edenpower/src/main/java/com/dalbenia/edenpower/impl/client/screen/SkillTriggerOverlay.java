/*
 * Show stores a triggered skill, with its resolved icon and a start time, in one static list. It
 * first removes any earlier entry for the same id and drops the oldest entry once six are shown.
 * Each frame, render draws that list as a centred row under the crosshair and fades each icon by
 * its age. expire removes entries older than the configured duration. Times come from
 * System.currentTimeMillis, so the countdown follows wall-clock time rather than game ticks.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.render.FeedbackTextures;
import com.dalbenia.edenpower.impl.client.render.GuiRenderUtil;
import com.dalbenia.edenpower.impl.client.render.HudCacheLifecycle;
import com.dalbenia.edenpower.impl.client.tools.SkillIconCache;
import com.dalbenia.edenpower.impl.client.tooltips.TooltipDrawing;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * 技能触发提示：准星下方一排已触发技能的图标，每个停留 {@code SKILL_DURATION} 秒后淡出。
 * 由 {@link #Show(String)} 推入；同一技能再次触发时刷新计时。
 */
public class SkillTriggerOverlay implements LayeredDraw.Layer {

    /** 同时显示的图标上限，超出时挤掉最早的一个。 */
    private static final int MAX_SHOWN = 6;
    /**
     * Milliseconds.
     */
    private static final long FADE_IN = 300;
    /**
     * Milliseconds.
     */
    private static final long FADE_OUT = 500;
    private static final float BASE_SCALE = 1.0f;
    /** 16 px 图标加 3 px 内边距的底板。 */
    private static final int PLATE = 22;
    private static final int GAP = 2;
    /** 底板顶边在准星下方的距离。 */
    private static final int BELOW_CROSSHAIR = 12;

    private record Entry(String skillId, ResourceLocation icon, long startTime) {}

    /** 按触发顺序排列，最早的在左。 */
    private static final List<Entry> SHOWN = new ArrayList<>();

    public static void Show(String skillId) {
        HudCacheLifecycle.sync();
        // A trigger arriving while the overlay is off, without a player, or hidden in creative is
        // dropped rather than kept for later.
        if (!Config.SHOW_SKILL_OVERLAY.get()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (mc.player.isCreative() && !Config.SHOW_OVERLAYS_IN_CREATIVE.get()) return;
        Skill skill = ClientCache.getSkill(skillId);
        // An unknown id still shows, with the default icon.
        ResourceLocation icon = skill == null ? TooltipDrawing.DEFAULT_ICON
                : SkillIconCache.SHARED.resolve(skill.getIcon(), TooltipDrawing.DEFAULT_ICON);
        // Removing the old entry moves a re-triggered skill to the right end with a fresh start
        // time, e.g. [A, B, C] with B again becomes [A, C, B].
        SHOWN.removeIf(entry -> entry.skillId().equals(skillId));
        // This runs after the duplicate is removed, so the list never holds more than six entries.
        if (SHOWN.size() >= MAX_SHOWN) SHOWN.remove(0);
        SHOWN.add(new Entry(skillId, icon, System.currentTimeMillis()));
    }

    public static void Clear() {
        SHOWN.clear();
    }

    /** 移除超过停留时长的图标，供渲染帧之外的时机调用。 */
    public static void expire() {
        if (SHOWN.isEmpty()) return;
        long now = System.currentTimeMillis();
        long duration = duration();
        // The test is strictly greater, so an entry exactly at the duration survives until the
        // next call.
        SHOWN.removeIf(entry -> now - entry.startTime() > duration);
    }

    private static long duration() {
        // The config value is in seconds, so 2.0 becomes 2000 ms.
        return (long) (Config.SKILL_DURATION.get() * 1000);
    }

    /** 淡入 300 ms（正弦缓动），最后 500 ms 线性淡出。 */
    private static float alpha(long age, long duration) {
        float alpha = 1.0f;
        // Fade-in is checked first and wins over fade-out; e.g. at age 150 the value is sin(π/4) ≈
        // 0.71.
        if (age < FADE_IN) {
            alpha = (float) Math.sin((float) age / FADE_IN * Math.PI / 2);
        } else if (duration > FADE_OUT && age > duration - FADE_OUT) {
            // With a duration of 2000, age 1750 gives 250 / 500 = 0.5; past the duration the value
            // turns negative and is clamped to 0.
            alpha = (float) (duration - age) / FADE_OUT;
        }
        return Mth.clamp(alpha, 0.0f, 1.0f);
    }

    @Override
    public void render(GuiGraphics gui, DeltaTracker deltaTracker) {
        // render never removes entries; expired ones keep their slot in the row until expire runs,
        // and their alpha of 0 makes the loop skip them.
        if (SHOWN.isEmpty()) return;
        if (!Config.SHOW_SKILL_OVERLAY.get()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            // With no player or level the list is emptied, so icons from a previous world are not
            // drawn later.
            Clear();
            return;
        }
        if (mc.options.hideGui) return;
        if (mc.player.isCreative() && !Config.SHOW_OVERLAYS_IN_CREATIVE.get()) return;

        long now = System.currentTimeMillis();
        long duration = duration();
        // If the configured colour cannot be parsed, opaque black is used.
        int bg = ClientCache.parseColor(Config.SKILL_BG_COLOR.get(), 0xFF000000);
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        float scale = OverlayLayout.scale(BASE_SCALE, Config.SKILL_SCALE);
        // Width in scaled units, e.g. three icons give 3 × 22 + 2 × 2 = 70.
        int rowWidth = SHOWN.size() * PLATE + (SHOWN.size() - 1) * GAP;

        gui.pose().pushPose();
        gui.pose().scale(scale, scale, 1.0f);
        // The row is centred under the crosshair; the offsets are in screen pixels.
        int left = Math.round((screenWidth / 2.0f + Config.SKILL_OFFSET_X.get()) / scale - rowWidth / 2.0f);
        int top = Math.round((screenHeight / 2.0f + BELOW_CROSSHAIR + Config.SKILL_OFFSET_Y.get()) / scale);
        for (int i = 0; i < SHOWN.size(); i++) {
            Entry entry = SHOWN.get(i);
            float alpha = alpha(now - entry.startTime(), duration);
            // Nearly invisible icons, including expired ones, draw neither plate nor icon.
            if (alpha <= 0.05f) continue;
            int x = left + i * (PLATE + GAP);
            FeedbackTextures.notice(gui, x, top, PLATE, PLATE, GuiRenderUtil.withAlpha(bg, alpha));
            RenderSystem.enableBlend();
            gui.setColor(1.0f, 1.0f, 1.0f, alpha);
            // The 16 px icon sits 3 px inside the plate and is blitted from its full 16 × 16
            // texture.
            gui.blit(entry.icon(), x + 3, top + 3, 0.0f, 0.0f, 16, 16, 16, 16);
            // Resetting the shader colour keeps later GUI drawing untinted.
            gui.setColor(1.0f, 1.0f, 1.0f, 1.0f);
            RenderSystem.disableBlend();
        }
        gui.pose().popPose();
    }
}
