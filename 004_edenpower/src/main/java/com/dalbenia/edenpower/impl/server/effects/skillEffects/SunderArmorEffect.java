/*
 * On each player attack, rolls the level's success_probability as a percent chance. On success
 * against a target with armor, it scales down the armor reduction for this hit by
 * damage_percentage, so more damage gets past armor, and then notifies the client. A missing value
 * set or a non-positive percentage skips the effect.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * 破甲攻击: 攻击命中敌人时指定概率使目标护甲被削减.
 * 通过对本次伤害的护甲减伤追加倍率修正实现, 目标无护甲时不触发.
 */
public class SunderArmorEffect extends SkillBehavior {

    @Override
    public void onPlayerAttack(LivingIncomingDamageEvent event, ServerPlayer player, int lvl, SkillView skill) {
        ValueSet prob = skill.getValueSet("success_probability");
        ValueSet ampValues = skill.getValueSet("damage_percentage");
        if (prob == null || ampValues == null) return;
        float probVal = prob.getValue(lvl);
        float reductionPercent = ampValues.getValue(lvl);
        if (reductionPercent <= 0.0F) return;
        // Example: a probability value of 25 succeeds when nextFloat() < 0.25, so on about one hit
        // in four. The roll happens before the armor check, so it is used up even against targets
        // without armor.
        if (player.getRandom().nextFloat() < (probVal / 100.0F)) {
            LivingEntity target = event.getEntity();
            if (target.getArmorValue() <= 0) return;
            // Example: 40 gives a multiplier of 0.6, so armor blocks 60% of its usual reduction.
            // 150 clamps to 0, which removes armor reduction for this hit. The multiplier never
            // goes negative.
            float multiplier = Math.max(0.0F, 1.0F - Math.min(1.0F, reductionPercent / 100.0F));
            event.addReductionModifier(
                    DamageContainer.Reduction.ARMOR,
                    (container, reduction) -> reduction * multiplier);
            notifyClient(player, skill);
        }
    }

    @Override
    public int getPriority() {
        return -5;
    }
}
