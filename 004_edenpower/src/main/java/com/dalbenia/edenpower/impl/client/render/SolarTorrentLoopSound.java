/*
 * Plays a looping sound that follows a solar torrent caster. The constructor sets looping, zero
 * delay, a fixed pitch and linear attenuation, then calls update once so volume and position are
 * set before the first tick. Each tick stops the sound if the client level changed, if the caster
 * died or was removed, or if the entry's caster id no longer resolves to this same entity.
 * Otherwise, unless the game is paused, it refreshes volume from the entry and the game time,
 * moves the sound to the caster, and stops once volume reaches 0.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.util.ActiveSkillAudio;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * 日珥狂流持续期间跟随施法者的循环音效；施法者消失、离开当前世界或音量降到 0 时停止。
 */
public final class SolarTorrentLoopSound extends AbstractTickableSoundInstance {

    static final float PITCH = 1.25F;

    private final ClientLevel level;
    private final LivingEntity caster;
    private final SolarTorrentVisualState.Entry entry;

    public SolarTorrentLoopSound(
            ClientLevel level,
            LivingEntity caster,
            SolarTorrentVisualState.Entry entry) {

        super(
                ActiveSkillAudio.BEACON_AMBIENT.get(),
                SoundSource.PLAYERS,
                SoundInstance.createUnseededRandom());

        this.level = level;
        this.caster = caster;
        this.entry = entry;

        this.looping = true;
        this.delay = 0;
        this.pitch = PITCH;
        this.attenuation = Attenuation.LINEAR;

        update();
    }

    @Override
    public void tick() {

        Minecraft minecraft =
                Minecraft.getInstance();

        if (
                minecraft.level != level
                        || !caster.isAlive()
                        || caster.isRemoved()
                        || level.getEntity(entry.payload().casterId()) != caster
        ) {
            stop();
            return;
        }

        // While paused, position and volume are frozen, but the stop checks above still run.
        if (!minecraft.isPaused()) {
            update();
        }
    }

    private void update() {

        volume = entry.soundVolume(level.getGameTime());

        x = caster.getX();
        // The sound sits 0.23 below the caster's eye height.
        y = caster.getEyeY() - 0.23D;
        z = caster.getZ();

        // The volume comes from game time, so once the entry's volume falls to 0 the sound ends
        // for good.
        if (volume <= 0.0F) {
            stop();
        }
    }

    /**
     * 立即停止音效。
     */
    public void finish() {
        // Gives outside callers access to stop(), which is protected in the base sound class.
        stop();
    }
}
