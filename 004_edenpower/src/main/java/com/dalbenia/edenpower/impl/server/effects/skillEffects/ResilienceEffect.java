package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/**
 * 坚韧: 负面效果的持续时间按等级缩短. 原效果被拒绝, 换成时长缩短后的同一效果.
 */
public class ResilienceEffect extends SkillBehavior {

    /** Set while the shortened copy is added, so that copy is not shortened again. */
    private static boolean replacing;

    @Override
    public void onEffectApplicable(MobEffectEvent.Applicable event, ServerPlayer player, int lvl, SkillView skill) {
        MobEffectInstance instance = event.getEffectInstance();
        ValueSet reduction = skill.getValueSet("effect_time_reduction");
        if (replacing || reduction == null || instance == null
                || event.getResult() == MobEffectEvent.Applicable.Result.DO_NOT_APPLY) return;
        // Beneficial and neutral effects, infinite ones and instant ones keep their duration.
        if (instance.getEffect().value().getCategory() != MobEffectCategory.HARMFUL
                || instance.isInfiniteDuration() || instance.getDuration() <= 1) return;
        // effect_time_reduction is a percentage: 35 turns 200 ticks into 130. At least one tick
        // is kept.
        float keep = 1.0F - Math.min(1.0F, reduction.getValue(lvl) / 100.0F);
        int duration = Math.max(1, Math.round(instance.getDuration() * keep));
        if (duration >= instance.getDuration()) return;
        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        replacing = true;
        try {
            player.addEffect(new MobEffectInstance(instance.getEffect(), duration, instance.getAmplifier(),
                    instance.isAmbient(), instance.isVisible(), instance.showIcon()));
        } finally {
            replacing = false;
        }
        notifyClient(player, skill);
    }
}
