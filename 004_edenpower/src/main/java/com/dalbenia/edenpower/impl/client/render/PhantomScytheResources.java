/*
 * Single reload listener that loads the scythe model and rebuilds the wide and slim body models
 * whenever client resources reload. The reload first clears everything, then opens the model,
 * requires the texture to exist, and parses the mesh. It then initialises the motion and visuals
 * classes, builds both bodies and publishes the mesh last. Any exception is logged, and whatever
 * was not yet assigned stays null, which the renderer treats as "draw nothing".
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.impl.util.FrostArrowMesh;

import java.io.Reader;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** 追加虚影镰刀资源与模型生命周期。 */
public final class PhantomScytheResources implements ResourceManagerReloadListener {
    public static final PhantomScytheResources INSTANCE = new PhantomScytheResources();
    public static final ResourceLocation MODEL =
        ResourceLocation.fromNamespaceAndPath("eden_power", "models/entity/phantom_scythe.bbmodel");
    public static final ResourceLocation TEXTURE =
        ResourceLocation.fromNamespaceAndPath("eden_power", "textures/entity/phantom_scythe.png");

    /**
     * Volatile. It is written once at the end of a successful load.
     */
    private volatile FrostArrowMesh mesh;
    private PhantomScytheBody wide;
    private PhantomScytheBody slim;

    public FrostArrowMesh mesh() {
        return mesh;
    }

    /** 返回与幻影玩家手臂体型匹配的骨骼模型。 */
    public PhantomScytheBody body(boolean small) {
        return small ? slim : wide;
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        // Cleared before loading, so a failed reload leaves no model from the previous resource
        // set behind.
        mesh = null;
        wide = slim = null;
        try (Reader input = manager.openAsReader(MODEL)) {
            // Throws when the texture resource is absent, so a missing texture fails the whole
            // load.
            manager.getResourceOrThrow(TEXTURE);
            FrostArrowMesh loaded = FrostArrowMesh.load(input);
            // `PhantomScytheVisuals.prepare` has an empty body. Calling it triggers that class's
            // static initialisation, which samples the edge table at this point.
            PhantomScytheMotion.prepare();
            PhantomScytheVisuals.prepare();
            wide = new PhantomScytheBody(false);
            slim = new PhantomScytheBody(true);
            mesh = loaded;
        } catch (Exception e) {
            Edenpower.LOGGER.error("虚影镰刀原模型加载失败：{}", MODEL, e);
        }
    }

    private PhantomScytheResources() {
    }
}
