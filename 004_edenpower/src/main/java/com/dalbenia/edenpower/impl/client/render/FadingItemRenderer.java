package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws a 16x16 GUI item through a blending render type, so the shader color's alpha set by the
 * caller fades it.
 */
public final class FadingItemRenderer {
    private FadingItemRenderer() {}

    public static void render(GuiGraphics gui, ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        ItemRenderer items = mc.getItemRenderer();
        BakedModel model = items.getModel(stack, mc.level, mc.player, 0);
        PoseStack pose = gui.pose();
        pose.pushPose();
        // Same placement as a vanilla GUI item: centred in the slot, y flipped, 16 units per block.
        pose.translate(x + 8.0F, y + 8.0F, 150.0F);
        pose.scale(16.0F, -16.0F, 16.0F);
        model.getTransforms().getTransform(ItemDisplayContext.GUI).apply(false, pose);
        pose.translate(-0.5F, -0.5F, -0.5F);
        Lighting.setupFor3DItems();
        items.renderModelLists(model, stack, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, pose,
                gui.bufferSource().getBuffer(FadingItemRenderTypes.fade(Sheets.cutoutBlockSheet())));
        // Drawn now, while the caller's alpha is still set.
        gui.flush();
        pose.popPose();
    }
}
