/*
 * Holds the current dragon mesh as a single reload listener. Each resource reload first requires
 * all three textures to exist, then parses the model and publishes it through a volatile field
 * that model() reads. Any IO or runtime failure is logged and the previous mesh stays in place, so
 * model() returns null only until the first successful load.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.Edenpower;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** Load failures keep the previously loaded model. */
public final class FrostDragonModelResources implements ResourceManagerReloadListener {
    public static final FrostDragonModelResources INSTANCE = new FrostDragonModelResources();
    public static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("eden_power",
            FrostDragonMesh.RESOURCE);
    public static final List<ResourceLocation> TEXTURES = FrostDragonMesh.TEXTURES.stream()
            .map(path -> ResourceLocation.fromNamespaceAndPath("eden_power", path)).toList();
    private volatile FrostDragonMesh model;

    private FrostDragonModelResources() {}

    public FrostDragonMesh model() {
        return model;
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        try (Reader reader = manager.openAsReader(MODEL)) {
            // getResourceOrThrow fails before parsing if a texture is missing, so a mesh is never
            // published without its textures.
            for (ResourceLocation texture : TEXTURES) manager.getResourceOrThrow(texture);
            FrostDragonMesh loaded = FrostDragonMesh.load(reader);
            model = loaded;
        } catch (IOException | RuntimeException exception) {
            Edenpower.LOGGER.error("冰龙模型加载失败，保留上一次成功加载的外形：{}", MODEL, exception);
        }
    }
}
