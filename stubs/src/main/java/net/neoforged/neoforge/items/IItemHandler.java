// Stand-in for NeoForge's IItemHandler: only the members this project calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Returns what could not be inserted; with simulate, nothing changes. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);
}
