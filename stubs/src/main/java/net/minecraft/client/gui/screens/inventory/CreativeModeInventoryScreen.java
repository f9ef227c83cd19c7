// Stand-in for Minecraft's CreativeModeInventoryScreen: only the members this project calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    /**
     * Private, so never created here, unlike Minecraft's.
     */
    private CreativeModeInventoryScreen() {
        super(null, null, null);
    }

    public abstract static class ItemPickerMenu extends AbstractContainerMenu {
        private ItemPickerMenu() {
            super(null, 0);
        }
    }
}
