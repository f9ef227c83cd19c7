// Stand-in for Minecraft's MappedRegistry: only the members this project calls.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry in insertion order; get falls back to the default id's value when one is set. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> id, T value) {
        if (byId.containsKey(id.location())) throw new IllegalStateException("The registry already holds " + id);
        Holder.Reference<T> holder = new Holder.Reference<>(id, value);
        byId.put(id.location(), holder);
        // A value registered under a second id keeps its first holder here, so getKey reports the
        // first id. Minecraft's MappedRegistry throws on a duplicate value. This stub has no
        // frozen state, so registering always succeeds for a new id, where Minecraft rejects any
        // registration after the registry is frozen.
        byValue.putIfAbsent(value, holder);
        return holder;
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : byId.get(id);
        // A default id makes this class behave like Minecraft's DefaultedMappedRegistry: an
        // unknown or null id gives the default's value, and an unknown value gives the default id.
        // Without a default id, the result is null, as in a plain MappedRegistry.
        if (h == null && defaultId != null) h = byId.get(defaultId);
        return h == null ? null : h.value();
    }

    @Override public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(id == null ? null : byId.get(id)).map(Holder::value); }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h.key().location() : defaultId;
    }

    @Override public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> id) { return Optional.ofNullable(byId.get(id.location())); }
    @Override public Set<ResourceLocation> keySet() { return byId.keySet(); }
    @Override public Stream<Holder.Reference<T>> holders() { return byId.values().stream(); }
    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
