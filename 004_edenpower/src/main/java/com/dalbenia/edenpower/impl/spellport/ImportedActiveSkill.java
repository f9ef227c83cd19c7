/*
 * Adapts one ImportedSkillSpec to the ActiveSkill interface. Numbers come from the skill catalog's
 * value sets by key and fall back to the spec's built-in values. Casting spawns a spec-specific
 * construct entity stamped with spell damage credit. Instant and charged casts go through tryCast.
 * The bone hand and storm specs instead create their construct in onChannelStart, track it per
 * player, and resolve it in tryFinishChannel, onChannelFinish or onChannelCancel.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.combat.targeting.ActiveSkillTargetingHelper;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.server.skills.active.SpellDamage;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillCastType;
import com.dalbenia.edenpower.impl.spell.ActiveSkillScaling;
import com.dalbenia.edenpower.impl.spell.ActiveSkillTargeting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class ImportedActiveSkill implements ActiveSkill {
	private final ImportedSkillSpec spec;
	/**
	 * One tracked hand and one tracked storm per player UUID; put replaces an older entry, and
	 * both the finish and cancel paths remove it.
	 */
	private final Map<UUID, BoneHandEntity> channelHands = new HashMap<>();
	private final Map<UUID, MinghaiStormEntity> channelStorms = new HashMap<>();

	public ImportedActiveSkill(ImportedSkillSpec spec) {
		this.spec = spec;
	}

	@Override public String id() { return spec.id; }
	@Override public int maximumLevel() { return spec.maxLevel; }
	@Override public int cooldownTicks(int level) {
		// Seconds are converted to ticks, so 1.5 s gives 30.
		return Math.round(this.value("cooldown_seconds", level, this.spec.cooldownSeconds) * 20.0F);
	}
	@Override public float manaCost(int level) { return this.value("mana_cost", level, this.spec.mana(level)); }
	@Override public float baseSpellDamage(int level) { return this.value("damage", level, this.spec.damage(level)); }
	@Override public int targetRange(int level) {
		float base = this.spec.range;
		// Shadow and dragon take their range from their own value helpers; blades gain one block
		// and bones two per level above 1, so blades with a base of 8 at level 3 reach 10. A
		// configured range key overrides all of this, and the result is at least 1.
		if (this.spec == ImportedSkillSpec.SHADOW) base = ShadowLurkValues.range(level);
		else if (this.spec == ImportedSkillSpec.DRAGON) base = FrostDragonValues.range(level);
		else if (this.spec == ImportedSkillSpec.BLADES) base += this.spec.clampLevel(level) - 1;
		else if (this.spec == ImportedSkillSpec.BONES) base += (this.spec.clampLevel(level) - 1) * 2.0F;
		return Math.max(1, Math.round(this.value("range", level, base)));
	}
	@Override public int castTimeTicks(int level) {
		// A spec with no cast time stays instant even if cast_seconds is configured.
		if (this.spec.castTicks == 0) return 0;
		return Math.round(this.value("cast_seconds", level, this.spec.castTicks / 20.0F) * 20.0F);
	}
	@Override public ActiveSkillCastType castType() {
		// Bones and storm always channel and then release, whatever their cast time.
		if (this.spec == ImportedSkillSpec.BONES || this.spec == ImportedSkillSpec.STORM) return ActiveSkillCastType.CHANNEL_RELEASE;
		return this.spec.castTicks > 0 ? ActiveSkillCastType.CHARGED : ActiveSkillCastType.INSTANT;
	}
	@Override public ActiveSkillTargeting targeting() {
		return this.spec == ImportedSkillSpec.STORM ? ActiveSkillTargeting.FREE : ActiveSkillTargeting.TARGETED;
	}
	@Override public boolean canCast(ServerPlayer player, int level) {
		// Blocked for spectators and while the caster is already lurking; the shadow skill also
		// cannot start while riding.
		return !player.isSpectator()
				&& !ShadowLurkManager.isLurking(player)
				&& (this.spec != ImportedSkillSpec.SHADOW || !player.isPassenger());
	}
	@Override public Set<String> requiredValueKeys() {
		// Lists the keys the catalog must define for this spec: shadow swaps damage for its lurk
		// tuning keys, and range and cast_seconds are required only when the spec's default is
		// nonzero. The set is returned as an immutable copy.
		Set<String> keys = new HashSet<>(Set.of("cooldown_seconds", "mana_cost"));
		if (this.spec == ImportedSkillSpec.SHADOW) keys.addAll(Set.of("lurk_seconds", "mana_restore", "attack_bonus", "buff_seconds"));
		else keys.add("damage");
		if (this.spec.range > 0) keys.add("range");
		if (this.spec.castTicks > 0) keys.add("cast_seconds");
		if (this.spec == ImportedSkillSpec.DRAGON) keys.addAll(Set.of(
				"aoe_radius_blocks", "slow_effect_percent", "slow_seconds", "roar_level", "roar_seconds"));
		if (this.spec == ImportedSkillSpec.BAT) keys.add("bite_count");
		if (this.spec == ImportedSkillSpec.BLADES) keys.add("blade_count");
		if (this.spec == ImportedSkillSpec.STORM) keys.add("named_targets");
		return Set.copyOf(keys);
	}

	private float value(String key, int level, float fallback) {
		// Reads the catalog value for this skill and level and falls back when the skill or key is
		// missing. A non-finite result also falls back and a negative one is clamped to 0, so -2
		// gives 0; the fallback itself is returned unclamped.
		SkillView skill = SkillCatalog.get().getISkill(this.id());
		ValueSet values = skill == null ? null : skill.getValueSet(key);
		float value = values == null ? fallback : values.getValue(level);
		return Float.isFinite(value) ? Math.max(0.0F, value) : fallback;
	}

	@Override public void onChannelStart(ServerPlayer player, Entity target, int level, int totalTicks) {
		if (this.spec == ImportedSkillSpec.STORM) {
			// The storm needs no target and is tracked only if the level accepted the spawn.
			var storm = new MinghaiStormEntity(player.serverLevel(), player, this.damage(player, level), this.namedTargets(level));
			if (spawn(player, storm, SpellDamage.credit(player, this.id()))) this.channelStorms.put(player.getUUID(), storm);
		} else if (this.spec == ImportedSkillSpec.BONES && target instanceof LivingEntity living && ImportedDamage.canHit(player, living)) {
			// The bone hand needs a hittable living target. beginChannel runs before spawning and
			// startHolding only after a successful spawn, so a rejected hand is neither tracked
			// nor started.
			var hand = new BoneHandEntity(player.serverLevel(), player, living, this.damage(player, level));
			hand.beginChannel();
			if (spawn(player, hand, SpellDamage.credit(player, this.id()))) {
				this.channelHands.put(player.getUUID(), hand);
				hand.startHolding();
			}
		}
	}

	@Override public void onChannelFinish(ServerPlayer player, Entity target, int level) {
		// The storm entry is only dropped, with no call on the storm; a tracked hand that still
		// exists is told to finish.
		this.channelStorms.remove(player.getUUID());
		var hand = this.channelHands.remove(player.getUUID());
		if (hand != null && !hand.isRemoved()) hand.finishChannel();
	}

	@Override public boolean tryFinishChannel(ServerPlayer player, Entity target, int level) {
		Entity construct = this.spec == ImportedSkillSpec.STORM ? this.channelStorms.get(player.getUUID())
				: this.channelHands.get(player.getUUID());
		// Success requires the construct to still exist in the caster's level. The entry is
		// cleared either way, so a second call finds nothing and fails.
		boolean success = construct != null && !construct.isRemoved() && construct.level() == player.level();
		this.onChannelFinish(player, target, level);
		return success;
	}

	@Override public void onChannelCancel(ServerPlayer player, int level) {
		// Each construct that still exists is told to cancel; removed ones are simply dropped.
		var storm = this.channelStorms.remove(player.getUUID());
		if (storm != null && !storm.isRemoved()) storm.cancelChannel();
		var hand = this.channelHands.remove(player.getUUID());
		if (hand != null && !hand.isRemoved()) hand.cancelChannel();
	}

	@Override public void cast(ServerPlayer player, int level) {
		// The storm is cast without a target; other specs use whatever the ray within targetRange
		// hits, which may be null, and tryCast then fails.
		Entity target = this.spec == ImportedSkillSpec.STORM ? null
				: ActiveSkillTargetingHelper.raycastTarget(player, this.targetRange(level));
		this.tryCast(player, target, level);
	}

	@Override public void castOnTarget(ServerPlayer player, Entity target, int level) { this.tryCast(player, target, level); }

	@Override public boolean tryCast(ServerPlayer player, Entity target, int level) {
		if (this.spec == ImportedSkillSpec.STORM) {
			// A storm cast outside a channel also skips the target check.
			return spawn(player, new MinghaiStormEntity(player.serverLevel(), player, this.damage(player, level), this.namedTargets(level)),
					SpellDamage.credit(player, this.id()));
		}
		// Every other spec needs a living target the caster may hit; sourceLevel is the level
		// clamped by the spec and feeds the constructors and default counts.
		if (!(target instanceof LivingEntity living) || !ImportedDamage.canHit(player, living)) return false;
		int sourceLevel = this.spec.clampLevel(level);
		var credit = SpellDamage.credit(player, this.id());
		ServerLevel world = player.serverLevel();
		return switch (this.spec) {
			// Bite count defaults to the clamped level, so level 3 gives 3 bites unless bite_count
			// is set.
			case BAT -> spawn(player, new SpellBatEntity(world, player, living, Math.round(this.value("bite_count", level, sourceLevel)), this.damage(player, level)), credit);
			case BONES -> {
				var hand = new BoneHandEntity(world, player, living, this.damage(player, level));
				boolean spawned = spawn(player, hand, credit);
				if (spawned) hand.startHolding();
				yield spawned;
			}
			case BLADES -> {
				// At least one blade is spawned; each gets its index and the total, and the cast
				// succeeds if any blade spawned.
				int count = Math.max(1, Math.round(this.value("blade_count", level, SwordRushEntity.bladeCountForLevel(sourceLevel))));
				boolean spawned = false;
				for (int i = 0; i < count; i++) {
					spawned |= spawn(player, new SwordRushEntity(world, player, living, sourceLevel, this.damage(player, level), i, count), credit);
				}
				yield spawned;
			}
			case DRAGON -> {
				var skill = SkillCatalog.get().getISkill(this.id());
				// Dragon values resolve through a lookup that yields null when the skill is absent
				// from the catalog. The roar plays at the target's position, with no player
				// excluded, and only after a successful spawn.
				var values = FrostDragonValues.resolve(sourceLevel, key -> skill == null ? null : skill.getValueSet(key));
				boolean spawned = spawn(player, new FrostMistDragonEntity(world, player, living, sourceLevel, this.damage(player, level), values), credit);
				if (spawned) world.playSound(null, living.getX(), living.getY(), living.getZ(),
						(SoundEvent) ModSounds.DRAGON_ROAR.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
				yield spawned;
			}
			case SHADOW -> {
				var skill = SkillCatalog.get().getISkill(this.id());
				var values = ShadowLurkValues.resolve(sourceLevel, key -> skill == null ? null : skill.getValueSet(key));
				// Success is read back from the lurk manager, so a begin that does not start
				// lurking reports false.
				ShadowLurkManager.begin(world, player, living, values);
				yield ShadowLurkManager.isLurking(player);
			}
			// Any remaining spec spawns nothing and fails.
			default -> false;
		};
	}

	private int namedTargets(int level) {
		// Defaults to 3 plus the clamped level, then bounds the result to 4..8: level 1 gives 4,
		// and level 6 gives 9, clamped to 8.
		return Math.clamp(Math.round(this.value("named_targets", level, 3 + this.spec.clampLevel(level))), 4, 8);
	}

	private float damage(ServerPlayer player, int level) {
		// Scales the base damage, which may be configured, by the caster's spell power attribute.
		return ActiveSkillScaling.spellDamage(this.baseSpellDamage(level),
				AttributeRegistry.safeValue(player, AttributeRegistry.SPELL_POWER));
	}

	private static boolean spawn(ServerPlayer player, Entity entity, SpellDamage.CastCredit credit) {
		((SpellConstruct) entity).setCastCredit(credit);
		return player.serverLevel().addFreshEntity(entity);
	}
}
