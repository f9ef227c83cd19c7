/*
 * Raises a skilled player's outgoing attack damage while their health is at or below a
 * level-dependent fraction of max health, notifying the client whenever the bonus applies.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.UnknownNullability;

public class RageEffect extends SkillBehavior {
    @Override
    public void onPlayerAttack(LivingIncomingDamageEvent event, ServerPlayer serverPlayer, int lvl, @UnknownNullability SkillView skill) {
        // damage_buff 单位是百分比（30 表示 +30%），health_threshold 单位也是百分比（如 15 表示 15%）。
        // hp > maxHp * threshold/100 -> 不加成；hp <= maxHp * threshold/100 -> 加成。
        ValueSet damageBuffs = skill.getValueSet("damage_buff");
        ValueSet healthThresholds = skill.getValueSet("health_threshold");
        if ((damageBuffs == null) || (healthThresholds == null)) return;
        float currentHp = serverPlayer.getHealth();
        // With max health 20 and threshold 15 the cutoff is 3.0; health of exactly 3.0 still gets
        // the bonus, because only a strictly greater value returns.
        float hpThreshold = serverPlayer.getMaxHealth() * healthThresholds.getValue(lvl) / 100.0f;
        if (currentHp > hpThreshold) return;
        float damageBonus = damageBuffs.getValue(lvl);
        // The bonus multiplies the event's current amount: 10 damage with damage_buff 30 becomes
        // 13.
        float finalDamage = event.getAmount() * (1.0f + (damageBonus / 100.0f));
        event.setAmount(finalDamage);
        notifyClient(serverPlayer, skill);
    }

    @Override
    public int getPriority() {
        return 8;
    }
}
