/*
 * Inventory button that opens the mod's main screen. It gives its base class the normal and
 * highlighted textures. When pressed, it replaces the current screen with a new MainGUI that
 * receives the screen this button was built with.
 */
package com.dalbenia.edenpower.impl.client.models;

import com.dalbenia.edenpower.impl.client.screen.MainGUI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class SkillInventoryButton extends AbstractInventoryButton {
    private static final ResourceLocation TEXTURE_NORMAL = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/skill_button.png");
    private static final ResourceLocation TEXTURE_HIGHLIGHTED = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/skill_button_highlighted.png");

    /**
     * Screen captured at construction and handed to MainGUI each time the button is pressed.
     */
    private final Screen parentScreen;

    public SkillInventoryButton(int offsetX, int offsetY, Screen parentScreen) {
        super(offsetX, offsetY, Component.translatable("button.eden_power.inventory_btn"));
        this.parentScreen = parentScreen;
    }

    @Override
    protected ResourceLocation normalTexture() {
        return TEXTURE_NORMAL;
    }

    @Override
    protected ResourceLocation highlightedTexture() {
        return TEXTURE_HIGHLIGHTED;
    }

    @Override
    protected void onPress() {
        // A new MainGUI is created on every press, so no screen state carries over between
        // openings.
        Minecraft.getInstance().setScreen(new MainGUI(parentScreen));
    }
}
