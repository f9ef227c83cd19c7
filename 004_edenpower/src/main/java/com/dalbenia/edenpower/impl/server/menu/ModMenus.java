/*
 * Registers the mod's one container menu type, the years amber box menu, through a deferred
 * register under the eden_power namespace. register must be given the mod event bus before
 * YEARS_AMBER can resolve.
 */
package com.dalbenia.edenpower.impl.server.menu;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's container menus.
 */
public final class ModMenus {
    private ModMenus() { }

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "eden_power");

    /**
     * The factory uses the (id, Inventory) constructor. On the client this builds empty box and
     * sleeve containers with zero unlocked slots.
     */
    public static final Supplier<MenuType<YearsAmberMenu>> YEARS_AMBER =
            MENUS.register("years_amber_box", () -> new MenuType<>(
                    YearsAmberMenu::new,
                    FeatureFlags.DEFAULT_FLAGS));

    public static void register(IEventBus modBus) {
        MENUS.register(modBus);
    }
}
