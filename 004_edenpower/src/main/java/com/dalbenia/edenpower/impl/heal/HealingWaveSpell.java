/*
 * Defines the Healing Wave active skill: definition() builds its SpellDefinition from per-level
 * value tables plus an unlock entry, while the nested TargetHealing supplies targeting and casting
 * to the spell system. Eating a golden or enchanted golden apple on the server advances its
 * unlock. A cast resolves a living target in the caster's level, heals it by the level's
 * configured amount, awards proficiency, and plays hearts and a sound. Each numeric value is read
 * through SpellValues, with the constants here as defaults and fixed clamps as bounds.
 */
package com.dalbenia.edenpower.impl.heal;

import com.dalbenia.edenpower.impl.combat.targeting.SpellTargets;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.skills.active.SpellDefinition;
import com.dalbenia.edenpower.impl.server.skills.active.SpellProgression;
import com.dalbenia.edenpower.impl.server.skills.active.SpellUnlockService;
import com.dalbenia.edenpower.impl.server.skills.active.SpellValues;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillCastType;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;
import com.dalbenia.edenpower.impl.spell.ActiveSkillValueTables;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

/**
 * 治疗波：目标选择、适用性校验、有限治疗、反馈和解锁。
 */
@EventBusSubscriber(modid = "eden_power")
public final class HealingWaveSpell {
	/**
	 * Also the key for SpellValues lookups, unlock progress and proficiency awards.
	 */
	public static final String ID = "eden_power:healing/wave";
	public static final String ICON = "eden_power:textures/gui/spells/healing_wave.png";
	public static final int MAX_LEVEL = 5;
	private static final String LANG = "skill.eden_power.healing.wave";
	private static final String UNIT_HEALTH = "skill.eden_power.unit.health";
	private static final String UNIT_SECONDS = "skill.eden_power.unit.seconds";
	private static final String UNIT_MANA = "skill.eden_power.unit.mana";
	private static final float MANA_BASE = 50.0F;
	private static final float COOLDOWN_SECONDS = 20.0F;
	private static final float CAST_SECONDS = 1.0F;
	/**
	 * These constants feed both the value table and the fallback in tryCast, so both should change
	 * together.
	 */
	private static final float HEALING_BASE = 4.0F, HEALING_GROWTH = 0.5F;

	private HealingWaveSpell() {
	}

	public static SpellDefinition definition() {
		// The map keys must match requiredValueKeys and the keys passed to SpellValues.
		return SpellDefinition.of(new TargetHealing(), ICON, LANG + ".displayName", LANG + ".description", Map.of(
				"healing", scaling(HEALING_BASE, HEALING_GROWTH, UNIT_HEALTH),
				"cooldown_seconds", constant(COOLDOWN_SECONDS, UNIT_SECONDS),
				"mana_cost", scaling(MANA_BASE, 0.2F, UNIT_MANA),
				"cast_seconds", constant(CAST_SECONDS, UNIT_SECONDS)))
				.withUnlock(LANG + ".unlock", 3);
	}

	/** 吃下金苹果或附魔金苹果推进治疗波的解锁进度。 */
	@SubscribeEvent
	public static void onEat(LivingEntityUseItemEvent.Finish event) {
		// Only server players count, so client-side item-use events do nothing.
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		if (event.getItem().is(Items.GOLDEN_APPLE) || event.getItem().is(Items.ENCHANTED_GOLDEN_APPLE))
			SpellUnlockService.advanceUnlock(player, ID);
	}

	private static ValueSet scaling(float base, float growth, String unit) { return ActiveSkillValueTables.linear(MAX_LEVEL, base, growth, unit); }
	/**
	 * A constant is a linear table with zero growth.
	 */
	private static ValueSet constant(float value, String unit) { return scaling(value, 0.0F, unit); }

	private static final class TargetHealing implements ActiveSkill {
		@Override
		public String id() {
			return ID;
		}

		@Override
		public int maximumLevel() {
			return MAX_LEVEL;
		}

		@Override
		public ActiveSkillCastType castType() {
			return ActiveSkillCastType.CHARGED;
		}

		@Override
		public boolean locksOptionalTarget() {
			return true;
		}

		/** 治疗技能需要在友方间选择，因此启用瞄准辅助。 */
		@Override
		public boolean usesAimAssist() {
			return true;
		}

		/** 只接受与施法者同一维度、存活、可选中且不是施法者本人的生物。 */
		@Override
		public boolean acceptsCastTarget(Entity caster, Entity target) {
			Entity root = SpellTargets.root(target);
			// All checks apply to SpellTargets.root of the target, not to the raw entity that was
			// hit.
			return root instanceof LivingEntity living && root != caster && caster != null
					&& root.level() == caster.level() && living.isAlive() && !root.isRemoved()
					&& !root.isSpectator() && SpellTargets.pickable(root);
		}

		/** 施法者满血且准星点到可接受的目标时治疗该目标，否则治疗施法者。 */
		@Override
		public Entity selectCastTarget(Entity caster, Entity aimed) {
			if (!(caster instanceof LivingEntity living))
				return null;
			// The negated comparison treats any health that is not below maximum as full. A caster
			// at 20/20 aiming at a valid ally heals the ally, while a caster at 19/20 always heals
			// themself.
			if (!(living.getHealth() < living.getMaxHealth()) && acceptsCastTarget(caster, aimed))
				return SpellTargets.root(aimed);
			return caster;
		}

		@Override
		public Set<String> requiredValueKeys() {
			return Set.of("healing", "cooldown_seconds", "mana_cost", "cast_seconds");
		}

		@Override
		public int cooldownTicks(int level) {
			// Seconds are converted at 20 ticks per second and clamped to 0–3600 s; the default of
			// 20 s gives 400 ticks.
			return Math.round(SpellValues.value(ID, "cooldown_seconds", level, COOLDOWN_SECONDS, 0.0F, 3600.0F) * 20.0F);
		}

		@Override
		public int castTimeTicks(int level) {
			// The default of 1 s gives 20 ticks; configured values are clamped to 0–60 s.
			return Math.round(SpellValues.value(ID, "cast_seconds", level, CAST_SECONDS, 0.0F, 60.0F) * 20.0F);
		}

		@Override
		public float manaCost(int level) {
			return SpellValues.value(ID, "mana_cost", level, ActiveSkillScaling.levelValue(MANA_BASE, 0.2F, level, MAX_LEVEL), 0.0F, 10000.0F);
		}

		@Override
		public void cast(ServerPlayer player, int level) {
			// An untargeted cast heals the caster.
			tryCast(player, player, level);
		}

		@Override
		public void castOnTarget(ServerPlayer player, Entity target, int level) {
			tryCast(player, target, level);
		}

		@Override
		public boolean tryCast(ServerPlayer player, Entity target, int level) {
			// A null target falls back to the caster.
			Entity aimed = target == null ? player : SpellTargets.root(target);
			// An invalid target returns false with no heal, proficiency or effect.
			if (!(aimed instanceof LivingEntity living) || !living.isAlive() || living.isRemoved()
					|| living.isSpectator() || living.level() != player.level()) return false;
			living.heal(SpellValues.value(ID, "healing", level, ActiveSkillScaling.levelValue(
					HEALING_BASE, HEALING_GROWTH, level, MAX_LEVEL), 0.0F, 1000.0F));
			SpellProgression.awardProficiency(player, ID);
			playHealEffect(living);
			return true;
		}
	}

	/** 在受治疗者身上播放爱心粒子和升级音效。 */
	private static void playHealEffect(LivingEntity target) {
		// The cast is valid because tryCast has already checked that the target shares the server
		// player's level.
		ServerLevel level = (ServerLevel) target.level();
		// Six heart particles spread around a point one block above the target's feet.
		level.sendParticles(ParticleTypes.HEART, target.getX(), target.getY() + 1.0D, target.getZ(),
				6, 0.35D, 0.45D, 0.35D, 0.02D);
		// Passing null as the player means every nearby player hears the sound, the caster
		// included.
		level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_LEVELUP,
				SoundSource.PLAYERS, 0.6F, 1.4F);
	}
}
