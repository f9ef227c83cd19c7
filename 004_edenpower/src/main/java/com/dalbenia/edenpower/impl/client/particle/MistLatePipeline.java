/*
 * Tracks mist particles in a weakly held set and draws the visible ones in their own pass late in
 * level rendering, only when a shader pack is reported in use at the sky stage. Client ticks drop
 * particles that are dead or belong to another level, and clear the whole set when no level is
 * loaded. At the after-level stage, particles inside the frustum are sorted far to near and
 * written into one quad batch, which is drawn into the main render target with the supplied
 * shader. GL state, framebuffer bindings and texture slot 2 are saved before drawing and restored
 * afterwards.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.GlStateBackup;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class MistLatePipeline {
    /**
     * Weak keys let a particle that nothing else references be collected without being untracked.
     * Iteration order is undefined, which is one reason the render pass sorts.
     */
    private final Set<Mist> particles = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Per-frame scratch list, emptied in the finally block so it never keeps particles alive
     * between frames.
     */
    private final ArrayList<Mist> visible = new ArrayList<>();
    /**
     * Largest distance comes first, for example 2, 9, 5 becomes 9, 5, 2, so nearer blended quads
     * are drawn over farther ones.
     */
    private static final Comparator<Mist> FAR_TO_NEAR =
            Comparator.comparingDouble(Mist::sortDistance).reversed();
    private final Supplier<ShaderInstance> shaderSupplier;
    /**
     * Written at AFTER_SKY and read at AFTER_LEVEL, so the flag reflects the shader pack state of
     * the current frame.
     */
    private boolean active;

    public MistLatePipeline(Supplier<ShaderInstance> shaderSupplier) {
        this.shaderSupplier = shaderSupplier;
    }

    /**
     * The set ignores a particle that is already tracked.
     */
    public void track(Mist particle) {
        particles.add(particle);
    }

    public boolean isActive() {
        return active;
    }

    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            particles.clear();
            active = false;
            return;
        }
        particles.removeIf(particle -> !particle.isAlive() || !particle.belongsTo(level));
    }

    public void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            active = FrostMistIrisCompat.isShaderPackInUse();
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !active) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        visible.clear();
        try {
            Vec3 cameraPosition = event.getCamera().getPosition();
            for (Mist particle : particles) {
                if (particle.isAlive()
                        && particle.belongsTo(minecraft.level)
                        && event.getFrustum().isVisible(particle.getRenderBoundingBox(partialTick))) {
                    // The comparator reads sortDistance, so each particle's distance is computed
                    // here once, before the sort runs.
                    particle.prepareSort(cameraPosition);
                    visible.add(particle);
                }
            }
            // Returning here skips draw, so no GL state is touched; the finally block still runs.
            if (visible.isEmpty()) {
                return;
            }
            visible.sort(FAR_TO_NEAR);
            draw(event, minecraft, partialTick);
        } finally {
            visible.clear();
        }
    }

    private void draw(RenderLevelStageEvent event, Minecraft minecraft, float partialTick) {
        ShaderInstance shader = shaderSupplier.get();
        GlStateBackup state = new GlStateBackup();
        RenderSystem.backupGlState(state);
        // These bindings and the slot 2 texture are read directly so the finally block in draw can
        // put them back after bindWrite and turnOnLightLayer change them.
        int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousLightTexture = RenderSystem.getShaderTexture(2);
        try {
            // The false argument leaves the viewport unchanged.
            minecraft.getMainRenderTarget().bindWrite(false);
            minecraft.gameRenderer.lightTexture().turnOnLightLayer();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            // Mist is still hidden behind scene geometry by the LEQUAL test, but writes no depth,
            // so later mist quads are not rejected by earlier ones.
            RenderSystem.depthMask(false);
            // Culling is off so each quad shows whichever way it faces the camera.
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.colorMask(true, true, true, true);

            BufferBuilder buffer = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
            for (Mist particle : visible) {
                particle.renderMist(buffer, event.getCamera(), partialTick);
            }
            MeshData mesh = buffer.build();
            // build returns null when nothing was written, for example when every visible particle
            // emitted no vertices.
            if (mesh != null) {
                shader.setDefaultUniforms(VertexFormat.Mode.QUADS,
                        event.getModelViewMatrix(),
                        event.getProjectionMatrix(),
                        minecraft.getWindow());
                shader.setSampler("Sampler2", RenderSystem.getShaderTexture(2));
                // Set only for this draw and reset to 0 in the finally block, so other uses of the
                // shader see 0.
                shader.safeGetUniform("IrisCompat").set(1.0f);
                shader.COLOR_MODULATOR.set(1.0f, 1.0f, 1.0f, 1.0f);
                shader.apply();
                BufferUploader.draw(mesh);
            }
        } finally {
            // Restores run in the finally block so a failure while building or drawing still
            // returns the shader, light layer, texture, framebuffers and GL state to how they
            // were.
            shader.clear();
            shader.safeGetUniform("IrisCompat").set(0.0f);
            minecraft.gameRenderer.lightTexture().turnOffLightLayer();
            RenderSystem.setShaderTexture(2, previousLightTexture);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
            RenderSystem.restoreGlState(state);
        }
    }

    /**
     * draw calls prepareSort before sortDistance and expects renderMist to write quad vertices in
     * the particle vertex format.
     */
    public interface Mist {
        boolean isAlive();

        boolean belongsTo(ClientLevel level);

        AABB getRenderBoundingBox(float partialTick);

        void prepareSort(Vec3 cameraPosition);

        double sortDistance();

        void renderMist(VertexConsumer buffer, Camera camera, float partialTick);
    }
}
