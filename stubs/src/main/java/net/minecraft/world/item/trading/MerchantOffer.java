// Stand-in for Minecraft's MerchantOffer: only the members this project calls.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemStack result;

    public MerchantOffer(ItemStack result) {
        this.result = result;
    }

    public ItemStack getResult() {
        return result;
    }
}
