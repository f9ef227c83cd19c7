/*
 * Collects lightning particles in a weak registry and draws them as one batch per frame. Particles
 * register through track. Both the client tick and draw call hasLiveBolts, which removes bolts not
 * visible in the current level, or empties the registry when there is no level. draw then fills a
 * single QUADS buffer with the bolts inside the frustum, configures the lightning shader, binds
 * the main target and uploads the mesh. Logging out clears the registry.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws every Minghai endpoint bolt in a single particle-shaped transparent
 * batch. The registry holds bolts weakly and is cleared on disconnect.
 */
public final class MinghaiLightningRenderer {
    private static final MinghaiLightningRegistry<MinghaiLightningParticle> BOLTS =
            new MinghaiLightningRegistry<>();

    static void track(MinghaiLightningParticle particle) {
        BOLTS.track(particle);
    }

    public static void clear() {
        BOLTS.clear();
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * The result is discarded; the call runs only for its pruning side effect, so stale bolts are
     * dropped every tick even when no frame draws them.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        hasLiveBolts(Minecraft.getInstance().level);
    }

    static boolean hasLiveBolts(ClientLevel level) {
        if (level == null) clear();
        else {
            // Bolts failing this test at partial tick 0 are removed for good, not just skipped for
            // this frame.
            BOLTS.prune(particle -> particle.visibleIn(level, 0f));
        }
        return !BOLTS.isEmpty();
    }

    static void draw(RenderLevelStageEvent event, Minecraft minecraft, float partialTick) {
        // Prune leftovers from other levels even when skipping this frame.
        if (!hasLiveBolts(minecraft.level)) return;
        ShaderInstance shader = MinghaiStormShaders.lightning();
        // Ribbons carry sprite UVs, so they use the particle vertex format.
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        // A null frustum lets every remaining bolt through; otherwise bolts whose interpolated
        // bounds are off-screen emit no vertices.
        BOLTS.forEachVisible(
                particle -> event.getFrustum() == null
                        || event.getFrustum().isVisible(particle.getRenderBoundingBox(partialTick)),
                particle -> particle.renderBolt(buffer, event.getCamera(), partialTick));
        MeshData mesh = buffer.build();
        // The build yields null when no vertices were written, for example when every bolt was
        // culled.
        if (mesh == null) return;
        try {
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
            shader.setSampler("Sampler0", RenderSystem.getShaderTexture(0));
            shader.setDefaultUniforms(VertexFormat.Mode.QUADS,
                    event.getModelViewMatrix(), event.getProjectionMatrix(), minecraft.getWindow());
            shader.safeGetUniform("ColorModulator").set(1.0f, 1.0f, 1.0f, 1.0f);
            shader.apply();
            // Only draw when the main target and its depth texture are bound.
            if (!MinghaiRenderState.bindMain(minecraft)) {
                // The mesh never reaches BufferUploader.draw on this path, so it is closed here.
                mesh.close();
                return;
            }
            MinghaiRenderState.lightningBlend();
            BufferUploader.draw(mesh);
        } finally {
            shader.clear();
        }
    }

    private MinghaiLightningRenderer() {}
}
