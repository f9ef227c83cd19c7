// Stand-in for Eden Storage's PickupRules: only the members this project calls.
package com.dalbenia.eden.storage;

import java.util.Set;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The items a player's storage refuses to pick up. */
public final class PickupRules {
    public static final PickupRules NONE = new PickupRules(Set.of());

    private final Set<Item> refused;

    public PickupRules(Set<Item> refused) {
        this.refused = Set.copyOf(refused);
    }

    public boolean rejects(ItemStack stack) {
        return refused.contains(stack.getItem());
    }
}
