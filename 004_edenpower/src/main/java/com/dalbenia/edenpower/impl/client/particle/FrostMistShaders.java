/*
 * Loads the eden_power:frost_mist shader in the particle vertex format during shader registration
 * and keeps the loaded program for get, which renderers read each time they draw mist.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * 注册霜雾着色器；加载失败时只记录警告，{@link #get()} 返回 null。
 */
public final class FrostMistShaders {

    private static ShaderInstance shader;

    public static void register(RegisterShadersEvent event) {
        // Cleared first, so a failed reload makes get return null instead of the previous program.
        shader = null;
        try {
            // Building the ShaderInstance reads resources and can throw; the catch below logs the
            // error and leaves the shader null.
            event.registerShader(new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("eden_power", "frost_mist"),
                            DefaultVertexFormat.PARTICLE),
                    loaded -> shader = loaded
            );
        } catch (IOException | RuntimeException exception) {
            LogUtils.getLogger().warn("霜雾程序 frost_mist 加载失败，跳过对应材质并等待资源重载", exception);
        }
    }

    public static ShaderInstance get() { return shader; }

    private FrostMistShaders() {}
}
