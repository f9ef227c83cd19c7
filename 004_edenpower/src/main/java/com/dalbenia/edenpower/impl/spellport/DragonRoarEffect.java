/*
 * Defines a beneficial status effect whose only action is a multiplicative mana-regeneration
 * modifier that exists while the effect is active.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Beneficial effect that raises mana regeneration while active.
 */
public final class DragonRoarEffect extends MobEffect {

    private static final ResourceLocation MODIFIER =
            ResourceLocation.fromNamespaceAndPath("eden_power", "dragon_roar_mana_regen");

    public DragonRoarEffect() {
        super(MobEffectCategory.BENEFICIAL, 8640750);
        // ADD_MULTIPLIED_TOTAL scales the total mana regen by the bonus, and
        // FrostDragonValues::regenBonus supplies that bonus.
        addAttributeModifier(AttributeRegistry.MANA_REGEN, MODIFIER,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, FrostDragonValues::regenBonus);
    }
}
