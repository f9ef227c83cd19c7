/*
 * Draws the name of the pet assigned to one loadout slot inside its slot box, looked up through
 * PetWheelLoadout.rowAt; an empty or unknown slot draws nothing.
 */
package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.impl.client.render.GuiRenderUtil;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.network.SPetPayload;

import net.minecraft.client.gui.GuiGraphics;

final class PetWheelSlotContent {
    static void render(MainGUI host, GuiGraphics gui, int absoluteIndex,
            int boxX, int boxY) {
        SPetPayload.Row row = PetWheelLoadout.rowAt(absoluteIndex);
        if (row == null) return;
        // Fits the name into 27 pixels with the scale capped at 0.60; a 60-wide name gets 0.45.
        float scale = Math.min(0.60F, 27F / Math.max(
                1, host.font().width(row.name()))
        );
        gui.pose().pushPose();
        try {
            // The label is raised by 40 in depth and flushed before the pose pops, so it draws
            // above the box.
            gui.pose().translate(0F, 0F, 40F);
            GuiRenderUtil.drawScaledAt(
                    gui, host.font(), row.name(),
                    Math.round(boxX + (31F - host.font().width(row.name())
                            * scale) / 2F),
                    Math.round(boxY + (13F - host.font().lineHeight * scale) / 2F),
                    scale, 0xFF55FF55
            );
            gui.flush();
        } finally {
            gui.pose().popPose();
        }
    }

    private PetWheelSlotContent() {
    }
}
