/*
 * Holds three shader instances loaded during RegisterShadersEvent: the storm and lightning shaders
 * on the particle vertex format, and an emissive shader on position-colour. Getters return null
 * until a shader has loaded, or after it failed.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * 注册并持有冥海风暴着色器实例。
 */
public final class MinghaiStormShaders {
    private static ShaderInstance shader;
    private static ShaderInstance lightning;
    private static ShaderInstance emissive;

    /** 重置句柄并逐项加载;坏资源只记录警告以保留热重载。 */
    public static void register(RegisterShadersEvent event) {
        // Nulling first means a reload that fails leaves null handles rather than shaders from an
        // earlier load.
        shader = null;
        lightning = null;
        emissive = null;
        load(event, "minghai_storm", DefaultVertexFormat.PARTICLE,
                loaded -> shader = loaded);
        load(event, "minghai_lightning", DefaultVertexFormat.PARTICLE,
                loaded -> lightning = loaded);
        load(event, "minghai_emissive", DefaultVertexFormat.POSITION_COLOR,
                loaded -> emissive = loaded);
    }

    private static void load(RegisterShadersEvent event, String assetName,
                             VertexFormat format,
                             Consumer<ShaderInstance> assign) {
        try {
            // Resources are read from eden_power:spellport/<name>. The callback assigns the field
            // once the event has accepted the shader.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath(
                                    "eden_power",
                                    "spellport/" + assetName), format),
                    assign);
        } catch (IOException | RuntimeException exception) {
            LogUtils.getLogger().warn(
                    "冥海程序 {} 加载失败，跳过对应阶段并等待资源重载", assetName,
                    exception);
        }
    }

    public static ShaderInstance get() {
        return shader;
    }

    public static ShaderInstance lightning() {
        return lightning;
    }

    public static ShaderInstance emissive() {
        return emissive;
    }

    private MinghaiStormShaders() {
    }
}
