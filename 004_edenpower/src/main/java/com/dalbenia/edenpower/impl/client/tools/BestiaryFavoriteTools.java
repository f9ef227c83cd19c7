/*
 * Keeps favorite mob ids as strings in insertion order. The set is loaded lazily, once, from the
 * codex preference store, and written back whole after every toggle. Each public method calls
 * ensureLoaded first, so the set is filled before any read or change. Store failures are swallowed
 * on both load and save, leaving the in-memory set as the only record for the session.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.dalbenia.edenpower.codex.client.CodexPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class BestiaryFavoriteTools {
    private static final Set<String> FAVORITES = new LinkedHashSet<>();
    private static boolean loaded = false;

    private BestiaryFavoriteTools() {
    }

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        // The flag is set before reading, so a failing store is not retried and the set keeps
        // whatever was added before the exception.
        loaded = true;
        try {
            for (String id : CodexPreferences.store().favorites()) {
                if (id != null && !id.isBlank()) {
                    FAVORITES.add(id);
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    public static boolean isFavorite(@NotNull ResourceLocation mobId) {
        ensureLoaded();
        return FAVORITES.contains(mobId.toString());
    }

    public static void toggle(@NotNull ResourceLocation mobId) {
        ensureLoaded();
        String key = mobId.toString();
        // remove returns false when the key was absent, so one call removes an existing favorite
        // or adds a new one.
        if (!FAVORITES.remove(key)) {
            FAVORITES.add(key);
        }
        save();
    }


    @NotNull
    public static List<ResourceLocation> favoriteMobs() {
        ensureLoaded();
        List<ResourceLocation> ids = new ArrayList<>(FAVORITES.size());
        for (String key : FAVORITES) {
            // tryParse gives null for malformed strings; those are skipped in the result but stay
            // in the stored set.
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static void save() {
        try {
            CodexPreferences.store().favorites(java.util.List.copyOf(FAVORITES));
        } catch (RuntimeException ignored) {
        }
    }
}
