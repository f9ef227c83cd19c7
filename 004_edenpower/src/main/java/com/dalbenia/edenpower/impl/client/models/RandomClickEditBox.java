/*
 * A vanilla edit box that plays the mod's random UI click when clicked.
 */
package com.dalbenia.edenpower.impl.client.models;

import com.dalbenia.edenpower.impl.client.SoundPlayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * 原版输入框，点击时播放模组的随机点击音（原版输入框点击无声）。
 */
public class RandomClickEditBox extends EditBox {

    public RandomClickEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
    }

    @Override
    public void playDownSound(SoundManager handler) {
        // Stays silent while no player is loaded, as RandomClickButton does.
        if (Minecraft.getInstance().player != null) {
            SoundPlayer.PlayUIClick();
        }
    }
}
