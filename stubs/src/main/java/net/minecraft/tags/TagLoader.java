// Stand-in for Minecraft's TagLoader: reads a registry's tag files and binds the tags to its holders.
package net.minecraft.tags;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** Tag files are data/&lt;ns&gt;/tags/&lt;registry&gt;/&lt;path&gt;.json: "values" lists ids, "#tag" references and {"id", "required"} entries. */
public final class TagLoader {
    private TagLoader() {}

    public static <T> void bind(Registry<T> registry, ResourceManager data) {
        String folder = "tags/" + registry.key().location().getPath();
        Map<ResourceLocation, JsonArray> files = new HashMap<>();
        // Minecraft merges this id's file from every pack unless "replace" is set, and logs files
        // it can't read; here one file per id is read and any error fails the load.
        data.listResources(folder, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            try (Reader reader = resource.openAsReader()) {
                String path = file.getPath();
                files.put(file.withPath(path.substring(folder.length() + 1, path.length() - 5)),
                        JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        Map<Holder.Reference<T>, Set<TagKey<T>>> tags = new HashMap<>();
        for (ResourceLocation tag : files.keySet()) {
            for (Holder.Reference<T> holder : resolve(registry, files, tag)) {
                tags.computeIfAbsent(holder, h -> new HashSet<>()).add(TagKey.create(registry.key(), tag));
            }
        }
        registry.holders().forEach(holder -> holder.bindTags(tags.getOrDefault(holder, Set.of())));
    }

    /** The holders a tag holds, with those of the tags it references; a missing required entry fails the load. */
    private static <T> Set<Holder.Reference<T>> resolve(Registry<T> registry, Map<ResourceLocation, JsonArray> files, ResourceLocation tag) {
        Set<Holder.Reference<T>> found = new HashSet<>();
        for (JsonElement value : files.get(tag)) {
            JsonObject entry = value.isJsonObject() ? value.getAsJsonObject() : null;
            String id = entry != null ? entry.get("id").getAsString() : value.getAsString();
            boolean required = entry == null || !entry.has("required") || entry.get("required").getAsBoolean();
            // A missing required entry throws here, where Minecraft logs and drops only that tag;
            // a tag reference cycle recurses here without end, unlike in Minecraft.
            if (id.startsWith("#")) {
                ResourceLocation other = ResourceLocation.parse(id.substring(1));
                if (files.containsKey(other)) found.addAll(resolve(registry, files, other));
                else if (required) throw new IllegalStateException("Tag " + tag + " refers to the missing tag " + other);
            } else {
                var holder = registry.getHolder(ResourceKey.create(registry.key(), ResourceLocation.parse(id)));
                if (holder.isPresent()) found.add(holder.get());
                else if (required) throw new IllegalStateException("Tag " + tag + " holds the missing entry " + id);
            }
        }
        return found;
    }
}
