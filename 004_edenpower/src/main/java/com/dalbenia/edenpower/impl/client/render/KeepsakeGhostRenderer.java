/*
 * Draws an item at half opacity inside a snapshot of render state. The GL state, current shader,
 * shader color and texture-unit-0 binding are saved first, then the item is drawn through
 * FadingItemRenderer with an alpha-only tint. The finally block puts every saved value back even
 * if drawing throws.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.GlStateBackup;

/** Renders an item model at reduced opacity and restores the previous render state afterwards. */
public final class KeepsakeGhostRenderer {
    private static final float OPACITY = 0.5F;

    public static void render(GuiGraphics gui, ItemStack stack, int x, int y) {
        GlStateBackup state = new GlStateBackup();
        RenderSystem.backupGlState(state);
        ShaderInstance shader = RenderSystem.getShader();
        // The color array is cloned so later setShaderColor calls cannot change the saved values.
        float[] color = RenderSystem.getShaderColor().clone();
        int texture = RenderSystem.getShaderTexture(0);
        try {
            // Flushing first draws already batched GUI geometry before the tint applies, so that
            // geometry keeps full opacity.
            gui.flush();
            RenderSystem.setShaderColor(1F, 1F, 1F, OPACITY);
            FadingItemRenderer.render(gui, stack, x, y);
        } finally {
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.setShaderTexture(0, texture);
            RenderSystem.setShader(() -> shader);
            RenderSystem.restoreGlState(state);
        }
    }

    private KeepsakeGhostRenderer() {}
}
