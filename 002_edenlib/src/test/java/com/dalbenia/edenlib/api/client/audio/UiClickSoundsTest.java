package com.dalbenia.edenlib.api.client.audio;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenlib.TestHost;
import com.dalbenia.edenlib.api.audio.LibSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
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
        UiClickSounds.playClick();
        UiClickSounds.playSwitch(true);

        List<String> played = new ArrayList<>();
        UiClickSounds.Playback record = (sound, pitch, volume) -> played.add(sound.getLocation().getPath() + " " + pitch + " " + volume);
        UiClickSounds.click(two, three, 0, 0.0, record);
        UiClickSounds.click(two, three, 1, 0.5, record);
        UiClickSounds.switchSound(three, true, record);
        UiClickSounds.switchSound(three, false, record);
        assertEquals(List.of("ui-click_2 0.9 0.7", "ui-click_3 1.0 0.7", "ui-click_3 1.25 0.6", "ui-click_3 0.85 0.6"), played);

        CompletableFuture<Void> elsewhere = CompletableFuture.runAsync(UiClickSounds::playClick);
        assertInstanceOf(IllegalStateException.class, assertThrows(Exception.class, elsewhere::get).getCause());
    }
}
