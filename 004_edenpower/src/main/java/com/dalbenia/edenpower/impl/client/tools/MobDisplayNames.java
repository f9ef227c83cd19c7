/*
 * Looks up mob display names, cached per language. of prefers the EntityType's translated
 * description and falls back to the id string when no type is given or registered; lower caches
 * the lowercased form used by search. Registry lookups in TYPE_BY_ID are never cleared. The three
 * name caches are emptied whenever Language.getInstance() returns a new object.
 */
package com.dalbenia.edenpower.impl.client.tools;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

public final class MobDisplayNames {

    private MobDisplayNames() {
    }

    private static final Map<EntityType<?>, String> BY_TYPE = new HashMap<>();
    private static final Map<ResourceLocation, String> BY_ID = new HashMap<>();
    /**
     * Storing an Optional records misses too, so an unknown id queries the registry only once.
     */
    private static final Map<ResourceLocation, Optional<EntityType<?>>> TYPE_BY_ID = new HashMap<>();
    private static final Map<ResourceLocation, String> LOWER_BY_ID = new HashMap<>();
    @Nullable
    private static Language cachedLanguage = null;

    public static String of(@Nullable EntityType<?> type, ResourceLocation mobId) {
        refreshLanguage();
        // When a type is given, its name is used and cached by type, and the id is ignored.
        if (type != null) {
            var cached = BY_TYPE.get(type);
            if (cached != null) return cached;
            var name = type.getDescription().getString();
            BY_TYPE.put(type, name);
            return name;
        }
        var cached = BY_ID.get(mobId);
        if (cached != null) return cached;
        // An id with no registered type is shown as its namespace:path string, for example
        // examplemod:ghost.
        var name = mobId.toString();
        BY_ID.put(mobId, name);
        return name;
    }

    public static String of(ResourceLocation mobId) {
        return of(typeOf(mobId), mobId);
    }

    @Nullable
    public static EntityType<?> typeOf(ResourceLocation mobId) {
        return TYPE_BY_ID.computeIfAbsent(mobId, id -> BuiltInRegistries.ENTITY_TYPE.getOptional(id)).orElse(null);
    }

    public static String lower(ResourceLocation mobId) {
        refreshLanguage();
        var cached = LOWER_BY_ID.get(mobId);
        if (cached != null) return cached;
        // of(mobId) refreshes the language again, but nothing is cleared because the instance was
        // just recorded.
        var lower = of(mobId).toLowerCase(Locale.ROOT);
        LOWER_BY_ID.put(mobId, lower);
        return lower;
    }

    private static void refreshLanguage() {
        var current = Language.getInstance();
        if (current != cachedLanguage) {
            cachedLanguage = current;
            BY_TYPE.clear();
            BY_ID.clear();
            LOWER_BY_ID.clear();
        }
    }
}
