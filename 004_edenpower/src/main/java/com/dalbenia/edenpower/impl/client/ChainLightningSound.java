/*
 * Plays a one-shot positional sound at a fixed world point at volume 2, with a pitch derived from
 * a seed. It stops itself once 40 unpaused ticks have passed, or when the client level changes or
 * the player is gone.
 */
package com.dalbenia.edenpower.impl.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class ChainLightningSound extends AbstractTickableSoundInstance {

  public static final float HIT_GAIN = 2.0f;

  public static final float MIN_PITCH = 0.9f;
  public static final float MAX_PITCH = 1.1f;

  private final ClientLevel level;

  private int age;

  public ChainLightningSound(
      final SoundEvent sound, final ClientLevel level, final Vec3 position, final long pitchSeed) {
    // The same seed also seeds the instance's own RandomSource.
    super(sound, SoundSource.PLAYERS, RandomSource.create(pitchSeed));
    this.level = level;
    this.volume = HIT_GAIN;
    this.pitch = pitchForSeed(pitchSeed);
    this.x = position.x;
    this.y = position.y;
    this.z = position.z;
    this.relative = false;
    this.looping = false;
    this.attenuation = SoundInstance.Attenuation.LINEAR;
  }

  public static float pitchForSeed(final long seed) {
    // Pitch is deterministic per seed and lies in [0.9, 1.1).
    return MIN_PITCH + (MAX_PITCH - MIN_PITCH) * RandomSource.create(seed).nextFloat();
  }

  @Override
  public void tick() {
    final Minecraft mc = Minecraft.getInstance();
    // Compares level identity, so a level swap stops the sound.
    if (mc.level != level || mc.player == null) {
      stop();
      return;
    }
    // Ticks while paused do not count toward the 40-tick lifetime.
    if (mc.isPaused()) return;
    if (++age > 40) stop();
  }
}
