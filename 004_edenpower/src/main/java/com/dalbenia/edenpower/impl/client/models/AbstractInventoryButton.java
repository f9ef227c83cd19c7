/*
 * Provides a base for small buttons whose position is stored as an offset from the inventory area
 * of whichever container screen is open. Each hover test, render and click first recomputes the
 * absolute position from the current screen's left, top and width, so the button follows changes
 * to that layout. In creative mode the button draws nothing, reports no hover and ignores clicks.
 * Subclasses supply two textures and the press action; static helpers compute offsets for a row of
 * buttons.
 */
package com.dalbenia.edenpower.impl.client.models;

import com.mojang.blaze3d.systems.RenderSystem;
import com.dalbenia.edenpower.impl.client.SoundPlayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class AbstractInventoryButton extends AbstractWidget {
    public static final int BUTTON_WIDTH = 20;
    public static final int BUTTON_HEIGHT = 18;
    private static final int TEXTURE_WIDTH = 40;
    private static final int TEXTURE_HEIGHT = 36;
    public static final int BUTTON_SPACING = 2;
    private static final int VANILLA_INVENTORY_WIDTH = 176;
    private static final int EDGE_MARGIN = 2;
    private static final int RECIPE_BOOK_OFFSET_X = 104;
    private static final int RECIPE_BOOK_WIDTH = 20;
    /**
     * Evaluates to 104 + 20 + 2 = 126, the upper cap on a group's start offset.
     */
    private static final int RECIPE_BOOK_ALIGNED_START =
            RECIPE_BOOK_OFFSET_X + RECIPE_BOOK_WIDTH + EDGE_MARGIN;

    private final int offsetX;
    private final int offsetY;

    protected AbstractInventoryButton(int offsetX, int offsetY, Component message) {
        super(0, 0, BUTTON_WIDTH, BUTTON_HEIGHT, message);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        syncPosition();
    }

    /**
     * Each slot advances by width plus spacing, 22 px; a start of 110 puts index 2 at 110 + 44 =
     * 154.
     */
    public static int offsetFor(int groupStartX, int index) {
        return groupStartX + index * (BUTTON_WIDTH + BUTTON_SPACING);
    }

    /**
     * Only ever lowers the start, so the group fits inside the 176-px inventory with a 2-px margin
     * and never starts past 126. For 3 buttons the width is 3*20 + 2*2 = 64 and the edge limit 176
     * - 2 - 64 = 110, so a requested 130 becomes 110. Counts of zero or less return the start
     * unchanged.
     */
    public static int clampGroupStartX(int groupStartX, int buttonCount) {
        if (buttonCount <= 0) {
            return groupStartX;
        }
        int groupWidth = buttonCount * BUTTON_WIDTH + (buttonCount - 1) * BUTTON_SPACING;
        int byInventoryEdge = VANILLA_INVENTORY_WIDTH - EDGE_MARGIN - groupWidth;
        return Math.min(groupStartX, Math.min(byInventoryEdge, RECIPE_BOOK_ALIGNED_START));
    }

    protected abstract ResourceLocation normalTexture();

    protected abstract ResourceLocation highlightedTexture();

    protected abstract void onPress();

    /**
     * With no local player the button stays shown.
     */
    private boolean hiddenByGameMode() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.isCreative();
    }

    private void syncPosition() {
        if (Minecraft.getInstance().screen instanceof AbstractContainerScreen<?> containerScreen) {
            // Measures from the right-hand 176 px of the screen; guiLeft 100 and xSize 200 give
            // 124. When the open screen is not a container screen the position is kept, which
            // right after construction is 0,0.
            int inventoryLeft = containerScreen.getGuiLeft() + (containerScreen.getXSize() - VANILLA_INVENTORY_WIDTH);
            setX(inventoryLeft + offsetX);
            setY(containerScreen.getGuiTop() + offsetY);
        }
    }

    /**
     * Integer hit test used only to choose the hover texture; it also requires the widget to be
     * active and visible.
     */
    private boolean isMouseOverButton(int mouseX, int mouseY) {
        if (hiddenByGameMode()) {
            return false;
        }
        return this.active && this.visible
                && mouseX >= this.getX() && mouseY >= this.getY()
                && mouseX < this.getX() + this.getWidth()
                && mouseY < this.getY() + this.getHeight();
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        if (hiddenByGameMode()) {
            return false;
        }
        syncPosition();
        return super.isMouseOver(mouseX, mouseY);
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (hiddenByGameMode()) {
            return;
        }
        syncPosition();
        boolean hovered = isMouseOverButton(mouseX, mouseY);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        guiGraphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);

        ResourceLocation texture = hovered ? highlightedTexture() : normalTexture();
        // The whole 40x36 texture is drawn into the 20x18 widget, that is, at half size.
        guiGraphics.blit(texture, getX(), getY(), getWidth(), getHeight(),
                0.0F, 0.0F, TEXTURE_WIDTH, TEXTURE_HEIGHT, TEXTURE_WIDTH, TEXTURE_HEIGHT);

        // Resets colour and blending so later GUI drawing is not tinted or blended by this button.
        guiGraphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (hiddenByGameMode()) {
            return false;
        }
        syncPosition();
        // Only the left button (0) counts, tested against the freshly synced bounds; returning
        // true marks the click as handled.
        if (button == 0 && this.clicked(mouseX, mouseY)) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            onPress();
            return true;
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        defaultButtonNarrationText(narrationElementOutput);
    }

    /**
     * Ignores the passed sound manager and plays the mod's click through SoundPlayer, and only
     * while a local player exists.
     */
    @Override
    public void playDownSound(SoundManager handler) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            SoundPlayer.PlayUIClick();
        }
    }
}
