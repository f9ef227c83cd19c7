/*
 * Harmful mob effect that slows movement with a modifier applied to the final, total-multiplied
 * speed.
 */
package com.dalbenia.edenpower.impl.spellport;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class FrostMistSlowEffect extends MobEffect {

	public FrostMistSlowEffect() {
		super(MobEffectCategory.HARMFUL, 0xA8DCF1);
		// Vanilla scales the amount by amplifier + 1, so amplifier 29 gives -0.30 and multiplies
		// final speed by 0.7.
		this.addAttributeModifier(
				Attributes.MOVEMENT_SPEED,
				ResourceLocation.fromNamespaceAndPath("eden_power", "frost_mist_slow"),
				-0.01D,
				AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
	}
}
