/*
 * Gives the warrior scroll's benefit: Resistance II and Strength II, each lasting 12,000 ticks
 * (ten minutes at 20 ticks per second), on top of the inherited scroll behavior.
 */
package com.dalbenia.edenpower.impl.benefits;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;

public final class WarriorScrollItem extends HoldBenefitScrollItem {
	public WarriorScrollItem(Item.Properties properties) {
		super("warrior", properties);
	}

	@Override
	protected void applyBenefit(ServerPlayer player, UseContext context) {
		player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 12_000, 1));
		player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 12_000, 1));
	}
}
