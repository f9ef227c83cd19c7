/*
 * Plays the falling sound from a meteor's rendered position and moves the source with it on each
 * unpaused tick; it stops when the level changes, the player is gone or the meteor stops reporting
 * falling, and finish lets the meteor stop it early.
 */
package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.impl.server.active.SoundRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Local falling sound for one meteor visual. The origin follows the meteor's current position each tick.
 */
public final class MeteorFallSound extends AbstractTickableSoundInstance {

	private final ClientLevel level;
	private final MeteorStrikeClient.Meteor meteor;

	public MeteorFallSound(ClientLevel level, MeteorStrikeClient.Meteor meteor) {
		super(SoundRegistry.METEOR_FALL.get(), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
		this.level = level;
		this.meteor = meteor;
		this.looping = false;
		this.delay = 0;
		this.relative = false;
		this.volume = MeteorStrikeClient.IMPACT_VOLUME;
		this.attenuation = Attenuation.LINEAR;
		this.pitch = 1.0F;
		// Sets the position before the first play, so the sound does not start from the origin.
		update();
	}

	private void update() {
		// A partial tick of 1.0 yields the current position rather than the previous one.
		Vec3 pos = meteor.renderPos(1.0F);
		this.x = pos.x;
		this.y = pos.y;
		this.z = pos.z;
	}

	@Override
	public boolean canStartSilent() {
		// Lets the engine start this sound even when its computed volume is zero, instead of
		// skipping it.
		return true;
	}

	@Override
	public void tick() {
		Minecraft client = Minecraft.getInstance();
		// Because isFalling turns false once the meteor is retired or reaches its duration, the
		// sound ends at impact.
		if (client.level != level || client.player == null || !meteor.isFalling()) {
			finish();
			return;
		}
		if (!client.isPaused())
			update();
	}

	public void finish() {
		stop();
	}
}
