/*
 * Draws a main-screen tab: a plate whose look follows the active, hovered and dragged states, then
 * an icon scaled and centred on it. The button takes no text, and its own click sound is silenced.
 */
package com.dalbenia.edenpower.impl.client.models;

import com.mojang.blaze3d.systems.RenderSystem;
import com.dalbenia.edenpower.impl.client.tools.SkillIconCache;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltipStyle;
import com.dalbenia.edenpower.impl.client.tooltips.TooltipDrawing;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * 主界面顶部的标签页按钮：底板 + 居中图标。
 * 点击、拖动与点击音效由 MainGUI 处理，这里只负责绘制。
 */
public class CustomTabButton extends Button {

    private static final int HEIGHT = 20;
    /**
     * Base icon size in pixels before iconScale is applied.
     */
    private static final int ICON_SIZE = 16;

    private final BooleanSupplier isActive;
    private final String iconPath;
    private final float iconScale;
    /**
     * Set by the caller while the tab is dragged. It raises the tab and keeps it drawn as hovered.
     */
    private boolean dragging;

    public CustomTabButton(int x, int y, int width, BooleanSupplier isActive, OnPress onPress,
                           String iconPath, float iconScale) {
        // Height is fixed at 20, and the message is empty because no text is drawn.
        super(x, y, width, HEIGHT, Component.empty(), onPress, DEFAULT_NARRATION);
        this.isActive = isActive;
        this.iconPath = iconPath;
        this.iconScale = iconScale;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    protected void renderWidget(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        // The matching popPose undoes the drag lift, so it does not carry over to widgets drawn
        // later.
        gui.pose().pushPose();
        // A dragged tab is lifted above its neighbours and keeps its hovered look.
        if (dragging) gui.pose().translate(0.0F, 0.0F, 10.0F);
        ModTooltipStyle.drawTabPlate(gui, x, y, width, height, isActive.getAsBoolean(), dragging || isHovered());
        // The resolved icon is cached, so this is a map lookup per frame.
        ResourceLocation icon = SkillIconCache.SHARED.resolve(iconPath, TooltipDrawing.DEFAULT_ICON);
        // For example, an iconScale of 1.25 gives round(16 * 1.25) = 20 pixels.
        int size = Math.round(ICON_SIZE * iconScale);
        // Blending is on only for the icon, so its translucent pixels mix with the plate; it is
        // turned off afterward.
        RenderSystem.enableBlend();
        // Centring uses integer division: in a 30-pixel-wide tab a 20-pixel icon starts 5 pixels
        // in. Passing size as the texture size stretches the whole texture to that square.
        gui.blit(icon, x + (width - size) / 2, y + (height - size) / 2, 0.0F, 0.0F, size, size, size, size);
        RenderSystem.disableBlend();
        gui.pose().popPose();
    }

    /**
     * Empty on purpose, so pressing the tab makes no sound of its own.
     */
    @Override
    public void playDownSound(SoundManager handler) {
        // MainGUI plays the click itself.
    }
}
