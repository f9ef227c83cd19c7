/*
 * Reloads the frost arrow mesh whenever resources reload. It first requires the texture to exist,
 * then parses the model and publishes the mesh through model(). Any I/O or runtime failure is
 * logged and the previously loaded mesh is kept, which is null if no load has ever succeeded.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.impl.util.FrostArrowMesh;

import java.io.IOException;
import java.io.Reader;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/// 箭模型随资源包重载；加载失败时保留原有模型。
public final class FrostArrowModelResources implements ResourceManagerReloadListener {
    public static final FrostArrowModelResources INSTANCE = new FrostArrowModelResources();
    public static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
            "eden_power", "models/entity/frost_arrow.bbmodel"
    );
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "eden_power", "textures/entity/frost_arrow.png"
    );

    /**
     * The volatile field makes a mesh published on reload visible to the render thread. It stays
     * null until the first successful load.
     */
    private volatile FrostArrowMesh model;

    private FrostArrowModelResources() {
    }

    public FrostArrowMesh model() {
        return model;
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        try (Reader reader = manager.openAsReader(MODEL)) {
            // 检查纹理是否存在，缺失时走加载失败分支。
            manager.getResourceOrThrow(TEXTURE);
            FrostArrowMesh loaded = FrostArrowMesh.load(reader);
            // The mesh is assigned only after a full parse, so a failed reload never replaces a
            // working mesh.
            model = loaded;
        } catch (IOException | RuntimeException exception) {
            Edenpower.LOGGER.error("寒冰之箭原模型加载失败，请检查 {} 和 {}。", MODEL, TEXTURE, exception);
        }
    }
}
