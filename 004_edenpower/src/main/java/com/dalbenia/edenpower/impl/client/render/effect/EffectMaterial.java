/*
 * Describes how one group of effect geometry is drawn. It holds a shader looked up through a
 * supplier, the vertex format, primitive mode, blend mode, an optional texture, and flags for
 * lightmap, shader-pack compensation, culling and quad sorting. The shorter constructors fill the
 * trailing flags with false. configure is the only behaviour: it pushes the compensation uniform
 * into a program when the flag is set.
 */
package com.dalbenia.edenpower.impl.client.render.effect;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

/**
 * Immutable render contract for one world-effect shader, mesh topology, blend state, and texture.
 */
public record EffectMaterial(
        Supplier<ShaderInstance> shader,
        VertexFormat format,
        VertexFormat.Mode mode,
        Blend blend,
        EffectTexture texture,
        boolean lightmap,
        boolean mistCompensation,
        boolean cull,
        boolean sortQuads
) {
    /**
     * Defaults sortQuads to false.
     */
    public EffectMaterial(
            Supplier<ShaderInstance> shader,
            VertexFormat format,
            VertexFormat.Mode mode,
            Blend blend,
            EffectTexture texture,
            boolean lightmap,
            boolean mistCompensation,
            boolean cull
    ) {
        this(shader, format, mode, blend, texture, lightmap, mistCompensation, cull, false);
    }

    public EffectMaterial(
            Supplier<ShaderInstance> shader,
            VertexFormat format,
            VertexFormat.Mode mode,
            Blend blend,
            EffectTexture texture,
            boolean lightmap
    ) {
        // Chains through the eight-argument form, so mistCompensation, cull and sortQuads are all
        // false.
        this(shader, format, mode, blend, texture, lightmap, false, false);
    }

    public EffectMaterial(
            Supplier<ShaderInstance> shader,
            VertexFormat format,
            VertexFormat.Mode mode,
            Blend blend,
            EffectTexture texture,
            boolean lightmap,
            boolean mistCompensation
    ) {
        // Here cull and sortQuads default to false.
        this(shader, format, mode, blend, texture, lightmap, mistCompensation, false);
    }

    /** Sets the shader-pack compensation uniform for materials that request it. */
    public void configure(ShaderInstance program, boolean shaderPack) {
        // A material without the flag leaves the uniform untouched, so the program keeps whatever
        // value it last had.
        if (mistCompensation) {
            program.safeGetUniform("IrisCompat").set(shaderPack ? 1.0F : 0.0F);
        }
    }

    /**
     * Chooses how drawn colour combines with the target: an alpha-weighted mix or plain addition.
     */
    public enum Blend {
        ALPHA,
        ADDITIVE
    }
}
