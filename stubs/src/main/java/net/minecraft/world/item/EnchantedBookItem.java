// Stand-in for Minecraft's EnchantedBookItem: only the members this project calls.
package net.minecraft.world.item;

public class EnchantedBookItem extends Item {
    public EnchantedBookItem(Item.Properties properties) {
        super(properties);
    }
}
