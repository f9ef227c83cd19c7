/*
 * Static helpers that play client UI sounds. The click variants and the directional switch go
 * through UiClickSounds with sounds from SoundRegistry, and the exchange-failure cue is played
 * straight on the client sound manager.
 */
package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenlib.api.client.audio.UiClickSounds;
import com.dalbenia.edenpower.impl.server.active.SoundRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class SoundPlayer {

    /**
     * 播放 UI 点击音效
     */
    public static void PlayUIClick() {
        // Passes two registered clicks; UiClickSounds decides how they are used.
        UiClickSounds.playClick(
                SoundRegistry.UI_CLICK_2.get(),
                SoundRegistry.UI_CLICK_3.get());
    }

    /**
     * 播放盘面切换音效
     */
    public static void PlayDiskSwitch(boolean next) {
        UiClickSounds.playSwitch(
                SoundRegistry.UI_CLICK_3.get(),
                next);
    }

    /**
     * 播放替换失败音效
     */
    public static void PlayExchangeFailSound() {
        Minecraft client = Minecraft.getInstance();
        // The vanilla note block bit is played as a UI sound instance, so it is not placed in the
        // world and does not depend on the player's position.
        client.getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BIT.value(), 0.5F, 1F));
    }
}
