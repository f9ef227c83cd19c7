package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * 暴击: 玩家亲手命中时按概率造成暴击, 本次伤害乘以 1.5 (与原版跳劈暴击相同).
 */
public class CriticalHitEffect extends SkillBehavior {

    public static final float CRITICAL_MULTIPLIER = 1.5F;

    @Override
    public void onPlayerAttack(LivingIncomingDamageEvent event, ServerPlayer player, int lvl, SkillView skill) {
        ValueSet prob = skill.getValueSet("success_probability");
        if (prob == null) return;
        // Only the player's own hits roll; projectiles and summons hit through another entity.
        if (event.getSource().getDirectEntity() != player || event.getAmount() <= 0) return;
        // success_probability is a percentage: 20 gives a 20% chance on each hit.
        if (player.getRandom().nextFloat() < prob.getValue(lvl) / 100f) {
            event.setAmount(event.getAmount() * CRITICAL_MULTIPLIER);
            notifyClient(player, skill);
        }
    }
}
