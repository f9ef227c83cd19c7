package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.network.SPetPayload;
import com.dalbenia.edenpower.pet.PetMounts;
import com.dalbenia.edenpower.presentation.ContentCategory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * The Pets page's rideability filter. Rideability is resolved from the current
 * world's entity type — never from category names — and the resolution cache
 * is cleared whenever the level identity changes so the filter can never serve
 * stale answers across worlds.
 */
public final class PetCategories {

    private static final List<ContentCategory> OPTIONS = List.of(
            ContentCategory.of("all"),
            ContentCategory.of("rideable"),
            ContentCategory.of("not_rideable"));
    private static final Map<EntityType<?>, Boolean> MOUNTS = new HashMap<>();
    /**
     * Held only to detect a level change by reference.
     */
    private static Object level;
    private static String selected = "all";

    private PetCategories() {
    }

    public static List<ContentCategory> options() {
        return OPTIONS;
    }

    public static String selected() {
        return selected;
    }

    public static void select(String id) {
        // Unknown ids fall back to "all".
        selected = OPTIONS.stream().anyMatch(option -> option.id().equals(id)) ? id : "all";
    }

    /** Whether the row passes the selected filter, resolved against the current world. */
    public static boolean matches(SPetPayload.Row row) {
        return matches(row, PetCategories::isRideable);
    }

    static boolean matches(SPetPayload.Row row, Predicate<String> rideable) {
        if ("all".equals(selected)) return true;
        // "rideable" keeps rideable rows; "not_rideable" keeps the rest.
        return "rideable".equals(selected) == rideable.test(row.type());
    }

    /** Cached per level; the cache is reset when the level changes. */
    private static boolean isRideable(String type) {
        Minecraft client = Minecraft.getInstance();
        // Without a world every type counts as not rideable, and nothing is cached.
        if (client == null || client.level == null) return false;
        // A new level clears the cache before any lookup, so no answer from another world is
        // reused.
        if (level != client.level) {
            clearCache();
            level = client.level;
        }
        ResourceLocation location = ResourceLocation.tryParse(type);
        EntityType<?> entityType = location == null ? null
                : BuiltInRegistries.ENTITY_TYPE.getOptional(location).orElse(null);
        if (entityType == null) return false;
        // One probe entity per type per level; the result is cached, including false for types
        // that fail.
        return MOUNTS.computeIfAbsent(entityType, it -> {
            Entity created = null;
            try {
                created = it.create(client.level);
                return PetMounts.isMount(created);
            } catch (RuntimeException | LinkageError ignored) {
                // Types that fail to construct are treated as not rideable.
                return false;
            } finally {
                // Never-spawned probe entities must not leak internal entity state.
                if (created != null) {
                    try {
                        created.discard();
                    } catch (RuntimeException ignored) {
                        // Cache resolution must proceed even when discard is unsupported.
                    }
                }
            }
        });
    }

    static void clearCache() {
        // Also forgets the level, so the next lookup binds to the current one.
        MOUNTS.clear();
        level = null;
    }
}
