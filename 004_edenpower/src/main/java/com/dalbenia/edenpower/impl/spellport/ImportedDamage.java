/*
 * Shared damage helpers for spell constructs. They build a damage source that carries cast credit
 * when possible, check whether an owner may hit a target, and apply damage while reporting whether
 * it actually took effect.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.combat.targeting.SpellTargets;
import com.dalbenia.edenpower.impl.server.skills.active.SpellDamage;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class ImportedDamage {
	public static DamageSource source(Holder<DamageType> type, Entity construct, Entity owner) {
		// A credited spell source is built only when a player owns a construct carrying credit.
		// Otherwise the source is plain magic-type, with the construct as direct entity and the
		// owner as cause, and the requested type is not used.
		if (owner instanceof ServerPlayer player && construct instanceof SpellConstruct spell && spell.castCredit() != null) {
			return SpellDamage.source(type, construct, player, spell.castCredit());
		}
		return new DamageSource(construct.damageSources().magic().typeHolder(), construct, owner);
	}

	public static boolean canHit(Entity owner, LivingEntity target) {
		// A missing, dead or removed owner, or one in another level, can never hit; otherwise the
		// shared spell targeting rules decide.
		return owner != null && owner.isAlive() && !owner.isRemoved()
				&& owner.level() == target.level()
				&& SpellTargets.canHit(owner, target);
	}

	public static boolean hurtWithoutCooldown(LivingEntity target, DamageSource source, float damage) {
		// The source's causing entity is checked as the owner before any damage is applied.
		if (!canHit(source.getEntity(), target)) return false;
		// Health and absorption are summed so that damage soaked by absorption still counts. The
		// result is true only if that total fell, so a hit that is accepted but removes nothing
		// reports false.
		float before = target.getHealth() + target.getAbsorptionAmount();
		boolean result = SpellDamage.hurt(target, source, damage);
		return result && target.getHealth() + target.getAbsorptionAmount() < before;
	}

	private ImportedDamage() {
	}
}
