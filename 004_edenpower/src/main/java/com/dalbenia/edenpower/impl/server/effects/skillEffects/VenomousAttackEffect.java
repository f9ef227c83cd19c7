/*
 * On each player attack, rolls the level's success_probability as a percent chance. On success, it
 * gives the damaged entity Poison and notifies the client. Without the value set, nothing happens.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.UnknownNullability;

/**
 * 毒液攻击: 攻击命中敌人时指定概率给予敌人中毒二类药水效果 (5s).
 */
public class VenomousAttackEffect extends SkillBehavior {

    @Override
    public void onPlayerAttack(LivingIncomingDamageEvent event, ServerPlayer player, int lvl, @UnknownNullability SkillView skill) {
        ValueSet prob = skill.getValueSet("success_probability");
        if (prob == null) return;
        LivingEntity target = event.getEntity();
        float probVal = prob.getValue(lvl);
        if (player.getRandom().nextFloat() < (probVal / 100f)) {
            // 100 ticks is 5 seconds at 20 ticks per second. Amplifier 1 is the second tier of
            // Poison. The effect is applied on every successful roll.
            target.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 1));
            notifyClient(player, skill);
        }
    }
}
