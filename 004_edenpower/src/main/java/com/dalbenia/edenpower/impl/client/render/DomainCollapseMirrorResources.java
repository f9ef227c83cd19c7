/*
 * A singleton reload listener rebuilds the mirror model on each resource reload. It first checks
 * that the atlas texture exists, then parses the model file. It publishes the result in a volatile
 * field that render code reads through model().
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.Edenpower;

import java.io.BufferedReader;
import java.io.IOException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** 镜子模型与贴图随客户端资源重载一起检查加载，失败时记录错误。 */
public final class DomainCollapseMirrorResources implements ResourceManagerReloadListener {
    public static final DomainCollapseMirrorResources INSTANCE = new DomainCollapseMirrorResources();
    public static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
            "eden_power", DomainCollapseMirrorModel.RESOURCE);
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "eden_power", DomainCollapseMirrorModel.ATLAS);
    /**
     * Stays null until the first successful load. Because it is assigned only after load returns,
     * a failed reload keeps the previous model.
     */
    private volatile DomainCollapseMirrorModel model;
    private DomainCollapseMirrorResources() {}

    public DomainCollapseMirrorModel model() { return model; }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        try (BufferedReader reader = manager.openAsReader(MODEL)) {
            // A missing texture throws here, before parsing, so the current model is left
            // unchanged.
            manager.getResourceOrThrow(TEXTURE);
            model = DomainCollapseMirrorModel.load(reader);
        } catch (IOException | RuntimeException exception) {
            Edenpower.LOGGER.error("界域坍缩镜子加载失败，请检查 {} 和 {}。", MODEL, TEXTURE, exception);
        }
    }
}
