/*
 * Stops nausea, blindness and darkness from reaching a player once the skill level is at least 1,
 * 2 or 3. The thresholds stack, so level 3 covers all three. onEffectApplicable uses isImmuneTo to
 * veto an incoming effect, and onPlayerTick strips any such effect that is already active.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillView;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/** 「锐目」：按等级持续免疫部分负面视觉效果。 */
public class KeenEyesEffect extends SkillBehavior {

    public static final String SKILL_ID = "keen_eyes";
    public static final String ABILITY_TIERS_VALUE = "ability_tiers";

    /** 1 级：免疫反胃。 */
    public static final int NAUSEA_IMMUNITY_LEVEL = 1;
    /** 2 级：免疫失明。 */
    public static final int BLINDNESS_IMMUNITY_LEVEL = 2;
    /** 3 级：免疫黑暗。 */
    public static final int DARKNESS_IMMUNITY_LEVEL = 3;
    /** 4 级：获得夜视。 */
    public static final int NIGHT_VISION_LEVEL = 4;
    public static final float NIGHT_VISION_STRENGTH = 0.5F;

    @Override
    public void onEffectApplicable(MobEffectEvent.Applicable event, ServerPlayer player, int lvl, SkillView skill) {
        // A null effect instance is never treated as immune, so the event goes through unchanged.
        if (isImmuneTo(event.getEffectInstance(), lvl)) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    @Override
    public void onPlayerTick(ServerPlayer player, int lvl, SkillView skill) {
        // This uses the same cumulative thresholds as isImmuneTo. For example, lvl 2 strips nausea
        // and blindness but leaves darkness alone.
        if (lvl >= NAUSEA_IMMUNITY_LEVEL) player.removeEffect(MobEffects.CONFUSION);
        if (lvl >= BLINDNESS_IMMUNITY_LEVEL) player.removeEffect(MobEffects.BLINDNESS);
        if (lvl >= DARKNESS_IMMUNITY_LEVEL) player.removeEffect(MobEffects.DARKNESS);
    }

    private static boolean isImmuneTo(MobEffectInstance instance, int lvl) {
        if (instance == null) return false;
        if (lvl >= NAUSEA_IMMUNITY_LEVEL && instance.is(MobEffects.CONFUSION)) return true;
        if (lvl >= BLINDNESS_IMMUNITY_LEVEL && instance.is(MobEffects.BLINDNESS)) return true;
        return lvl >= DARKNESS_IMMUNITY_LEVEL && instance.is(MobEffects.DARKNESS);
    }
}
