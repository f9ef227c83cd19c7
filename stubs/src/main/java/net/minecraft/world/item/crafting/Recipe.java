// Stand-in for Minecraft's Recipe: only the members this project calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);

    ItemStack assemble(T input, HolderLookup.Provider lookup);

    boolean canCraftInDimensions(int width, int height);

    ItemStack getResultItem(HolderLookup.Provider lookup);

    RecipeSerializer<?> getSerializer();

    RecipeType<?> getType();

    default NonNullList<Ingredient> getIngredients() {
        return NonNullList.create();
    }

    default NonNullList<ItemStack> getRemainingItems(T input) {
        // Gives all-empty slots, while Minecraft leaves each item's crafting remainder, such as a
        // bucket.
        return NonNullList.withSize(input.size(), ItemStack.EMPTY);
    }
}
