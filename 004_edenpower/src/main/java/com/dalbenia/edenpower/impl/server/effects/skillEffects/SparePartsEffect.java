package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.crafting.CraftGuard;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * 备用零件: 合成时按概率退还部分材料, 每次最多 max_materials 件, 每个格子最多一件.
 */
public class SparePartsEffect extends SkillBehavior {

    @Override
    public void onItemCrafted(PlayerEvent.ItemCraftedEvent event, ServerPlayer player, int lvl, SkillView skill) {
        ValueSet chance = skill.getValueSet("refund_chance");
        ValueSet materials = skill.getValueSet("max_materials");
        if (chance == null || materials == null) return;
        // Single-ingredient crafts, and crafts whose result crafts back into an ingredient (ingots
        // and blocks), refund nothing, so no loop can multiply items.
        CraftGuard.Result guard = CraftGuard.check(player, event);
        if (!guard.counts() || guard.reversible()) return;
        if (player.getRandom().nextFloat() >= chance.getValue(lvl) / 100f) return;
        // At least one ingredient is always used up.
        int refund = Math.min((int) materials.getValue(lvl), guard.ingredientCount() - 1);
        // The event fires before the grid is consumed, so every occupied slot is about to lose one
        // item. Items that leave something behind (buckets) are not refunded.
        Container grid = event.getInventory();
        List<ItemStack> candidates = new ArrayList<>();
        for (int slot = 0; slot < grid.getContainerSize(); slot++) {
            ItemStack stack = grid.getItem(slot);
            if (!stack.isEmpty() && !stack.hasCraftingRemainingItem()) candidates.add(stack);
        }
        boolean refunded = false;
        for (int i = 0; i < refund && !candidates.isEmpty(); i++) {
            ItemStack part = candidates.remove(player.getRandom().nextInt(candidates.size())).copyWithCount(1);
            if (!player.getInventory().add(part)) player.drop(part, false);
            refunded = true;
        }
        if (refunded) notifyClient(player, skill);
    }
}
