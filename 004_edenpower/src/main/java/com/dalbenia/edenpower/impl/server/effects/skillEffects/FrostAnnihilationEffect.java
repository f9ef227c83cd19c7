package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.effects.SoulLanternTracker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Passive {@code frost_annihilation}: damage to an <em>unlit</em> target rolls {@code proc_chance} once per
 * level up to the active level. Any success lights the target's soul lantern through {@link SoulLanternTracker}.
 */
public class FrostAnnihilationEffect extends SkillBehavior {

    @Override
    public void onPlayerDealtDamage(LivingDamageEvent.Pre event, ServerPlayer player, int lvl, SkillView skill) {
        // Ignore zero damage and the lantern's own damage.
        if (event.getNewDamage() <= 0) return;
        // Skipping lantern damage stops a lantern hit from rolling a new lantern.
        if (SoulLanternTracker.isSoulLanternDamage(event.getSource())) return;

        ValueSet proc = skill.getValueSet("proc_chance");
        if (proc == null) return;
        LivingEntity target = event.getEntity();
        // An already lit target is skipped before any roll.
        if (SoulLanternTracker.isLit(target)) return;
        // A target under the relight lock cannot be lit again until the lock expires.
        if (SoulLanternTracker.isRelightLocked(target)) return;
        RandomSource random = player.getRandom();
        boolean success = false;
        // One roll per level, and a single success is enough. The loop does not stop early, so
        // every level with a chance above zero still draws.
        for (int activeLevel = 1; activeLevel <= lvl; activeLevel++) {
            float chance = proc.getValue(activeLevel);
            if (chance > 0 && random.nextFloat() < chance / 100f) success = true;
        }
        if (!success) return;

        // Receives the active level, not the number of successes.
        SoulLanternTracker.onLanternLit(target, player, lvl);
        notifyClient(player, skill);
    }
}
