// Stand-in for Minecraft's RecipeManager: only the members this project calls. Holds the recipes it is given.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public void replaceRecipes(Iterable<RecipeHolder<?>> all) {
        recipes.clear();
        all.forEach(recipes::add);
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> found = new ArrayList<>();
        for (RecipeHolder<?> recipe : recipes) if (recipe.value().getType() == type) found.add((RecipeHolder<T>) recipe);
        return found;
    }
}
