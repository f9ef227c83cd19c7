/*
 * A held scroll whose benefit is a single action on the player, given at construction, so one
 * class can serve scrolls with different effects.
 */
package com.dalbenia.edenpower.impl.benefits;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

public final class EffectBenefitScrollItem extends HoldBenefitScrollItem {

    private final Consumer<ServerPlayer> effect;

    public EffectBenefitScrollItem(String identity, Item.Properties properties, Consumer<ServerPlayer> effect) {
        super(identity, properties);
        this.effect = effect;
    }

    @Override
    protected void applyBenefit(ServerPlayer player, UseContext context) {
        // Reached through the inherited settleBenefit, which has already consumed the scroll; the
        // use context is not passed on.
        effect.accept(player);
    }
}
