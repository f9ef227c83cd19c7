/*
 * Builds stacks for the six-star guiding skill: a player's positive, non-meteor hit may add one
 * stack to SixStarGuidingTracker, which later spends stacks on meteors; logout drops the player's
 * tracker state.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class SixStarGuidingEffect extends SkillBehavior {

    public static final String SKILL_ID = "six_star_guiding";
    public static final String PROC_CHANCE = "meteor_proc_chance";
    public static final String METEOR_DAMAGE = "meteor_damage";
    public static final String TARGET_COUNT = "meteor_targets";
    public static final String METEOR_RANGE = "meteor_range";

    @Override
    public void onPlayerDealtDamage(LivingDamageEvent.Pre event, ServerPlayer serverPlayer, int lvl, SkillView skill) {
        if (event.getNewDamage() <= 0f) return;
        DamageSource source = event.getSource();
        // Checked before the per-tick gate, so meteor damage neither adds stacks nor uses up the
        // player's proc for that tick.
        if (SixStarGuidingTracker.isSixStarGuidingDamage(source)) return;
        if (!SixStarGuidingTracker.beginAttackProc(serverPlayer)) return;
        ValueSet chances = skill.getValueSet(PROC_CHANCE);
        if (chances == null) return;
        RandomSource random = serverPlayer.getRandom();
        // Levels roll in order and the first success adds one stack and stops, so a hit gives at
        // most one stack; lvl 2 with chances 10 and 20 succeeds with probability 1 - 0.9 * 0.8 =
        // 0.28.
        for (int level = 1; level <= lvl; level++) {
            float chance = chances.getValue(level);
            if (chance > 0f && random.nextFloat() < chance / 100f) {
                SixStarGuidingTracker.addStack(serverPlayer);
                return;
            }
        }
    }

    @Override
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event, ServerPlayer serverPlayer, int lvl, SkillView skill) {
        SixStarGuidingTracker.clearPlayer(serverPlayer);
    }

}
