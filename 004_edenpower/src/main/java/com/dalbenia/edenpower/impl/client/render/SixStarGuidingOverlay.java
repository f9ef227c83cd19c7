/*
 * Draws a HUD layer of six star icons centred horizontally, 53 pixels above the bottom of the
 * screen. The first `stacks` stars are bright and the rest are dim. All six quads go into one
 * batch between CelestialHudBatch.begin and end. Blending is enabled for the batch and disabled in
 * a finally block, so it is reset even if drawing throws.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.dalbenia.edenpower.impl.client.SixStarGuidingClient;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * 六星导引层数的 HUD 星标：已积累的层数显示为亮色，其余为暗色。
 */
public class SixStarGuidingOverlay implements LayeredDraw.Layer {

    private static final ResourceLocation STAR =
            ResourceLocation.fromNamespaceAndPath("eden_power",
                    "textures/gui/hud/celestial_star.png");
    private static final int SIZE = 7;
    /**
     * One shared quad template is appended once per star at different offsets.
     */
    private static final CelestialHudBatch QUAD = new CelestialHudBatch(0.0F, 0.0F, 0.0F, SIZE,
            SIZE, SIZE, SIZE, 0.0F);

    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        // Hidden with no player or game mode, with the GUI hidden, in spectator mode, or while
        // riding a jumpable vehicle.
        if (mc.player == null
                || mc.gameMode == null
                || mc.options.hideGui
                || mc.player.isSpectator()
                || mc.player.jumpableVehicle() != null) {
            return;
        }
        int originX = graphics.guiWidth() / 2;
        int originY = graphics.guiHeight() - 53;
        int stacks = SixStarGuidingClient.stacks();

        RenderSystem.enableBlend();
        try {
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            BufferBuilder buffer = CelestialHudBatch.begin(STAR);
            Matrix4f matrix = graphics.pose().last().pose();
            for (int i = 0; i < 6; i++) {
                // Accumulated stacks are white at alpha 0xEB; the others are an opaque slate blue.
                // A stack count of 6 or more lights every star, and 0 or less lights none.
                int argb = i < stacks ? 0xEBFFFFFF : 0xFF687B9E;
                // SIZE / 2 is 3 in integer division, which shifts the 7-pixel quad so it is
                // centred on the star point.
                QUAD.append(
                        buffer,
                        matrix,
                        originX + CelestialHudStyle.starX(i) - SIZE / 2,
                        originY + CelestialHudStyle.starY(i) - SIZE / 2,
                        argb);
            }
            // Must follow all appends so the batch is drawn before blending is switched off.
            CelestialHudBatch.end(buffer);
        } finally {
            RenderSystem.disableBlend();
        }
    }
}
