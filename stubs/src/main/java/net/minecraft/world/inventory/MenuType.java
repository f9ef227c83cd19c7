// Stand-in for Minecraft's MenuType: only the members this project calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;

    /**
     * The flags are ignored here; Minecraft keeps them as the type's required features.
     */
    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet flags) {
        this.constructor = constructor;
    }

    public T create(int id, Inventory inventory) {
        return constructor.create(id, inventory);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int id, Inventory inventory);
    }
}
