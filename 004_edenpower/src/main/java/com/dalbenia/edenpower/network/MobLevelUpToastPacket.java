/*
 * Client-only helper that shows the mob level-up overlay for a mob id and plays the UI level-up
 * sound, doing neither when the overlay config option is off.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.impl.client.screen.MobLevelUpOverlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

public final class MobLevelUpToastPacket {

    private MobLevelUpToastPacket() {}

    @OnlyIn(Dist.CLIENT)
    public static void show(ResourceLocation mobId) {
        if (!Config.SHOW_MOB_LEVEL_OVERLAY.get()) return;
        MobLevelUpOverlay.Show(mobId);
        // forUI plays the sound at pitch 1.0 with no world position, so it is heard wherever the
        // player is.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.0F));
    }
}
