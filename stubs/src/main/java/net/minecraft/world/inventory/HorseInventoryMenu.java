// Stand-in for Minecraft's HorseInventoryMenu: only the members this project calls.
package net.minecraft.world.inventory;

public abstract class HorseInventoryMenu extends AbstractContainerMenu {
    protected HorseInventoryMenu(int containerId) {
        super(null, containerId);
    }
}
