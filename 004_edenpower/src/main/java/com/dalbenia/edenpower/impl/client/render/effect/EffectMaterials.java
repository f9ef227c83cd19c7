/*
 * Defines the fixed effect materials, and the textures they sample, as static constants, and
 * reloads those textures when resources change. Helper factories build the families that share
 * shader, format and mode: three hit-spark materials, two bolt sprite materials and the
 * particle-shader legacy materials. Each texture is declared before the materials that use it,
 * because static fields initialise in textual order and an earlier reference would see null.
 * reload refreshes every texture constant here, so a new texture must be added there as well.
 */
package com.dalbenia.edenpower.impl.client.render.effect;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dalbenia.edenpower.impl.client.particle.EarthShockSparkRenderType;
import com.dalbenia.edenpower.impl.client.particle.FrostMistShaders;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** First-party material set for the shared world-effect pass. */
public final class EffectMaterials {
    /**
     * An eight by eight grid of frames on one sheet.
     */
    private static final EffectTexture EARTH_TEXTURE = texture("particles2", 8, 8);
    /**
     * Single-frame textures, one for each hit material in the same order.
     */
    private static final EffectTexture[] HIT_TEXTURES = new EffectTexture[] {
            texture("shock_spark_0", 1, 1),
            texture("shock_spark_1", 1, 1),
            texture("shock_spark_2", 1, 1)
    };
    /**
     * Textured particle quads with alpha blending and the lightmap, drawn by the earth-shock spark
     * shader.
     */
    public static final EffectMaterial EARTH_SPARK = new EffectMaterial(
            EarthShockSparkRenderType::prepareShader, DefaultVertexFormat.PARTICLE, VertexFormat.Mode.QUADS,
            EffectMaterial.Blend.ALPHA, EARTH_TEXTURE, true);
    /**
     * Untextured additive triangles in position-colour format, which matches what
     * EffectGeometry.ring writes.
     */
    public static final EffectMaterial RING = new EffectMaterial(
            EffectShaders::color, DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES,
            EffectMaterial.Blend.ADDITIVE, null, false);
    /**
     * Built after HIT_TEXTURES so that each index pairs with the texture at the same index.
     */
    private static final EffectMaterial[] HIT = new EffectMaterial[] {
            hit(HIT_TEXTURES[0]), hit(HIT_TEXTURES[1]), hit(HIT_TEXTURES[2])
    };

    private static final EffectTexture LARGE = new EffectTexture(
            ResourceLocation.fromNamespaceAndPath("eden_power", "textures/misc/p_large.png"), 1, 1);
    private static final EffectTexture SMALL = new EffectTexture(
            ResourceLocation.fromNamespaceAndPath("eden_power", "textures/misc/p_small.png"), 1, 1);

    public static final EffectMaterial BOLT_HALO = bolt(LARGE);
    public static final EffectMaterial BOLT_INNER = bolt(SMALL);
    /**
     * Untextured additive quads drawn with the plain position-colour shader, unlike the textured
     * halo and inner layers.
     */
    public static final EffectMaterial BOLT_CORE = new EffectMaterial(
            GameRenderer::getPositionColorShader, DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, EffectMaterial.Blend.ADDITIVE, null, false);
    /**
     * Both mist materials use alpha blending with the lightmap and mist compensation on; they
     * differ only in which shader class supplies the program.
     */
    public static final EffectMaterial SOUL_MIST = new EffectMaterial(
            FrostMistShaders::get, DefaultVertexFormat.PARTICLE, VertexFormat.Mode.QUADS,
            EffectMaterial.Blend.ALPHA, null, true, true);
    /**
     * Fully qualified because the other FrostMistShaders class is imported by its simple name.
     */
    public static final EffectMaterial DRAGON_MIST = new EffectMaterial(
            com.dalbenia.edenpower.impl.spellport.FrostMistShaders::get,
            DefaultVertexFormat.PARTICLE, VertexFormat.Mode.QUADS, EffectMaterial.Blend.ALPHA, null,
            true, true);
    /**
     * Uses the eight-argument form, so culling is on here while sortQuads stays false.
     */
    public static final EffectMaterial CHANT = new EffectMaterial(
            GameRenderer::getRendertypeLightningShader, DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.TRIANGLES, EffectMaterial.Blend.ADDITIVE, null, false, false, true);
    /**
     * The nine-argument form turns quad sorting on; RADIANT blends by alpha and RIFT_GLOW blends
     * additively.
     */
    public static final EffectMaterial RADIANT = new EffectMaterial(
            GameRenderer::getRendertypeLightningShader, DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, EffectMaterial.Blend.ALPHA, null, false, false, false, true);
    public static final EffectMaterial RIFT_GLOW = new EffectMaterial(
            GameRenderer::getRendertypeLightningShader, DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, EffectMaterial.Blend.ADDITIVE, null, false, false, false, true);

    /**
     * Sixteen by sixteen frames, built through the four-argument texture constructor.
     */
    private static final EffectTexture LEGACY_TEXTURE = particleTexture("particles", 16);
    private static final EffectTexture ELDRITCH_TEXTURE = particleTexture("spellport/lightning_bolt", 1);

    public static final EffectMaterial LEGACY_ADDITIVE =
            legacy(LEGACY_TEXTURE, EffectMaterial.Blend.ADDITIVE, true);
    public static final EffectMaterial LEGACY_TRANSLUCENT =
            legacy(LEGACY_TEXTURE, EffectMaterial.Blend.ALPHA, true);
    public static final EffectMaterial ELDRITCH_LIGHTNING =
            legacy(ELDRITCH_TEXTURE, EffectMaterial.Blend.ADDITIVE, false);

    private static EffectTexture particleTexture(String name, int frames) {
        return new EffectTexture(ResourceLocation.fromNamespaceAndPath(
                "eden_power", "textures/particle/" + name + ".png"), frames, frames, true);
    }

    private static EffectMaterial legacy(
            EffectTexture texture, EffectMaterial.Blend blend, boolean cull) {
        // Particle shader and format with the lightmap on and no mist compensation; only the blend
        // mode and cull vary between callers.
        return new EffectMaterial(GameRenderer::getParticleShader,
                DefaultVertexFormat.PARTICLE, VertexFormat.Mode.QUADS, blend, texture, true, false, cull);
    }

    private static EffectMaterial bolt(EffectTexture texture) {
        return new EffectMaterial(GameRenderer::getPositionTexColorShader,
                DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
                EffectMaterial.Blend.ADDITIVE, texture, false);
    }

    private static EffectTexture texture(String name, int columns, int rows) {
        return new EffectTexture(ResourceLocation.fromNamespaceAndPath(
                "eden_power", "textures/particle/" + name + ".png"), columns, rows);
    }

    private static EffectMaterial hit(EffectTexture texture) {
        return new EffectMaterial(
                EffectShaders::particle, DefaultVertexFormat.PARTICLE, VertexFormat.Mode.QUADS,
                EffectMaterial.Blend.ALPHA, texture, true);
    }

    /** Returns the hit material for a frame, wrapping around the available textures. */
    public static EffectMaterial hit(int frame) {
        // floorMod keeps the index in 0..2 even for negative frames: frame 4 gives 1 and frame -1
        // gives 2.
        return HIT[Math.floorMod(frame, HIT.length)];
    }

    /**
     * Reloads each texture defined in this class; materials with a null texture have nothing to
     * refresh.
     */
    public static void reload(ResourceManager manager) {
        LARGE.reload(manager);
        SMALL.reload(manager);
        EARTH_TEXTURE.reload(manager);
        LEGACY_TEXTURE.reload(manager);
        ELDRITCH_TEXTURE.reload(manager);
        for (EffectTexture texture : HIT_TEXTURES) {
            texture.reload(manager);
        }
    }

    private EffectMaterials() {
    }
}
