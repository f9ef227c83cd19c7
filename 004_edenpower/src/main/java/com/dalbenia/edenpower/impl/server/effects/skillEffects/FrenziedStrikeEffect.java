/*
 * Shortens the invulnerability window a player's hit leaves on the target. Each level up to the
 * active one makes an independent roll against its own percentage, and only the number of
 * successes matters. The client is notified on the same condition that changes the ticks.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Passive {@code frenzied_strike}: on a player's hit, rolls {@code iframe_chance} once per level up to the
 * active level. Starting from the vanilla 20 invulnerability ticks, each success removes 2 ticks.
 */
public class FrenziedStrikeEffect extends SkillBehavior {

    private static final int VANILLA_POST_HIT_INVULNERABILITY_TICKS = 20;
    private static final int REDUCTION_TICKS_PER_PROC = 2;

    @Override
    public void onPlayerAttack(LivingIncomingDamageEvent event, ServerPlayer player, int lvl, SkillView skill) {
        // Hits already cancelled by an earlier handler are left untouched.
        if (event.isCanceled()) return;

        ValueSet chance = skill.getValueSet("iframe_chance");
        if (chance == null) return;

        RandomSource random = player.getRandom();
        int procs = 0;
        // Example: at lvl 3 with chances of 10, 20 and 30, three rolls are made at 0.1, 0.2 and
        // 0.3, and two successes give 20 - 4 = 16 ticks.
        for (int activeLevel = 1; activeLevel <= lvl; activeLevel++) {
            float chancePct = chance.getValue(activeLevel);
            if (chancePct > 0 && random.nextFloat() < chancePct / 100f) procs++;
        }
        // Without any success the vanilla invulnerability stays and no notification is sent.
        if (procs <= 0) return;
        int invulnTicks = VANILLA_POST_HIT_INVULNERABILITY_TICKS
                - (procs * REDUCTION_TICKS_PER_PROC);
        // Ten or more successes would go below zero, so the value is clamped to 0.
        event.setInvulnerabilityTicks(Math.max(0, invulnTicks));

        notifyClient(player, skill);
    }

    @Override
    public int getPriority() { return -10; }
}
