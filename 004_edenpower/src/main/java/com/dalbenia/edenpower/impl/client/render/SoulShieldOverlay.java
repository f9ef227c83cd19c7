/*
 * Draws a row of soul shield rune slots on the HUD, one slot per two shield points, with lit runes
 * for the filled part. It reads the maximum and current values from ClientCache every frame. It
 * hides itself when the GUI is hidden, when the game mode cannot hurt the player, or when the
 * player rides a living mount.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.dalbenia.edenpower.impl.client.ClientCache;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public class SoulShieldOverlay implements LayeredDraw.Layer {
    private static final ResourceLocation RUNES = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/soul_shield_runes.png");
    private static final ResourceLocation RUNE_SLOT = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/soul_shield_slot.png");
    private static final int RUNE_FRAMES = 6;
    private static final int RUNE_STEP = 8;
    private static final float POINTS_PER_LAYER = 2.0F;
    private static final float EMPTY_SLOT_ALPHA = 0.25F;
    // 符文行距屏幕底部的像素数。
    private static final int HEALTH_ROW_TOP = 39;

    @Override
    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.gameMode == null) return;
        if (minecraft.options.hideGui) return;
        // 不能承伤的游戏模式或骑乘生物时不显示。
        if (!minecraft.gameMode.canHurtPlayer()) return;
        if (player.getVehicle() instanceof LivingEntity) return;
        float maxSoul = ClientCache.getSoulShieldMax();
        if (maxSoul <= 0.0F) return;
        // Current soul above the maximum is capped, so it never lights more runes than there are
        // slots.
        float soul = Math.min(ClientCache.getSoulShieldCurrent(), maxSoul);

        int layers = Mth.ceil(maxSoul / POINTS_PER_LAYER);
        if (layers <= 0) return;

        // With a maximum of 7 and soul of 3, layers is ceil(3.5) = 4 and lit is ceil(1.5) = 2, so
        // a partly filled pair still lights its rune; a negative value clamps to 0.
        int lit = Mth.clamp(Mth.ceil(soul / POINTS_PER_LAYER), 0, layers);
        int left = guiGraphics.guiWidth() / 2 - 91;
        int top = guiGraphics.guiHeight() - HEALTH_ROW_TOP;

        RenderSystem.enableBlend();
        for (int i = 0; i < layers; i++) {
            int x = left + i * RUNE_STEP;
            // Shimmer swings between 0.2 and 1.0, and adding the index puts each rune out of phase
            // with its neighbours.
            float shimmer = 0.6F + 0.4F * Mth.sin(player.tickCount / 4.0F + i);
            boolean isLit = i < lit;
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F,
                    (isLit ? shimmer : EMPTY_SLOT_ALPHA) * 0.8F);
            guiGraphics.blit(RUNE_SLOT, x, top, 8, 8,
                    0.0F, 0.0F, 8, 8, 16, 16);

            if (isLit) {
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, shimmer);
                guiGraphics.blit(RUNES, x, top, 8, 8,
                        (i % RUNE_FRAMES) * 16.0F, 0.0F, 8, 8, 128, 16);
            }
        }
        // Shader colour and blending are restored so that later HUD layers are not drawn faded.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }
}
