/*
 * Checks that the two click sounds are registered under their eden_lib ids and that the click and
 * switch helpers choose sound, pitch and volume as expected. It checks them both through the
 * client sound manager and through an injected Playback that records each call, and it checks that
 * a call from a pool thread fails.
 */
package com.dalbenia.edenlib.api.client.audio;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenlib.TestHost;
import com.dalbenia.edenlib.api.audio.LibSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import org.junit.jupiter.api.Test;

class UiClickSoundsTest {
    @Test
    void clicksPlayTheRegisteredSoundsOnTheClientThreadOnly() {
        Minecraft.getInstance();
        TestHost.load(false, () -> {});
        SoundEvent two = LibSounds.UI_CLICK_2.get(), three = LibSounds.UI_CLICK_3.get();
        assertSame(two, BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("eden_lib:ui-click_2")));
        assertSame(three, BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("eden_lib:ui-click_3")));
        SoundInstance played = played(UiClickSounds::playClick);
        assertTrue(List.of(two.getLocation(), three.getLocation()).contains(played.getLocation()), played.getLocation()::toString);
        assertTrue(played.getPitch() >= 0.9F && played.getPitch() < 1.1F && played.getVolume() == 0.7F);
        played = played(() -> UiClickSounds.playSwitch(true));
        assertEquals(List.of(three.getLocation(), 1.25F, 0.6F), List.of(played.getLocation(), played.getPitch(), played.getVolume()));

        List<String> record = new ArrayList<>();
        UiClickSounds.Playback playback = (sound, pitch, volume) -> record.add(sound.getLocation().getPath() + " " + pitch + " " + volume);
        // A roll of 0 with fraction 0.0 gives the first sound at pitch 0.9, and a roll of 1 with
        // 0.5 gives the second at 1.0, consistent with 0.9 plus the fraction times 0.2, the same
        // 0.9 to 1.1 range asserted above.
        UiClickSounds.click(two, three, 0, 0.0, playback);
        UiClickSounds.click(two, three, 1, 0.5, playback);
        // Switching on uses pitch 1.25 and switching off 0.85, both at volume 0.6.
        UiClickSounds.switchSound(three, true, playback);
        UiClickSounds.switchSound(three, false, playback);
        assertEquals(List.of("ui-click_2 0.9 0.7", "ui-click_3 1.0 0.7", "ui-click_3 1.25 0.6", "ui-click_3 0.85 0.6"), record);

        // The call runs on a common-pool thread, so the IllegalStateException comes back wrapped
        // by get and is checked as the cause.
        CompletableFuture<Void> elsewhere = CompletableFuture.runAsync(UiClickSounds::playClick);
        assertInstanceOf(IllegalStateException.class, assertThrows(Exception.class, elsewhere::get).getCause());
    }

    /** What the client's sound manager was asked to play by the call. */
    private static SoundInstance played(Runnable call) {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        SoundInstance before = sounds.lastPlayed();
        call.run();
        assertNotSame(before, sounds.lastPlayed(), "nothing played");
        return sounds.lastPlayed();
    }
}
