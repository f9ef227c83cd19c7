/*
 * Keeps one process-wide copy of the fog parameters read from the render system, so fog active at
 * submission can be re-applied to effect shaders later. Call capture first, apply while drawing,
 * then clear; apply does nothing unless capture has run since the last clear.
 */
package com.dalbenia.edenpower.impl.client.render.effect;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.ShaderInstance;

/** Submission-time fog snapshot. */
public final class EffectFog {
    private static boolean valid;
    private static float start;
    private static float end;
    private static float red;
    private static float green;
    private static float blue;
    private static float alpha;
    private static int shape;

    public static void capture() {
        start = RenderSystem.getShaderFogStart();
        end = RenderSystem.getShaderFogEnd();
        // The components are read in red, green, blue, alpha order from indices 0 to 3.
        float[] color = RenderSystem.getShaderFogColor();
        red = color[0];
        green = color[1];
        blue = color[2];
        alpha = color[3];
        // Shape is stored as its integer index because the shader's FogShape uniform takes an int.
        shape = RenderSystem.getShaderFogShape().getIndex();
        valid = true;
    }

    public static void apply(ShaderInstance shader) {
        if (!valid) {
            return;
        }
        shader.safeGetUniform("FogStart").set(start);
        shader.safeGetUniform("FogEnd").set(end);
        shader.safeGetUniform("FogColor").set(red, green, blue, alpha);
        shader.safeGetUniform("FogShape").set(shape);
    }

    public static void clear() {
        valid = false;
    }

    private EffectFog() {
    }
}
