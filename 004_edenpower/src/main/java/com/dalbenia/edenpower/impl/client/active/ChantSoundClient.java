/*
 * Plays one positional chant sound per casting entity for a given number of ticks and stops it
 * when the chant ends or the caster becomes invalid. receive replaces any sound already playing
 * for that caster, tick removes stopped sounds from the map, and clear stops them all. Each
 * ChantSound follows its caster and takes its pitch from ChantAudioTiming for the elapsed ticks.
 */
package com.dalbenia.edenpower.impl.client.active;

import com.dalbenia.edenpower.impl.server.active.SoundRegistry;
import com.dalbenia.edenpower.impl.server.skills.active.ChantAudioTiming;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

public final class ChantSoundClient {
    /**
     * Keyed by caster entity id, so each caster has at most one chant sound.
     */
    private static final Map<Integer, ChantSound> SOUNDS = new HashMap<>();

    private ChantSoundClient() {}

    public static void receive(int casterId, int totalTicks) {
        Minecraft minecraft = Minecraft.getInstance();
        // The previous sound is stopped even when the new request is then rejected, so a
        // totalTicks of zero or less works as a stop message.
        ChantSound previous = SOUNDS.remove(casterId);
        if (previous != null) previous.finish();
        if (totalTicks <= 0 || minecraft.level == null) return;
        if (!(minecraft.level.getEntity(casterId) instanceof LivingEntity caster) || !caster.isAlive()) return;
        ChantSound sound = new ChantSound(minecraft.level, caster, totalTicks);
        SOUNDS.put(casterId, sound);
        minecraft.getSoundManager().play(sound);
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            clear();
            return;
        }
        // A sound is stopped either by its own tick or by the check here, and its entry is removed
        // once isStopped reports true.
        SOUNDS.values().removeIf(sound -> {
            if (sound.invalid(minecraft.level)) sound.finish();
            return sound.isStopped();
        });
    }

    public static void clear() {
        SOUNDS.values().forEach(ChantSound::finish);
        SOUNDS.clear();
    }

    private static final class ChantSound extends AbstractTickableSoundInstance {
        private final ClientLevel level;
        private final LivingEntity caster;
        private final int totalTicks;
        private final ChantAudioTiming.Playback playback;
        private int elapsed;

        private ChantSound(ClientLevel level, LivingEntity caster, int totalTicks) {
            // The sound event must be passed to super before any field is set, so the playback is
            // computed here to pick the sample and again for the field.
            super(SoundRegistry.chant(ChantAudioTiming.playback(totalTicks).sampleTicks()), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.level = level; this.caster = caster; this.totalTicks = totalTicks;
            this.playback = ChantAudioTiming.playback(totalTicks);
            this.pitch = ChantAudioTiming.pitchAt(playback, 0, totalTicks);
            this.looping = playback.looping();
            this.delay = 0;
            this.attenuation = Attenuation.LINEAR;
            updatePosition();
            this.volume = 2F;
        }

        private boolean invalid(ClientLevel currentLevel) {
            // Invalid when the client level changed, the caster was removed, died or became a
            // spectator, or its id now maps to another entity.
            return currentLevel != level || caster.isRemoved() || !caster.isAlive() || caster.isSpectator()
                    || level.getEntity(caster.getId()) != caster;
        }

        @Override
        public void tick() {
            Minecraft minecraft = Minecraft.getInstance();
            if (invalid(minecraft.level)) {
                finish();
                return;
            }
            // While paused, elapsed does not advance, so the chant's length is counted in unpaused
            // ticks.
            if (minecraft.isPaused()) return;
            // For example, with totalTicks 60 the sound finishes on the 60th unpaused tick, so
            // pitch is sampled for elapsed 1 through 59.
            if (++elapsed >= totalTicks) {
                finish();
                return;
            }
            updatePosition();
            pitch = ChantAudioTiming.pitchAt(playback, elapsed, totalTicks);
            volume = 2F;
        }

        private void updatePosition() {
            x = caster.getX();
            y = caster.getEyeY() - 0.2;
            z = caster.getZ();
        }

        private void finish() {
            // stop() marks the instance stopped so the map prune removes it, and the sound manager
            // call ends playback at once.
            stop();
            Minecraft.getInstance().getSoundManager().stop(this);
        }
    }
}
