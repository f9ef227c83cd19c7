/*
 * A one-shot sound pinned to a world point with linear falloff; tick retires it once the client
 * switches to another level object or loses its player, or after a run of unpaused ticks.
 */
package com.dalbenia.edenpower.impl.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * 一次性的定点落雷音效,按原版 `LINEAR` 做距离衰减;离开所属世界、玩家不在或播放超过 240 tick 后停止。
 */
public final class LightningStrikeSound extends AbstractTickableSoundInstance {
	public static final double RANGE = 32.0D;
	// 固定声量,构造参数中的增益不参与计算。
	public static final float IMPACT_VOLUME = 2.0F;
	public static final float THUNDER_VOLUME = 2.0F;

	private final ClientLevel level;
	private int age;

	public LightningStrikeSound(SoundEvent sound, ClientLevel level, Vec3 pos, float gain, float pitch) {
		super(sound, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
		this.level = level;
		this.volume = 2.0F;
		this.pitch = pitch;
		this.x = pos.x;
		this.y = pos.y;
		this.z = pos.z;
		this.relative = false;
		this.looping = false;
		this.attenuation = Attenuation.LINEAR;
	}

	@Override
	public void tick() {
		Minecraft client = Minecraft.getInstance();
		if (client.level != level || client.player == null) {
			stop();
			return;
		}
		// Short-circuiting means age grows only on unpaused ticks, so the sound stops on the 241st
		// unpaused tick and paused time never counts.
		if (!client.isPaused() && ++age > 240)
			stop();
	}
}
