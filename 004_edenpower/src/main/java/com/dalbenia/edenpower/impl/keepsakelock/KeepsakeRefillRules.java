/*
 * Decides whether an item stack may go into or overwrite a reserved slot, based on the slot's
 * current stack or the remembered registry id of the item that used to be there.
 */
package com.dalbenia.edenpower.impl.keepsakelock;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** Pure refill eligibility rules. */
public final class KeepsakeRefillRules {
    private KeepsakeRefillRules() {
    }

    public static String itemId(ItemStack stack) {
        return stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /**
     * An occupied slot accepts only the same item with the same components. An empty slot accepts
     * the incoming item only if its registry id equals a non-empty remembered id. An empty
     * incoming stack is never accepted.
     */
    public static boolean accepts(ItemStack existing, ItemStack incoming, String rememberedItem) {
        if (incoming.isEmpty()) return false;
        return !existing.isEmpty()
                ? ItemStack.isSameItemSameComponents(existing, incoming)
                : !rememberedItem.isEmpty() && rememberedItem.equals(itemId(incoming));
    }

    /**
     * An exact match always passes. Otherwise && binds before ||, so the write must be accepted,
     * must not lower the count, and must stay within both limits. For example, 10 arrows replaced
     * by 16 with maxStack 64 passes, while 10 replaced by 8 fails.
     */
    public static boolean permitsWrite(ItemStack existing, ItemStack replacement, String rememberedItem, int maxStack) {
        return ItemStack.matches(existing, replacement)
                || accepts(existing, replacement, rememberedItem)
                && replacement.getCount() >= existing.getCount()
                && replacement.getCount() <= Math.min(maxStack, replacement.getMaxStackSize());
    }
}
