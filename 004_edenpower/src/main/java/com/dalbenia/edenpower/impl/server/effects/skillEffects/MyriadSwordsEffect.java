/*
 * Turns a player's damaging hits into sword procs for MyriadSwordsTracker: a hit the tracker
 * accepts records the target, rolls per-level chances and queues the winning level, with a client
 * notice only when queuing succeeds; logout clears the player's tracker data.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class MyriadSwordsEffect extends SkillBehavior {

    public static final String SKILL_ID = "sword_shadow_focus";
    public static final String PROC_CHANCE = "sword_proc_chance";
    public static final String SWORD_DAMAGE = "sword_damage";

    @Override
    public void onPlayerDealtDamage(LivingDamageEvent.Pre event, ServerPlayer serverPlayer, int lvl, SkillView skill) {
        if (event.getNewDamage() <= 0f) return;
        if (!MyriadSwordsTracker.beginAttackProc(serverPlayer)) return;
        MyriadSwordsTracker.rememberTarget(serverPlayer, event.getEntity());

        ValueSet chances = skill.getValueSet(PROC_CHANCE);
        if (chances == null) return;
        RandomSource random = serverPlayer.getRandom();
        // Every level from 1 to lvl rolls against its own percent chance, and a later success
        // overwrites an earlier one, so the highest successful level wins; e.g. lvl 3 with
        // successes at levels 1 and 2 gives 2, while -1 means nothing succeeded.
        int swordLevel = -1;
        for (int level = 1; level <= lvl; level++) {
            float chance = chances.getValue(level);
            if (chance > 0f && random.nextFloat() < chance / 100f) swordLevel = level;
        }
        if (swordLevel < 0 || !MyriadSwordsTracker.enqueue(serverPlayer, lvl, swordLevel, skill)) return;
        notifyClient(serverPlayer, skill);
    }

    @Override
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event, ServerPlayer serverPlayer, int lvl, SkillView skill) {
        MyriadSwordsTracker.clearPlayer(serverPlayer);
    }
}
