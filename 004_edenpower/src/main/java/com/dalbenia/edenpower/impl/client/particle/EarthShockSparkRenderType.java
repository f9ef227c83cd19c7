/*
 * Loads the eden_power:earth_shock_spark shader in the particle vertex format while shaders are
 * registered. prepareShader hands the program to the renderer with its colour uniforms filled in,
 * or returns null when loading failed so the caller can skip drawing arcs.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/** 炼狱雷劫电弧使用的着色器。 */
public final class EarthShockSparkRenderType {

    private static ShaderInstance shader;

    public static void register(RegisterShadersEvent event) {
        // Cleared first, so a failed reload leaves prepareShader returning null instead of the
        // previous program.
        shader = null;
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("eden_power", "earth_shock_spark"), DefaultVertexFormat.PARTICLE),
                    loaded -> shader = loaded);
        } catch (IOException | RuntimeException exception) {
            LogUtils.getLogger().warn("炼狱雷劫电弧着色器加载失败，暂时跳过场内电弧；圆环和技能机制不受影响", exception);
        }
    }

    public static ShaderInstance prepareShader() {
        // Read once into a local so the null check and the uniform writes use the same instance.
        ShaderInstance program = shader;
        if (program == null) {
            return null;
        }
        // Uniforms are rewritten on every call, so the returned program always carries these
        // values. safeGetUniform also tolerates a name the shader does not declare.
        program.safeGetUniform("CoreColor").set(0.44F, 0.36F, 0.70F);
        program.safeGetUniform("CoreThreshold").set(0.50F, 0.94F);
        program.safeGetUniform("HaloColor").set(0.29F, 0.22F, 0.52F);
        program.safeGetUniform("HaloStrength").set(0.22F);
        program.safeGetUniform("AccentLightFloor").set(0.38F);
        return program;
    }

    private EarthShockSparkRenderType() {}
}
