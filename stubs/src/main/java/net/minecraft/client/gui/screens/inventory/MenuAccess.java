// Stand-in for Minecraft's MenuAccess: only the members this project calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuAccess<T extends AbstractContainerMenu> {
    T getMenu();
}
