package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.impl.particle.MeteorStrikeParticles;
import com.dalbenia.edenpower.impl.util.ActiveSkillAudio;
import com.dalbenia.edenpower.network.SMeteorStrikeMeteorPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Purely visual mirror of meteors synchronised from the server. The client records
 * the fall endpoints and advances the trajectory itself in game-time steps, while the
 * server stays the source of truth.
 */
public final class MeteorStrikeClient {

	private static final List<Meteor> METEORS = new ArrayList<>();
	/**
	 * Ids are kept in insertion order so that remember() can evict the oldest one first.
	 */
	private static final Set<Integer> LAUNCHED = new LinkedHashSet<>();
	private static final Set<Integer> IMPACTED = new LinkedHashSet<>();
	public static final float IMPACT_VOLUME = 2.0F;
	public static final float IMPACT_PITCH = 0.85F;
	private static ClientLevel currentLevel;

	private MeteorStrikeClient() {
	}

	public static void acceptMeteor(SMeteorStrikeMeteorPayload payload) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		bindLevel(level);
		// Mode 3 is handled before the IMPACTED check because it is the path that records an
		// impact.
		if (payload.mode() == 3) {
			acceptImpact(payload, level);
			return;
		}
		// After an impact, late preview or launch packets for that id are dropped so the meteor
		// cannot reappear.
		if (IMPACTED.contains(payload.meteorId()))
			return;
		if (payload.mode() == 2) {
			for (Meteor meteor : METEORS) {
				// Only a preview fades; a meteor that is already falling ignores mode 2.
				if (meteor.id == payload.meteorId() && meteor.phase == Meteor.PHASE_PREVIEW) {
					meteor.beginFadeOut();
				}
			}
			return;
		}
		if (payload.mode() != 0 && payload.mode() != 1) {
			return;
		}
		// A falling duplicate snapshot is an idempotent keyframe: an older update
		// that arrives after the launch simply does not replace the locked path.
		if (LAUNCHED.contains(payload.meteorId()))
			return;
		// Keep the spin start of an earlier entry, so re-sending a preview or launching it does
		// not restart the spin.
		long spinStartGameTime = payload.stateGameTime();
		for (Meteor existing : METEORS) {
			if (existing.id == payload.meteorId()) {
				spinStartGameTime = existing.spinStartGameTime;
				break;
			}
		}
		removeMeteor(payload.meteorId());
		if (payload.mode() == 0) {
			METEORS.add(new Meteor(payload.meteorId(), payload.stateGameTime(), payload.start(), payload.impact(),
					payload.ticks(), Meteor.PHASE_PREVIEW, spinStartGameTime));
		} else {
			// Freeze the launch gate in the same instant the preview is replaced.
			// If the first fall frame already reaches the future it finishes here
			// synchronously rather than waiting for another latency interval.
			remember(LAUNCHED, payload.meteorId());
			Meteor meteor = new Meteor(payload.meteorId(), payload.stateGameTime(), payload.start(), payload.impact(),
					payload.ticks(), Meteor.PHASE_FALLING, spinStartGameTime);
			// A null level emits no particles. If the fall already ends here, the meteor is never
			// added and no sound starts, but its id stays in LAUNCHED.
			if (meteor.advanceTo(null, level.getGameTime()))
				return;
			METEORS.add(meteor);
			meteor.startFallSound(level);
		}
	}

	/** Impact has a server-generated id; a repeated copy is ignored. */
	private static void acceptImpact(SMeteorStrikeMeteorPayload payload, ClientLevel level) {
		// A duplicate impact returns early, so the sound plays at most once per remembered id.
		if (!remember(IMPACTED, payload.meteorId()))
			return;
		removeMeteor(payload.meteorId());
		Minecraft client = Minecraft.getInstance();
		Vec3 pos = payload.impact();
		// The meteor is removed even without a player; only the sound is skipped.
		if (client.player == null)
			return;
		client.getSoundManager().play(new LightningStrikeSound(ActiveSkillAudio.GENERIC_EXPLODE.get(), level, pos,
				IMPACT_VOLUME, IMPACT_PITCH));
	}

	/**
	 * Returns false for an id already present. Holds at most 256 ids: adding a 257th evicts the
	 * oldest.
	 */
	private static boolean remember(Set<Integer> ids, int id) {
		if (!ids.add(id)) return false;
		if (ids.size() > 256) {
			ids.remove(ids.iterator().next());
		}
		return true;
	}

	private static void removeMeteor(int id) {
		METEORS.removeIf(meteor -> {
			if (meteor.id != id)
				return false;
			// Marks the meteor retired, so its sound reports it as no longer falling.
			meteor.stopFallSound();
			return true;
		});
	}

	public static void tick() {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			clearMeteors();
			currentLevel = null;
			return;
		}
		bindLevel(level);
		if (Minecraft.getInstance().isPaused())
			return;
		// Advance in fixed game-time steps instead of sampling current ping; packet
		// arrival time has no necessary relationship to the trajectory's age.
		Iterator<Meteor> iterator = METEORS.iterator();
		while (iterator.hasNext()) {
			Meteor meteor = iterator.next();
			if (meteor.advanceTo(level, level.getGameTime())) {
				meteor.stopFallSound();
				iterator.remove();
			}
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public static List<Meteor> meteors() {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			clear();
		} else {
			bindLevel(level);
		}
		return METEORS;
	}

	/** Disconnect must not leave a local meteor that nobody will ever animate or retire. */
	public static void clear() {
		clearMeteors();
		currentLevel = null;
	}

	private static void clearMeteors() {
		for (Meteor meteor : METEORS) {
			meteor.stopFallSound();
		}
		METEORS.clear();
		LAUNCHED.clear();
		IMPACTED.clear();
	}

	private static void bindLevel(ClientLevel level) {
		if (currentLevel == level) return;
		// A different level drops every meteor and id remembered from the previous one.
		clearMeteors();
		currentLevel = level;
	}

	/** One meteor's state, with prevPos so entity-style rendering can interpolate a smooth fall. */
	public static final class Meteor {
		static final int PHASE_PREVIEW = 0;
		static final int PHASE_FALLING = 1;
		static final int PHASE_FADING = 2;
		private static final int FADE_OUT_TICKS = 10;
		/**
		 * A preview stays fully shown for 40 ticks after its duration, then fades out on its own.
		 */
		private static final int HOLD_AFTER_FADE_IN = 40;
		final int id;
		private int phase;
		private final Vec3 start;
		private final Vec3 impact;
		private final int duration;
		private Vec3 prevPos;
		private Vec3 pos;
		private int age;
		private MeteorFallSound fallSound;
		private boolean retired;

		boolean isFalling() {
			return !retired && phase == PHASE_FALLING && age < duration;
		}

		float fallProgress() {
			return Math.clamp((float) age / (float) duration, 0.0F, 1.0F);
		}

		private void startFallSound(ClientLevel level) {
			// At most one sound per meteor, and only while it is falling.
			if (!isFalling() || fallSound != null)
				return;
			fallSound = new MeteorFallSound(level, this);
			Minecraft.getInstance().getSoundManager().play(fallSound);
		}

		private void stopFallSound() {
			retired = true;
			if (fallSound != null) {
				fallSound.finish();
				fallSound = null;
			}
		}

		private float fadeFromAlpha = 1.0F;
		private float fadeFromScale = 1.0F;
		private final long spinStartGameTime;
		private long stateGameTime;

		Meteor(int id, long stateGameTime, Vec3 start, Vec3 impact, int duration, int phase, long spinStartGameTime) {
			this.id = id;
			this.stateGameTime = stateGameTime;
			this.spinStartGameTime = spinStartGameTime;
			this.start = start;
			this.impact = impact;
			// A duration of at least 1 prevents division by zero in the progress calculations.
			this.duration = Math.max(1, duration);
			this.phase = phase;
			this.prevPos = start;
			this.pos = start;
		}

		public Vec3 renderPos(float partialTick) {
			return prevPos.lerp(pos, partialTick);
		}

		/** Age since the preview began, carried over when the preview is replaced by the fall. */
		public float spinAge(float partialTick) {
			// Clamped at zero when a rewind puts stateGameTime before spinStartGameTime.
			return Math.max(0L, stateGameTime - spinStartGameTime) + partialTick;
		}

		public float renderAlpha(float partialTick) {
			return switch (phase) {
				case PHASE_FALLING -> 1.0F;
				case PHASE_FADING -> fadeFromAlpha * (1.0F - progress(fadeProgress(partialTick)));
				default -> progress(previewProgress(partialTick));
			};
		}

		public float renderScale(float partialTick) {
			return switch (phase) {
				case PHASE_FALLING -> 1.0F;
				case PHASE_FADING -> fadeFromScale * (1.0F - 0.35F * progress(fadeProgress(partialTick)));
				// Scale grows from 0.35 to 1 over the duration of the preview.
				default -> 0.35F + 0.65F * progress(previewProgress(partialTick));
			};
		}

		private float previewProgress(float partialTick) {
			return Math.min(1.0F, (age + partialTick) / duration);
		}

		private float fadeProgress(float partialTick) {
			return Math.min(1.0F, (age + partialTick) / FADE_OUT_TICKS);
		}

		private static float progress(float t) {
			float clamped = Math.max(0.0F, Math.min(1.0F, t));
			// Smoothstep 3t²−2t³: t=0.25 gives 0.15625 and t=0.5 gives 0.5.
			return clamped * clamped * (3.0F - 2.0F * clamped);
		}

		void beginFadeOut() {
			if (phase == PHASE_FADING)
				return;
			// A retirement notice can arrive while the opening is still alive (an
			// aborted/superseded cast). Projecting age through `duration` from a
			// fresh age=0 would make the 0.35→1 growth jump mid-trajectory, so the
			// fade inherits the exact alpha and scale visible in this frame.
			fadeFromAlpha = Math.max(0.0F, Math.min(1.0F, progress(previewProgress(0.0F))));
			fadeFromScale = Math.max(0.0F, Math.min(1.0F, 0.35F + 0.65F * progress(previewProgress(0.0F))));
			phase = PHASE_FADING;
			// Age restarts so that the fade lasts FADE_OUT_TICKS from this moment.
			age = 0;
		}

		boolean advanceTo(ClientLevel level, long targetGameTime) {
			// Time may move backwards on a server rewind; resynchronise
			// instead of waiting until another packet arrives to produce a new age.
			if (targetGameTime < stateGameTime)
				stateGameTime = targetGameTime;
			while (stateGameTime < targetGameTime) {
				stateGameTime++;
				// Materialize trail particles only for the last step of this advance.
				// Intermediate game ticks are trajectory samples, not a burst of
				// synchronous visuals when the frame hitches or catches up.
				boolean finished = tickOnce(level, level != null && stateGameTime == targetGameTime);
				if (finished)
					return true;
			}
			return false;
		}

		private boolean tickOnce(ClientLevel level, boolean emitTrail) {
			prevPos = pos;
			age++;
			if (phase == PHASE_FALLING) {
				// The fall ends exactly at its duration, snapping to the impact point.
				if (age >= duration) {
					pos = impact;
					return true;
				}
				double t = (double) age / (double) duration;
				// Squared progress makes the fall accelerate: at age 5 of 10, t=0.5 covers 25% of
				// the path.
				pos = start.lerp(impact, t * t);
				if (emitTrail) emitTrail(level);
				return false;
			}
			if (phase == PHASE_FADING) {
				if (age >= FADE_OUT_TICKS)
					return true;
				// With a trail, a cloud puff appears every second fade tick.
				if (emitTrail && age % 2 == 0) {
					RandomSource random = level.getRandom();
					level.addParticle(ParticleTypes.CLOUD, pos.x + random.nextFloat() * 0.5 - 0.25,
							pos.y + random.nextFloat() * 0.5 - 0.25, pos.z + random.nextFloat() * 0.5 - 0.25,
							0.0, 0.02, 0.0);
				}
				return false;
			}
			// In preview, age keeps counting until duration + HOLD_AFTER_FADE_IN, which triggers
			// the fade.
			if (age >= duration + HOLD_AFTER_FADE_IN)
				beginFadeOut();
			return false;
		}

		private void emitTrail(ClientLevel level) {
			RandomSource random = level.getRandom();
			for (int i = 0; i < 6; i++) {
				level.addParticle(MeteorStrikeParticles.METEOR_FLAME.get(),
						pos.x + random.nextFloat() * 0.6 - 0.3,
						pos.y + random.nextFloat() * 0.6 - 0.3,
						pos.z + random.nextFloat() * 0.6 - 0.3,
						0.0, -0.01, 0.0);
			}
			if (age % 2 == 0) {
				level.addParticle(ParticleTypes.LARGE_SMOKE,
						pos.x + random.nextFloat() * 0.4 - 0.2,
						pos.y + random.nextFloat() * 0.4 - 0.2,
						pos.z + random.nextFloat() * 0.4 - 0.2,
						0.0, 0.02, 0.0);
			}
		}

	}
}
