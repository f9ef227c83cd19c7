// Stand-in for Minecraft's Ingredient: only the members this project calls.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    private final List<ItemStack> items;

    private Ingredient(List<ItemStack> items) {
        this.items = items;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(java.util.Arrays.stream(items).map(ItemStack::new).toList());
    }

    @Override
    public boolean test(ItemStack stack) {
        // An empty ingredient matches nothing here; in Minecraft it matches empty stacks.
        for (ItemStack item : items) if (stack.is(item.getItem())) return true;
        return false;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
