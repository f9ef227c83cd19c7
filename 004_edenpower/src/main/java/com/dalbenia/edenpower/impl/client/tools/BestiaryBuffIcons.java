/*
 * Maps a buff id to the GUI texture drawn for it. It checks once per id whether
 * "textures/gui/codex/buff/<path>.png" exists in the buff's namespace, and falls back to a shared
 * default texture when it does not. Answers are cached in a map tied to the resource manager that
 * produced them. Passing a different manager to resolve, or a reload callback, empties the cache
 * so earlier answers are not reused.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.dalbenia.edenpower.codex.Codex;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.jetbrains.annotations.Nullable;

public final class BestiaryBuffIcons implements ResourceManagerReloadListener {
    public static final BestiaryBuffIcons INSTANCE = new BestiaryBuffIcons();
    private static final ResourceLocation DEFAULT_ICON = ResourceLocation.fromNamespaceAndPath(
            "eden_power", "textures/gui/codex/buff/default.png");

    private final Map<ResourceLocation, ResourceLocation> icons = new HashMap<>();
    @Nullable private ResourceManager owner;

    private BestiaryBuffIcons() {
    }

    public ResourceLocation resolve(ResourceManager manager, ResourceLocation id) {
        // The cache is only valid for the resource manager it was filled from
        if (manager != this.owner) {
            this.owner = manager;
            this.icons.clear();
        }
        // computeIfAbsent stores the fallback too, so a missing texture is checked and logged once
        // per id for as long as the cache lives, not on every call.
        return this.icons.computeIfAbsent(id, buffId -> {
            ResourceLocation icon = ResourceLocation.fromNamespaceAndPath(
                    buffId.getNamespace(), "textures/gui/codex/buff/" + buffId.getPath() + ".png");
            if (manager.getResource(icon).isPresent()) {
                return icon;
            }
            Codex.LOGGER.warn("Missing texture for special buff: {}", buffId);
            return DEFAULT_ICON;
        });
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        // Clearing owner as well makes the next resolve adopt whatever manager it is given without
        // a second clear.
        this.icons.clear();
        this.owner = null;
    }
}
