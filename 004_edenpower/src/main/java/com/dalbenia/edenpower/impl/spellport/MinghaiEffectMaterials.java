/*
 * Defines the shader, vertex format and blend mode of the storm's three materials, plus the
 * uniform and render-state setup each pass applies around its draw. CloudParameters feeds one
 * cloud's age, offset and backdrop flag to the cloud shader and pushes fog far away; its reset
 * puts neutral values back and restores the current fog range. PARTICLE_ATLAS binds the particle
 * atlas for bolts, and DARKNESS draws with identity matrices and the depth test off.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterial;
import com.dalbenia.edenpower.impl.client.render.effect.EffectPass;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

final class MinghaiEffectMaterials {
    /**
     * x, y and z become the StormOffset uniform; backdrop true marks the sky backdrop pass.
     */
    record CloudParameters(float age, float x, float y, float z, boolean backdrop)
            implements EffectPass.Parameters {
        @Override
        public void configure(ShaderInstance shader, RenderLevelStageEvent event, boolean shaderMode) {
            shader.safeGetUniform("CloudLightFloor").set(0.24F);
            // Slightly denser clouds under a shader pack.
            shader.safeGetUniform("CloudOpticalDepth").set(shaderMode ? 1.2F : 1.0F);
            shader.safeGetUniform("StormAge").set(age);
            shader.safeGetUniform("StormOffset").set(x, y, z);
            shader.safeGetUniform("StormBackdrop").set(backdrop ? 1.0F : 0.0F);
            // Push fog far out while drawing storm clouds; restored in reset.
            shader.safeGetUniform("FogStart").set(2048.0F);
            shader.safeGetUniform("FogEnd").set(4096.0F);
        }

        @Override
        public void beforeDraw() {
            RenderSystem.defaultBlendFunc();
        }

        @Override
        public void reset(ShaderInstance shader) {
            // Every uniform that configure sets is put back here, so later draws with the same
            // shader see neutral values.
            shader.safeGetUniform("CloudLightFloor").set(0.0F);
            shader.safeGetUniform("CloudOpticalDepth").set(1.0F);
            // -1 is the age value left behind outside storm passes.
            shader.safeGetUniform("StormAge").set(-1.0F);
            shader.safeGetUniform("StormBackdrop").set(0.0F);
            shader.safeGetUniform("StormOffset").set(0.0F, 0.0F, 0.0F);
            // Fog returns to whatever range RenderSystem currently holds rather than to a fixed
            // value.
            shader.safeGetUniform("FogStart").set(RenderSystem.getShaderFogStart());
            shader.safeGetUniform("FogEnd").set(RenderSystem.getShaderFogEnd());
        }
    }

    private MinghaiEffectMaterials() {}

    /**
     * Clouds alpha-blend over the scene; the emissive and bolt materials blend additively, adding
     * light instead.
     */
    static final EffectMaterial CLOUD = new EffectMaterial(
            MinghaiStormShaders::get, DefaultVertexFormat.PARTICLE, VertexFormat.Mode.QUADS,
            EffectMaterial.Blend.ALPHA, null, true);
    static final EffectMaterial EMISSIVE = new EffectMaterial(
            MinghaiStormShaders::emissive, DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, EffectMaterial.Blend.ADDITIVE, null, false);
    static final EffectMaterial BOLT = new EffectMaterial(
            MinghaiStormShaders::lightning, DefaultVertexFormat.PARTICLE, VertexFormat.Mode.QUADS,
            EffectMaterial.Blend.ADDITIVE, null, false);

    static final EffectPass.Parameters PARTICLE_ATLAS = new EffectPass.Parameters() {
        @Override
        public void configure(ShaderInstance shader, RenderLevelStageEvent event, boolean shaderMode) {
            // Binds the particle atlas to texture unit 0 and points Sampler0 at it, so bolt UVs
            // index into that atlas.
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
            shader.setSampler("Sampler0", RenderSystem.getShaderTexture(0));
        }
    };

    static final EffectPass.Parameters DARKNESS = new EffectPass.Parameters() {
        @Override
        public void configure(ShaderInstance shader, RenderLevelStageEvent event, boolean shaderMode) {
            // Model-view and projection uniforms are set to identity matrices rather than the
            // camera's.
            shader.setDefaultUniforms(VertexFormat.Mode.QUADS, new Matrix4f(), new Matrix4f(),
                    Minecraft.getInstance().getWindow());
            shader.safeGetUniform("ColorModulator").set(1.0F, 1.0F, 1.0F, 1.0F);
        }

        @Override
        public void beforeDraw() {
            RenderSystem.defaultBlendFunc();
            // With the depth test off, the darkness quad is not hidden by level geometry; reset
            // must turn it back on, or every later draw would ignore depth.
            RenderSystem.disableDepthTest();
        }

        @Override
        public void reset(ShaderInstance shader) {
            RenderSystem.enableDepthTest();
        }
    };
}
