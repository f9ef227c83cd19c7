/*
 * Gives an inventory button with the toolbox textures that, when pressed, hands its parent screen
 * to YearsAmberOrigin.openedFrom and then sends a COpenYearsAmberPayload to the server.
 */
package com.dalbenia.edenpower.impl.client.models;

import com.dalbenia.edenpower.impl.client.screen.YearsAmberOrigin;
import com.dalbenia.edenpower.network.COpenYearsAmberPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public class AmberInventoryButton extends AbstractInventoryButton {
    private static final ResourceLocation TEXTURE_NORMAL = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/toolbox_button.png");
    private static final ResourceLocation TEXTURE_HIGHLIGHTED = ResourceLocation.fromNamespaceAndPath("eden_power", "textures/gui/toolbox_button_highlighted.png");
    /**
     * Screen the button was created for, passed on each time it is pressed.
     */
    private final Screen parentScreen;

    public AmberInventoryButton(int offsetX, int offsetY, Screen parentScreen) {
        super(offsetX, offsetY, Component.translatable("button.eden_power.toolbox_btn"));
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
        YearsAmberOrigin.openedFrom(parentScreen);
        // With no network connection the payload is skipped, though the origin screen has already
        // been recorded.
        if (Minecraft.getInstance().getConnection() != null) {
            PacketDistributor.sendToServer(new COpenYearsAmberPayload());
        }
    }
}
