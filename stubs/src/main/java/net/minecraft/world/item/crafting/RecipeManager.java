// Stand-in for Minecraft's RecipeManager: only the members this project calls. Holds the recipes it is given.
package net.minecraft.world.item.crafting;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/** Loads data/<ns>/recipe at the data reload: the special crafting recipes (no recipe codecs here). */
public class RecipeManager extends SimpleJsonResourceReloadListener {
    public RecipeManager() {
        super(new Gson(), "recipe");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        List<RecipeHolder<?>> all = new ArrayList<>();
        files.forEach((id, json) -> {
            var serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(json.getAsJsonObject().get("type").getAsString()));
            // Only special-recipe serializers are read here and other files are dropped; a missing
            // category throws, where Minecraft decodes every recipe type and defaults the category
            // to misc.
            if (serializer instanceof SimpleCraftingRecipeSerializer<?> special) all.add(new RecipeHolder<>(id, special.create(
                    CraftingBookCategory.valueOf(json.getAsJsonObject().get("category").getAsString().toUpperCase(Locale.ROOT)))));
        });
        replaceRecipes(all);
    }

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
