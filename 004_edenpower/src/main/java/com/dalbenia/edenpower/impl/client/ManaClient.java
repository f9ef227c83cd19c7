package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.ability.ManaPrediction;

import net.minecraft.client.Minecraft;

/**
 * Client view of mana. Delegates the actual prediction to [ManaPrediction].
 */
public final class ManaClient {

	/**
	 * One shared prediction for the whole client; every accessor below reads this same instance.
	 */
	private static final ManaPrediction prediction = new ManaPrediction();

	private ManaClient() {
	}

	public static void set(float value, float maximum, float regeneration) {
		prediction.set(value, maximum, regeneration);
	}

	/** Called once per client tick; passes whether a player is present and whether the game is paused. */
	public static void tick() {
		Minecraft mc = Minecraft.getInstance();
		boolean inWorld = mc != null && mc.player != null;
		// Paused is reported only while a player exists, so being out of a world never counts as a
		// pause.
		prediction.tick(inWorld, inWorld && mc.isPaused());
	}

	public static void clear() {
		prediction.clear();
	}

	public static boolean initialized() {
		return prediction.initialized();
	}

	public static float mana() {
		return prediction.mana();
	}

	public static float max() {
		return prediction.maximum();
	}

	public static float fraction() {
		return prediction.fraction();
	}
}
