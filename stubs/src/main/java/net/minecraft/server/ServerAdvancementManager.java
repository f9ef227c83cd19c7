// Stand-in for Minecraft's ServerAdvancementManager: only the members this project calls.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/** The advancements of the data packs, with the names of their criteria. */
public class ServerAdvancementManager extends SimpleJsonResourceReloadListener {
    private Map<ResourceLocation, AdvancementHolder> advancements = Map.of();

    public ServerAdvancementManager() {
        super(new Gson(), "advancement");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> prepared, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, AdvancementHolder> loaded = new HashMap<>();
        prepared.forEach((id, json) -> {
            JsonObject criteria = json.getAsJsonObject().getAsJsonObject("criteria");
            // This stub keeps only the names of the criteria, unlike Minecraft, which decodes each
            // whole advancement with its parent, display, rewards and requirements.
            loaded.put(id, new AdvancementHolder(id, new Advancement(criteria == null ? Set.of() : Set.copyOf(criteria.keySet()))));
        });
        advancements = loaded;
    }

    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }
}
