// Stand-in for Minecraft's HorseInventoryScreen: only the members this project calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.HorseInventoryMenu;

public abstract class HorseInventoryScreen extends AbstractContainerScreen<HorseInventoryMenu> {
    private HorseInventoryScreen() {
        super(null, null, null);
    }
}
