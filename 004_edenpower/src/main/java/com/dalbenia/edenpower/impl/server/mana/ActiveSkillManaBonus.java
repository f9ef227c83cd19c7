/*
 * Adds up the max-mana bonus of every defined spell, using the player's unlock state and skill
 * level for each, and applies the total as one flat modifier on the max-mana attribute. The
 * modifier uses a fixed id, so repeated refreshes replace it instead of stacking.
 */
package com.dalbenia.edenpower.impl.server.mana;

import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.spell.SpellDefinitions;
import com.dalbenia.edenpower.spell.SpellManaGrowth;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class ActiveSkillManaBonus {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("eden_power", "active_skill_mana");

    private ActiveSkillManaBonus() { }

    public static void refresh(ServerPlayer player) {
        SpellData data = player.getData(SpellData.DATA);
        int bonus = 0;
        for (String id : SpellDefinitions.ids()) {
            // Each spell adds whatever SpellManaGrowth.bonus returns for its unlocked flag and
            // level, so locked spells may still count if that method returns nonzero.
            bonus += SpellManaGrowth.bonus(data.isActiveSkillUnlocked(id), data.getSkillLevel(id));
        }
        apply(player.getAttribute(AttributeRegistry.MAX_MANA), bonus);
    }

    static void apply(AttributeInstance maxMana, int bonus) {
        if (maxMana == null) return;
        AttributeModifier current = maxMana.getModifier(ID);
        // A zero or negative total removes the modifier rather than storing a non-positive amount.
        if (bonus <= 0) {
            if (current != null) maxMana.removeModifier(ID);
        } else if (current == null || current.amount() != bonus) {
            maxMana.addOrUpdateTransientModifier(new AttributeModifier(ID, bonus,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }
}
