/*
 * Heals the killing player when a target implementing Enemy dies, by the amount the skill's
 * health_amount value set gives at the current level, then notifies that player's client that the
 * skill fired.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.UnknownNullability;

public class BloodlustEffect extends SkillBehavior {

    @Override
    public void onPlayerKill(LivingDeathEvent event, ServerPlayer player, int lvl, @UnknownNullability SkillView skill) {
        ValueSet values = skill.getValueSet("health_amount");
        // Without a health_amount value set the skill has nothing to heal, so the kill is ignored.
        if (values == null) return;
        LivingEntity target = event.getEntity();
        if (!(target instanceof Enemy)) return;
        float healthAmount = values.getValue(lvl);
        if (healthAmount <= 0) return;

        DamageSource damageSource = event.getSource();
        // The heal needs a positive amount and a damage source whose entity is a server player;
        // kills by sources with no entity, such as falls or fire, give nothing.
        boolean isBySelf = damageSource.getEntity() instanceof ServerPlayer;
        if (isBySelf) {
            player.heal(healthAmount);
            notifyClient(player, skill);
        }
    }
}
