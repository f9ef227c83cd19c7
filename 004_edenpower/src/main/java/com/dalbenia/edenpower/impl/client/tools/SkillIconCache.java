/*
 * Maps icon path strings to a resource location when the path parses and the resource exists, and
 * to the caller's fallback otherwise. Both outcomes are cached by path, with the least recently
 * used entry evicted at capacity. The two-argument resolve checks the client resource manager,
 * while the three-argument form accepts any existence test. A cached miss stays a miss until clear
 * is called.
 */
package com.dalbenia.edenpower.impl.client.tools;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

// 按访问顺序淘汰的有界 LRU 缓存，记录图标路径是否存在
public final class SkillIconCache {

    /**
     * One shared instance, capped at 512 paths.
     */
    public static final SkillIconCache SHARED = new SkillIconCache(512);

    private final int capacity;
    /**
     * Access order is on, so each get or put moves the entry to the end and the first key in
     * iteration is the least recently used.
     */
    private final Map<String, Optional<ResourceLocation>> icons = new LinkedHashMap<>(32, 0.75F, true);

    public SkillIconCache(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("缓存容量必须为正数");
        this.capacity = capacity;
    }

    public ResourceLocation resolve(String path, ResourceLocation fallback) {
        return resolve(path, fallback, location ->
                Minecraft.getInstance().getResourceManager().getResource(location).isPresent());
    }

    public ResourceLocation resolve(String path, ResourceLocation fallback, Predicate<ResourceLocation> exists) {
        // A null path returns the fallback and is not cached.
        if (path == null) return fallback;
        var cached = icons.get(path);
        if (cached == null) {
            var parsed = ResourceLocation.tryParse(path);
            cached = parsed != null && exists.test(parsed) ? Optional.of(parsed) : Optional.empty();
            // One entry is removed before inserting, so the size never exceeds capacity.
            if (icons.size() >= capacity) icons.remove(icons.keySet().iterator().next());
            icons.put(path, cached);
        }
        return cached.orElse(fallback);
    }

    public void clear() {
        icons.clear();
    }
}
