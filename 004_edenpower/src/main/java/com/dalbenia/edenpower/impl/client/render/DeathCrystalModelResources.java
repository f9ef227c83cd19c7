/*
 * Reloads the crystal mesh whenever client resources reload. It opens the bbmodel, requires the
 * atlas texture to exist, parses the model with DeathCrystalMesh.load, and stores the result in a
 * field that the renderer reads through model(). If any step fails, the error is logged and the
 * previously stored mesh is kept, which is null if no load has succeeded yet.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.impl.util.DeathCrystalMesh;

import java.io.IOException;
import java.io.Reader;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** 在客户端资源重载时独立解析、不受普通原版模型烘焙影响的 BBModel 原模型。 */
public final class DeathCrystalModelResources implements ResourceManagerReloadListener {
    public static final DeathCrystalModelResources INSTANCE = new DeathCrystalModelResources();
    public static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("eden_power", "models/entity/death_crystal.bbmodel");
    public static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("eden_power", "textures/entity/death_crystal/atlas.png");
    /**
     * The field is volatile, so a mesh assigned during reload is visible to the thread that calls
     * model().
     */
    private volatile DeathCrystalMesh model;

    private DeathCrystalModelResources() {}

    public DeathCrystalMesh model() { return model; }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        try (Reader reader = manager.openAsReader(MODEL)) {
            // Throws if the texture is missing. That aborts the reload before parsing, and the old
            // mesh stays in place.
            manager.getResourceOrThrow(TEXTURE);
            DeathCrystalMesh loaded = DeathCrystalMesh.load(reader);
            // The field is set only after parsing succeeds, so readers never see a half-built
            // mesh.
            model = loaded;
        } catch (IOException | RuntimeException exception) {
            Edenpower.LOGGER.error("遗念水晶原模型加载失败，请检查 {} 和 {}。",
                    MODEL, TEXTURE, exception);
        }
    }
}
