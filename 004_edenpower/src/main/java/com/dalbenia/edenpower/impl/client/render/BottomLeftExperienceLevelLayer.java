/*
 * Wraps another HUD layer and shifts everything it draws with a single pose translation. The
 * wrapped layer draws the level number centred, 35 pixels above the bottom; after the shift it
 * appears 12 pixels in from the bottom-left corner. The shift is recomputed every frame from the
 * width of the current level text.
 */
package com.dalbenia.edenpower.impl.client.render;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;

/** 包装原版经验等级层，将等级数字平移到屏幕左下角绘制。 */
public final class BottomLeftExperienceLevelLayer implements LayeredDraw.Layer {
    private static final int EDGE_MARGIN = 12;
    private static final int VANILLA_LEVEL_FROM_BOTTOM = 35;

    private final LayeredDraw.Layer vanilla;

    public BottomLeftExperienceLevelLayer(LayeredDraw.Layer vanilla) {
        this.vanilla = vanilla;
    }

    @Override
    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;

        guiGraphics.pose().pushPose();
        if (player != null) {
            Font font = minecraft.font;
            // A negative level is measured as "0", so the width used for the shift never includes
            // a minus sign.
            String level = Integer.toString(Math.max(0, player.experienceLevel));
            int x = (guiGraphics.guiWidth() - font.width(level)) / 2;
            int y = guiGraphics.guiHeight() - VANILLA_LEVEL_FROM_BOTTOM;
            // Example: on a 320×240 GUI, with level text 6 wide and lineHeight 9, x = 157 and y =
            // 205. The translation is then (12 − 157, 240 − 12 − 9 − 205) = (−145, 14).
            guiGraphics.pose().translate(EDGE_MARGIN - x, guiGraphics.guiHeight() - EDGE_MARGIN - font.lineHeight - y, 0.0F);
        }
        // The finally block pops the pose even if the wrapped layer throws. With a null player,
        // push and pop still pair up and no shift is applied.
        try {
            vanilla.render(guiGraphics, deltaTracker);
        } finally {
            guiGraphics.pose().popPose();
        }
    }
}
