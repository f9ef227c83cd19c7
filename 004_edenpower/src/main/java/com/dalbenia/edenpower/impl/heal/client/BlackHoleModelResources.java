/*
 * Loads the black hole's Blockbench model from the resource pack on each resource reload and keeps
 * the parsed mesh, readable through mesh(). A failed read or parse is logged and leaves the
 * previous mesh in place, so mesh() returns null until the first successful load.
 */
package com.dalbenia.edenpower.impl.heal.client;

import com.dalbenia.edenpower.impl.heal.BlackHoleMesh;
import com.dalbenia.edenpower.impl.heal.HealRegistry;

import java.io.IOException;
import java.io.Reader;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** 从资源包读取黑洞的 Blockbench 模型。 */
public final class BlackHoleModelResources implements ResourceManagerReloadListener {
    public static final BlackHoleModelResources INSTANCE = new BlackHoleModelResources();
    public static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("eden_power", "models/entity/black_hole.bbmodel");

    /**
     * Volatile so a mesh swapped in during reload is seen by readers on other threads without
     * locking.
     */
    private volatile BlackHoleMesh mesh;

    private BlackHoleModelResources() {}

    public BlackHoleMesh mesh() { return mesh; }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        try (Reader reader = manager.openAsReader(MODEL)) {
            mesh = BlackHoleMesh.load(reader);
        } catch (IOException | RuntimeException exception) {
            HealRegistry.LOGGER.error("黑洞原模型加载失败，请检查 {}", MODEL, exception);
        }
    }
}
