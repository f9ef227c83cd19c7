/*
 * Plays a channel's draw sound as a tickable instance pinned at the door, with pitch 1.25 and
 * linear attenuation. It cuts itself off when the client level changes or the connection drops,
 * and freezes while paused. After 14 unpaused ticks, or on fadeOut, its volume eases to zero over
 * FADE_TICKS ticks and the sound stops.
 */
package com.dalbenia.edenpower.impl.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * The draw sound of a channel, pinned at the door and faded out rather than cut.
 */
final class SoulHomecomingDrawSound extends AbstractTickableSoundInstance {
    static final int FADE_TICKS = 6;

    private final ClientLevel level;
    private int age;
    private int fadeTicks = -1;
    private float fadeStartVolume;

    SoulHomecomingDrawSound(ClientLevel level, SoundEvent event, Vec3 center) {
        super(event, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
        this.level = level;
        this.volume = 1.0F;
        this.pitch = 1.25F;
        this.looping = false;
        this.attenuation = Attenuation.LINEAR;
        this.x = center.x;
        this.y = center.y;
        this.z = center.z;
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != level || mc.getConnection() == null) {
            stopImmediately();
            return;
        }
        if (mc.isPaused()) {
            return;
        }
        advance();
    }

    void advance() {
        if (this.isStopped()) {
            return;
        }
        // Starts fading on its own once it has played for 14 ticks.
        if (++age > 14) {
            fadeOut();
        }
        if (fadeTicks < 0) {
            return;
        }
        float progress = Math.clamp(++fadeTicks / (float) FADE_TICKS, 0.0F, 1.0F);
        // Smoothstep easing: at fadeTicks 3 progress is 0.5, so volume falls to half the start
        // volume.
        volume = fadeStartVolume * (1.0F - progress * progress * (3.0F - 2.0F * progress));
        if (fadeTicks >= FADE_TICKS) {
            stopImmediately();
        }
    }

    /**
     * Ignored once stopped or already fading, so the starting volume is captured once.
     */
    void fadeOut() {
        if (this.isStopped() || fadeTicks >= 0) {
            return;
        }
        fadeTicks = 0;
        fadeStartVolume = volume;
    }

    void stopImmediately() {
        volume = 0.0F;
        stop();
    }
}
