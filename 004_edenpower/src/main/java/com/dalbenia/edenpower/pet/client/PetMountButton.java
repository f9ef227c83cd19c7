/*
 * A 20 px tall button that can block its input while still drawn, and that draws its label scaled
 * down to fit.
 */
package com.dalbenia.edenpower.pet.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class PetMountButton extends Button {
    /**
     * When set, clicks, presses and keys are refused; the false return lets the screen pass the
     * input elsewhere.
     */
    private boolean inputBlocked;

    PetMountButton(int x, int y, int width, Component label, OnPress press) {
        super(x, y, width, 20, label, press, DEFAULT_NARRATION);
    }

    void setInputBlocked(boolean blocked) {
        this.inputBlocked = blocked;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (this.inputBlocked) {
            return false;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void onPress() {
        if (!this.inputBlocked) {
            super.onPress();
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // 32 is the space key, which is not allowed to trigger this button
        if (this.inputBlocked || key == 32) {
            return false;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    public void renderString(GuiGraphics gui, Font font, int color) {
        // Example: width 50 and text width 88 give (50 - 6) / 88 = 0.5; labels that already fit
        // keep scale 1, and Math.max guards empty text.
        float scale = Math.min(1F, (getWidth() - 6F) / Math.max(1, font.width(getMessage())));
        gui.pose().pushPose();
        try {
            // Translating to the center and drawing at minus half the text width centers the
            // label; its height is taken as 9 px times the scale.
            gui.pose().translate(getX() + getWidth() / 2F, getY() + (getHeight() - 9F * scale) / 2F, 0F);
            gui.pose().scale(scale, scale, 1F);
            gui.drawString(font, getMessage(), -font.width(getMessage()) / 2, 0, color);
        } finally {
            gui.pose().popPose();
        }
    }
}
