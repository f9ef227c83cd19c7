/*
 * Client-side water walking for the local player: each tick it gates on the wave_stride skill,
 * asks WaterWalkingEffect.resolve where the surface is, and then either hands movement back to
 * vanilla or holds the player on the surface. While holding, it spends one tick of the cached
 * walking budget, applies the bob, and drives footstep sounds and sprint splash particles from
 * accumulated walk distance. The suspend flag returned by one resolve call is fed into the next,
 * so the order of ticks matters.
 */
package com.dalbenia.edenpower.impl.client.events;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.server.active.SoundRegistry;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.WaterWalkingEffect;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** 水面行走的客户端呈现：水面支撑 + 脚步音效与飞溅粒子。 */
@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public class WaterWalkingClient {

	/** 上一 tick 的支撑判定是否要求暂停；下一 tick 传回 {@link WaterWalkingEffect#resolve}。 */
	private static boolean suspended = false;

	// ---- 脚步音效（每行走 1.0 格播一次 footstep）----
	private static final float STEP_DISTANCE = 1.0F;
	private static final float WALK_VOLUME = 0.35F;
	private static final float SPRINT_VOLUME = 1.0F;
	/** 行走比奔跑音调更高。 */
	private static final float WALK_PITCH = 1.1F;
	private static final float SPRINT_PITCH = 1.0F;
	private static final float PITCH_JITTER = 0.24F;
	/** 奔跑时每次迈步飞溅的水粒子数。 */
	private static final int SPRINT_PARTICLE_COUNT = 8;

	// ---- 脚步状态（纯呈现层）----
	private static float stepDistance = 0;
	private static float lastWalkDist = 0;
	private static boolean hasWalkDist = false;
	private static SoundInstance lastFootstep;

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		// Other players' tick events are ignored.
		if (!(event.getEntity() instanceof LocalPlayer player)) return;

		// A skill level of 0 or a disabled skill releases the hold flag every tick, so switching
		// the skill off mid-walk drops the player.
		if (ClientCache.getSkillLevel("wave_stride") <= 0 || !ClientCache.isSkillEnabled("wave_stride")) {
			suspended = false;
			resetFootsteps();
			WaterWalkingEffect.setHolding(player, false); // 未习得 / 未启用：清接管旗标
			return;
		}

		WaterWalkingEffect.Support s = WaterWalkingEffect.resolve(player, suspended);

		// 落地：交还原版，补满水面行走额度、丢弃脚步历史
		if (s.solidGround()) {
			suspended = false;
			WaterWalkingEffect.setHolding(player, false);
			// Touching solid ground refills the budget to its maximum.
			ClientCache.setWaterWalkRemaining(ClientCache.getWaterWalkMaxTicks());
			resetFootsteps();
			return;
		}

		// 暂停 / 无可踩水面 / 不能踩当前流体 / 额度耗尽：不接管
		suspended = s.suspend();
		if (suspended || Double.isNaN(s.surface())
				|| !WaterWalkingEffect.canWalkOnFluid(player)
				|| ClientCache.getWaterWalkRemaining() <= 0) {
			WaterWalkingEffect.setHolding(player, false);
			resetFootsteps();
			return;
		}

		WaterWalkingEffect.applySupport(player, s.surface());
		WaterWalkingEffect.setHolding(player, true);
		// Each held tick costs 1, so a budget of 40 allows 40 ticks of holding before the check
		// above refuses further holds.
		ClientCache.setWaterWalkRemaining(ClientCache.getWaterWalkRemaining() - 1);
		WaterWalkingEffect.applyGroundBob(player);
		playFootstep(player);
	}

	/** 丢弃脚步历史与累计行程，避免续行瞬间补一串脚步。 */
	private static void resetFootsteps() {
		stepDistance = 0;
		hasWalkDist = false;
	}

	/** 行走脚步：累计行程，每过 {@link #STEP_DISTANCE} 格播一次 footstep。 */
	private static void playFootstep(LocalPlayer player) {
		float walkDist = player.walkDist;
		if (!hasWalkDist) {
			lastWalkDist = walkDist;
			hasWalkDist = true;
			// After any reset the first held tick only records a baseline, so distance walked
			// while not held is never counted as steps.
			return; // 首帧仅记基准，不放
		}
		float delta = walkDist - lastWalkDist;
		lastWalkDist = walkDist;
		if (delta <= 0) return; // 未移动不累计
		stepDistance += delta;
		if (stepDistance < STEP_DISTANCE) return;
		// The remainder carries over: two ticks of 0.6 give 1.2, one step plays, and 0.2 remains
		// toward the next.
		stepDistance -= STEP_DISTANCE;

		Minecraft mc = Minecraft.getInstance();
		RandomSource random = player.getRandom();
		boolean sprinting = player.isSprinting();

		// 奔跑时上一声尚未播完则跳过
		if (sprinting && lastFootstep != null && mc.getSoundManager().isActive(lastFootstep)) return;

		SoundEvent sound = sprinting ? SoundRegistry.WATER_WALK_SPRINT.get() : SoundRegistry.WATER_WALK_STEP.get();
		float volume = sprinting ? SPRINT_VOLUME : WALK_VOLUME;
		float basePitch = sprinting ? SPRINT_PITCH : WALK_PITCH;
		// The two random floats differ by less than 1, so walking pitch stays within about 0.836
		// to 1.364 and sprinting within 0.76 to 1.24.
		float pitch = basePitch * (1 + (random.nextFloat() - random.nextFloat()) * PITCH_JITTER);

		SoundInstance footstep = new SimpleSoundInstance(sound, SoundSource.PLAYERS, volume, pitch, random,
				player.getX(), player.getY(), player.getZ());
		mc.getSoundManager().play(footstep);
		// Only sprint sounds are tracked, so walking steps never block one another.
		if (sprinting) lastFootstep = footstep;
			if (sprinting) spawnSprintParticles(player);
	}

	/**
	 * 奔跑时脚下飞溅的 {@link ParticleTypes#SPLASH} 粒子：在碰撞箱宽度内随机散布，
	 * 水平速度 = 玩家水平运动的反向 × 4，竖直速度 1.5。纯客户端。
	 */
	private static void spawnSprintParticles(LocalPlayer player) {
		// 受配置开关控制；关则跳过（脚步音效不受影响）
		if (!Config.WAVE_STRIDE_PARTICLES.get()) return;
		RandomSource random = player.getRandom();
		Vec3 motion = player.getDeltaMovement();
		float width = player.getBbWidth();
		// Particles start 0.1 above the feet; with motion.x 0.2 the splash flies at x velocity
		// -0.8, opposite the run.
		double baseY = player.getY() + 0.1D;
		for (int i = 0; i < SPRINT_PARTICLE_COUNT; i++) {
			double px = player.getX() + (random.nextDouble() - 0.5D) * width;
			double pz = player.getZ() + (random.nextDouble() - 0.5D) * width;
			player.level().addParticle(ParticleTypes.SPLASH, px, baseY, pz, motion.x * -4.0D, 1.5D, motion.z * -4.0D);
		}
	}

	/** 断开连接时彻底收敛：清脚步历史、撤下接管旗标。 */
	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		suspended = false;
		resetFootsteps();
		// The last sprint sound is forgotten only here, so its overlap check survives ordinary
		// resets.
		lastFootstep = null;
		LocalPlayer player = event.getPlayer();
		if (player != null) WaterWalkingEffect.setHolding(player, false);
	}
}
