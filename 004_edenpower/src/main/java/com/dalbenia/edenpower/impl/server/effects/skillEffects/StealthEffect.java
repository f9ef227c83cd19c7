/*
 * Shrinks how far hostile mobs can see the player by the skill's range_reduction percentage,
 * leaving other observers unaffected.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

public class StealthEffect extends SkillBehavior {

    @Override
    public void onLivingVisibility(LivingEvent.LivingVisibilityEvent event, ServerPlayer player,
                                    int lvl, SkillView skill) {
        Entity observer = event.getLookingEntity();
        if (!(observer instanceof Enemy)) {
            return;
        }
        ValueSet values = skill.getValueSet("range_reduction");
        if (values == null) {
            return;
        }
        // Example: a value of 40 gives multiplier 1.0 - 0.4 = 0.6. If the value set is absent,
        // visibility is left unchanged.
        float reductionPercent = values.getValue(lvl);
        double multiplier = 1.0 - (reductionPercent / 100.0);
        event.modifyVisibility(multiplier);
    }
}
