package com.dalbenia.edenpower.impl.server.crafting;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.ApiStatus;

/**
 * Server-side measurements of a crafting event: how many ingredients were used, whether they were
 * all the same item, and whether the result can be crafted back into one of the ingredients.
 */
@ApiStatus.Internal
public final class CraftGuard {

    private CraftGuard() {}

    /** Measured facts about a single crafting event. */
    public static final class Result {
        private final int ingredientCount;
        private final boolean allIdentical;
        private final boolean counts;
        private final ServerPlayer player;
        private final Container matrix;
        private final ItemStack result;
        /**
         * Null means not yet computed. A Boolean object is used so that "unknown" can be told
         * apart from a cached false.
         */
        private Boolean reversible;

        private Result(int ingredientCount, boolean allIdentical, boolean counts,
                ServerPlayer player, Container matrix, ItemStack result) {
            this.ingredientCount = ingredientCount;
            this.allIdentical = allIdentical;
            this.counts = counts;
            this.player = player;
            this.matrix = matrix;
            this.result = result;
        }

        public int ingredientCount() {
            return ingredientCount;
        }

        public boolean allIdentical() {
            return allIdentical;
        }

        public boolean counts() {
            return counts;
        }

        public boolean reversible() {
            // Computed on the first call only. It reads the grid at that moment, and later calls
            // return the cached answer.
            if (this.reversible == null) {
                this.reversible = computeReversible(this.player, this.matrix, this.result);
            }
            return this.reversible;
        }
    }

    /**
     * Measure the crafted event.
     * <ul>
     *   <li>{@code counts}: a non-empty result was assembled from two or more ingredients.</li>
     *   <li>{@code reversible}: some crafting recipe turns one of the produced result's forms into
     *       one of the ingredients in this grid. It is resolved lazily and cached because it scans
     *       every crafting recipe.</li>
     * </ul>
     */
    public static Result check(ServerPlayer player, PlayerEvent.ItemCraftedEvent event) {
        Container matrix = event.getInventory();
        ItemStack result = event.getCrafting();
        int ingredientCount = 0;
        Item firstIngredientType = null;
        boolean allIdentical = true;
        // Counts occupied slots, not items. A slot holding a stack of several items counts once.
        // Identity compares the Item only, so components are ignored.
        for (int slot = 0; slot < matrix.getContainerSize(); slot++) {
            ItemStack stack = matrix.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            ingredientCount++;
            // The first non-empty slot sets the reference type. An empty grid leaves the count at
            // 0 and allIdentical true.
            if (firstIngredientType == null) {
                firstIngredientType = stack.getItem();
            } else if (firstIngredientType != stack.getItem()) {
                allIdentical = false;
            }
        }
        // Two planks producing sticks counts. A single log producing planks does not, nor does an
        // empty result.
        boolean counts = !result.isEmpty() && ingredientCount >= 2;
        return new Result(ingredientCount, allIdentical, counts, player, matrix, result);
    }

    /** True when some crafting recipe takes the produced result back apart into one of our ingredients. */
    private static boolean computeReversible(ServerPlayer player, Container matrix, ItemStack result) {
        if (result.isEmpty()) {
            return false;
        }
        RecipeManager recipes = player.level().getRecipeManager();
        // Both directions must hold. The recipe's output matches an item in our grid, and one of
        // its ingredients accepts our result. An example is nine items packed into a block, where
        // another recipe turns the block back into those items.
        for (RecipeHolder<CraftingRecipe> holder : recipes.getAllRecipesFor(RecipeType.CRAFTING)) {
            CraftingRecipe recipe = holder.value();
            ItemStack output = recipe.getResultItem(player.registryAccess());
            if (output.isEmpty()) {
                continue;
            }
            if (!producesAnIngredient(output, matrix)) {
                continue;
            }
            for (Ingredient ingredient : recipe.getIngredients()) {
                if (ingredient.test(result)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches by item type only through isSameItem. Stack size and components are ignored.
     */
    private static boolean producesAnIngredient(ItemStack output, Container matrix) {
        for (int slot = 0; slot < matrix.getContainerSize(); slot++) {
            ItemStack candidate = matrix.getItem(slot);
            if (!candidate.isEmpty() && ItemStack.isSameItem(output, candidate)) {
                return true;
            }
        }
        return false;
    }
}
