/*
 * Adds extra hunger when a skilled player finishes eating: the food's nutrition is scaled by the
 * nutrition_bonus percent for the skill level and fed back through the player's food data.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

public class NutritionEffect extends SkillBehavior {
    @Override
    public void onPlayerFinishUsingItem(LivingEntityUseItemEvent.Finish event, ServerPlayer serverPlayer, int lvl, SkillView skill) {
        ItemStack item = event.getItem();
        FoodProperties foodValue = item.getFoodProperties(serverPlayer);
        if (foodValue == null) return;

        ValueSet values = skill.getValueSet("nutrition_bonus");
        if (values == null) return;

        // Percent to fraction, then rounded: nutrition 6 with bonus 25 gives round(1.5) = 2; a
        // bonus that rounds to 0 skips both the extra eat and the client notice.
        float bonusPercentage = values.getValue(lvl) / 100.0f;
        int nutritionBonus = Math.round(foodValue.nutrition() * bonusPercentage);
        if (nutritionBonus > 0) {
            serverPlayer.getFoodData().eat(nutritionBonus, foodValue.saturation() * 0.5f);
            notifyClient(serverPlayer, skill);
        }
    }
}
