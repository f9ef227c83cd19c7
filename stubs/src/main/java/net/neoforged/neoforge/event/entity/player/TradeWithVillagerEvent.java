// Stand-in for NeoForge's TradeWithVillagerEvent: only the members this project calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;

public class TradeWithVillagerEvent extends PlayerEvent {
    private final MerchantOffer offer;

    public TradeWithVillagerEvent(Player player, MerchantOffer offer) {
        super(player);
        this.offer = offer;
    }

    public MerchantOffer getMerchantOffer() {
        return offer;
    }
}
