package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/**
 * 坚韧: 负面效果的持续时间按等级缩短. 原效果照常生效 (addEffect 如实报告), 下一个服务器刻换成时长缩短后的同一效果.
 */
public class ResilienceEffect extends SkillBehavior {

    /** Set while the shortened copy is added, so that copy is not shortened again. */
    private static boolean replacing;

    @Override
    public void onEffectApplicable(MobEffectEvent.Applicable event, ServerPlayer player, int lvl, SkillView skill) {
        MobEffectInstance instance = event.getEffectInstance();
        ValueSet reduction = skill.getValueSet("effect_time_reduction");
        MinecraftServer server = player.getServer();
        if (replacing || reduction == null || instance == null || server == null
                || event.getResult() == MobEffectEvent.Applicable.Result.DO_NOT_APPLY) return;
        // Beneficial and neutral effects, infinite ones and instant ones keep their duration.
        if (instance.getEffect().value().getCategory() != MobEffectCategory.HARMFUL
                || instance.isInfiniteDuration() || instance.getDuration() <= 1) return;
        // effect_time_reduction is a percentage: 35 turns 200 ticks into 130. At least one tick
        // is kept.
        float keep = 1.0F - Math.min(1.0F, reduction.getValue(lvl) / 100.0F);
        int full = instance.getDuration();
        int duration = Math.max(1, Math.round(full * keep));
        if (duration >= full) return;
        // The effect itself cannot be shortened, and refusing it would make addEffect report a
        // failure; so it goes on, and on the next server tick the effect it left is swapped for
        // the shortened copy.
        server.tell(new TickTask(server.getTickCount() + 1, () -> {
            MobEffectInstance current = player.getEffect(instance.getEffect());
            // Only what this effect left is cut back: not a stronger or longer one, nor one
            // already shortened.
            if (current == null || current.getAmplifier() != instance.getAmplifier() || current.isInfiniteDuration()
                    || current.getDuration() > full || current.getDuration() <= duration) return;
            replacing = true;
            try {
                player.forceAddEffect(new MobEffectInstance(instance.getEffect(), duration, instance.getAmplifier(),
                        instance.isAmbient(), instance.isVisible(), instance.showIcon()), null);
            } finally {
                replacing = false;
            }
            notifyClient(player, skill);
        }));
    }
}
