/*
 * A vanilla button whose click plays the mod's random UI click instead of the vanilla sound.
 */
package com.dalbenia.edenpower.impl.client.models;

import com.dalbenia.edenpower.impl.client.SoundPlayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * 原版按钮，点击音效换成模组的随机点击音。
 */
public class RandomClickButton extends Button {

    public RandomClickButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    @Override
    public void playDownSound(SoundManager handler) {
        // When no player is loaded, for example before joining a world, the button makes no sound
        // at all.
        if (Minecraft.getInstance().player != null) {
            SoundPlayer.PlayUIClick();
        }
    }
}
