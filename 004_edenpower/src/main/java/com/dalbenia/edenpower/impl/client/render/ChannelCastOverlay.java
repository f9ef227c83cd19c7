/*
 * Draws a HUD cast bar, centered 29 pixels above the screen bottom, while an active skill channel,
 * the soul homecoming channel or a phasing charge is running. render picks one progress source in
 * priority order: homecoming, then phasing, then the active skill mapped through fillProgress. It
 * paints the bar with ChannelBarStyle through a Canvas that offsets slot coordinates to the bar's
 * screen position. During a phasing charge it also writes a distance label beside the crosshair.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.dalbenia.edenpower.impl.client.SoulHomecomingBeltClient;
import com.dalbenia.edenpower.impl.client.active.ActiveSkillClient;
import com.dalbenia.edenpower.impl.client.active.PhasingChargeClient;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillRegistry;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.util.Mth;

/**
 * 引导施法读条——绘制于快捷栏上方居中。
 */
public class ChannelCastOverlay implements LayeredDraw.Layer {

    /**
     * 动画进度 → 读条填充比例；反向读条的技能返回 1 - 进度。
     */
    public static float fillProgress(String spellId, float animProgress) {
        // Clamping first keeps the reversed value 1 - p inside 0..1 as well.
        float p = Mth.clamp(animProgress, 0.0F, 1.0F);
        ActiveSkill spell = ActiveSkillRegistry.get(spellId);
        // A registered skill decides through its cast type, and unknown ids fall back to the fixed
        // list. For a reversed skill, an animation progress of 0.3 yields a fill of 0.7, so the
        // bar drains instead of filling.
        boolean reversed = spell != null
                ? spell.castType().reverseProgress()
                // 未注册的技能按 id 判断是否反向。
                : "bone_grip".equals(spellId) || "solar_torrent".equals(spellId) || "minghai_tiannu".equals(spellId);
        return reversed ? 1.0F - p : p;
    }

    /**
     * 相位蓄力时在准星右侧显示距离文本。
     */
    private static void renderPhasingDistance(GuiGraphics graphics, Minecraft minecraft, float partialTick) {
        if (!PhasingChargeClient.charging()) {
            return;
        }
        // The label starts 12 px right of screen center and is shifted up half a line height, so
        // the text is vertically centered on the crosshair.
        graphics.drawString(minecraft.font, PhasingChargeClient.distanceText(partialTick),
                graphics.guiWidth() / 2 + 12, graphics.guiHeight() / 2 - minecraft.font.lineHeight / 2,
                0xFFFFFFFF, true);
    }

    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean homecomingChannel = SoulHomecomingBeltClient.isChanneling();
        boolean phasingCharging = PhasingChargeClient.charging();
        if (!ActiveSkillClient.isChanneling() && !homecomingChannel && !phasingCharging) {
            return;
        }
        // Even with an active channel, nothing is drawn when the GUI is hidden, when there is no
        // player, or in spectator mode.
        if (minecraft.player == null || minecraft.options.hideGui || minecraft.player.isSpectator()) {
            return;
        }
        int guiWidth = graphics.guiWidth();
        int guiHeight = graphics.guiHeight();
        // Equals ChannelBarStyle.WIDTH, so left centers the style's slot; the two numbers must
        // change together.
        int barWidth = 182;
        int left = guiWidth / 2 - barWidth / 2;
        int top = guiHeight - 29;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        renderPhasingDistance(graphics, minecraft, partialTick);
        // Homecoming wins over phasing, and phasing wins over a skill channel. Homecoming reports
        // remaining progress, so its bar shrinks over time.
        float progress = homecomingChannel
                ? SoulHomecomingBeltClient.channelRemainingProgress(partialTick)
                : phasingCharging
                ? PhasingChargeClient.progress(partialTick)
                : fillProgress(ActiveSkillClient.channelingId(),
                ActiveSkillClient.channelAnimationProgress(partialTick));
        // Ticks plus the sub-tick fraction drive the style's pulse and shimmer smoothly between
        // ticks.
        float time = minecraft.player.tickCount + partialTick;
        // Blending is needed because every colour the style uses carries partial alpha.
        RenderSystem.enableBlend();
        try {
            // 读条几何与配色由 ChannelBarStyle 统一绘制。
            ChannelBarStyle.draw(new ChannelBarStyle.Canvas() {
                @Override
                public void fill(int x1, int y1, int x2, int y2, int color) {
                    graphics.fill(left + x1, top + y1, left + x2, top + y2, color);
                }

                @Override
                public void gradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
                    graphics.fillGradient(left + x1, top + y1, left + x2, top + y2, colorTop, colorBottom);
                }
            }, progress, time);
        } finally {
            // 还原颜色与混合状态。
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            // Sitting in finally, the reset also happens if drawing throws, so later HUD layers do
            // not inherit blending.
            RenderSystem.disableBlend();
        }
    }
}
