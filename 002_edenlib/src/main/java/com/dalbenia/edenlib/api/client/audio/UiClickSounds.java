/*
 * Plays client UI sounds. A click picks one of two events at random, with a pitch from 0.9 to just
 * under 1.1 at volume 0.7, and a switch plays one event at a fixed high or low pitch at volume
 * 0.6. Public methods first check for the client main thread and for null arguments. They then
 * pass the chosen values to package-private helpers that take a Playback callback, so the
 * selection and pitch math can run without a live client.
 */
package com.dalbenia.edenlib.api.client.audio;

import com.dalbenia.edenlib.api.audio.LibSounds;

import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;

/** 客户端界面的共享声音调度。 */
public final class UiClickSounds {
    private UiClickSounds() {
    }

    public static void playClick() {
        playClick(LibSounds.UI_CLICK_2.get(), LibSounds.UI_CLICK_3.get());
    }

    public static void playClick(SoundEvent first, SoundEvent second) {
        requireThread();
        Objects.requireNonNull(first, "第一个点击事件");
        Objects.requireNonNull(second, "第二个点击事件");
        // nextInt(2) yields 0 or 1 to choose the event, and Math.random() gives a sample in [0, 1)
        // for the pitch.
        click(first, second, ThreadLocalRandom.current().nextInt(2), Math.random(), UiClickSounds::play);
    }

    public static void playSwitch(boolean scrollUp) {
        playSwitch(LibSounds.UI_CLICK_3.get(), scrollUp);
    }

    public static void playSwitch(SoundEvent sound, boolean scrollUp) {
        requireThread();
        switchSound(Objects.requireNonNull(sound, "换盘事件"), scrollUp, UiClickSounds::play);
    }

    static void click(SoundEvent first, SoundEvent second, int choice, double sample, Playback output) {
        output.play(choice == 0 ? first : second, clickPitch(sample), 0.7F);
    }

    static void switchSound(SoundEvent sound, boolean up, Playback output) {
        output.play(sound, switchPitch(up), 0.6F);
    }

    static float clickPitch(double sample) {
        // Maps a sample in [0, 1) linearly onto the pitch range; for example, 0.0 gives 0.9, 0.5
        // gives 1.0 and 0.99 gives 1.098.
        return 0.9F + (float) sample * 0.2F;
    }

    static float switchPitch(boolean up) {
        // Scrolling up plays noticeably higher than neutral pitch 1.0, and scrolling down plays
        // lower.
        return up ? 1.25F : 0.85F;
    }

    /**
     * Throws before any sound is looked up or played when the caller is off the client main
     * thread.
     */
    private static void requireThread() {
        if (!Minecraft.getInstance().isSameThread()) {
            throw new IllegalStateException("界面音效必须在客户端主线程调用");
        }
    }

    private static void play(SoundEvent event, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, pitch, volume));
    }

    @FunctionalInterface
    interface Playback {
        void play(SoundEvent sound, float pitch, float volume);
    }
}
