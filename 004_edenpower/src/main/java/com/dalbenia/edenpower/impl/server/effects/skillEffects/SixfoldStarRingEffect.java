/*
 * Handles incoming damage for the resistance skill. When a player whose ring still holds swords is
 * hit by another entity, the damage is cut by the level's percent (or cancelled at 100) and
 * SixfoldStarRingTracker spends one sword to counterattack. With no swords and no active cooldown,
 * the hit instead summons a fresh ring and notifies the client. Logout and death clear the
 * player's ring state.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.skills.active.ActiveSkillUnlockEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Resistance skill: a hit from an attacker summons the six-sword star ring;
 *  while swords remain, each hit is reduced and consumes one sword to
 *  counterattack the attacker. */
public class SixfoldStarRingEffect extends SkillBehavior {

    public static final String SKILL_ID = "resistance";
    /** Percent damage reduction applied while the ring holds swords. */
    public static final String REDUCTION = "damage_resistance";

    @Override
    public int getPriority() {
        return -1;
    }

    @Override
    public void onIncomingDamage(LivingIncomingDamageEvent event, ServerPlayer player, int lvl, SkillView skill) {
        // A cancelled or zero-damage hit neither spends a sword nor summons the ring.
        if (event.isCanceled() || event.getAmount() <= 0) {
            return;
        }
        // The causing entity, such as an arrow's shooter, is preferred over the direct entity.
        // Damage with neither entity, or dealt by the player to themselves, never triggers the
        // ring.
        Entity attacker = event.getSource().getEntity();
        if (attacker == null)
            attacker = event.getSource().getDirectEntity();
        if (attacker == null || attacker == player)
            return;
        ValueSet reduction = skill.getValueSet(REDUCTION);
        if (reduction == null)
            return;
        // The percent is read at the player's level. A non-positive value means this level grants
        // nothing, so the ring is not summoned either.
        float chance = reduction.getValue(lvl);
        if (chance <= 0) {
            return;
        }

        // Damage tagged as bypassing resistance skips both the reduction and the summon.
        if (event.getSource().is(DamageTypeTags.BYPASSES_RESISTANCE)) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        // swords() zeroes a ring whose duration has passed. An expired ring therefore counts as
        // empty here and the hit falls through to the cooldown branch.
        if (SixfoldStarRingTracker.swords(player) > 0) {
            if (event.getAmount() <= 0) {
                return;
            }
            if (chance >= 100) {
                event.setCanceled(true);
            } else {
                // Example: a chance of 25 turns an 8.0 hit into 8 * 0.75 = 6.0.
                event.setAmount(event.getAmount() * (1 - chance / 100f));
            }
            // Every reduced hit spends one sword and advances progress toward the "eldritch_orb"
            // unlock.
            SixfoldStarRingTracker.consumeOne(player, now, attacker, lvl);
            ActiveSkillUnlockEvents.advance(player, "eldritch_orb");
        } else if (!SixfoldStarRingTracker.isCoolingDown(player, now)) {
            SixfoldStarRingTracker.summon(player, now);
            notifyClient(player, skill);
        }
    }

    @Override
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event, ServerPlayer player, int lvl, SkillView skill) {
        SixfoldStarRingTracker.clear(player);
    }

    @Override
    public void onPlayerDeath(LivingDeathEvent event, ServerPlayer player, int lvl, SkillView skill) {
        SixfoldStarRingTracker.clear(player);
    }
}
