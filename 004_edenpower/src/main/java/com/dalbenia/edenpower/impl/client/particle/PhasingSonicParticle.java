/*
 * Sonic-ring particle whose frame, size and visibility come from a PhasingVisuals clock rather
 * than from its own age. The constructor tints it by layer and shows frame 0. tick only records
 * the previous position and removes the particle once the clock stops. Each frame, render samples
 * the clock with the pause state, skips drawing when this layer is hidden, and otherwise swaps in
 * the sampled sprite and quad size before drawing.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.util.PhasingVisuals;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 相位音爆粒子：按时钟采样决定帧、尺寸和本层是否可见。
 */
public final class PhasingSonicParticle extends TextureSheetParticle {

    /** 共 10 帧。*/
    private static final ResourceLocation[] FRAMES = new ResourceLocation[10];

    static {
        for (int i = 0; i < FRAMES.length; i++) {
            // Default-namespace names sonic_boom_0 to sonic_boom_9, looked up in the particle
            // atlas.
            FRAMES[i] = ResourceLocation.withDefaultNamespace("sonic_boom_" + i);
        }
    }

    private final PhasingVisuals.Clock clock;
    private final int layer;

    public PhasingSonicParticle(ClientLevel level, Vec3 pos, PhasingVisuals.Clock clock, int layer) {
        super(level, pos.x, pos.y, pos.z);
        this.clock = clock;
        this.layer = layer;
        this.hasPhysics = false;
        this.gravity = 0f;
        // Starting size only; render replaces it with the sampled size.
        this.quadSize = 3.7f;
        this.setColor(PhasingVisuals.tint(layer, 0), PhasingVisuals.tint(layer, 1), PhasingVisuals.tint(layer, 2));
        updateSprite(0.0);
    }

    // 按采样时刻从粒子图集取对应帧。
    private void updateSprite(double sampledTicks) {
        TextureAtlas atlas = Minecraft.getInstance().getTextureManager()
                .getTexture(TextureAtlas.LOCATION_PARTICLES) instanceof TextureAtlas a ? a : null;
        if (atlas != null) {
            // PhasingVisuals.frame must return 0 to 9 to index FRAMES.
            this.setSprite(atlas.getSprite(FRAMES[PhasingVisuals.frame(sampledTicks)]));
        }
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // 时钟停止即移除。
        if (!clock.active()) {
            // super.tick is not called, so age never advances and only the clock ends the
            // particle.
            this.remove();
        }
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        // 时钟已停止时本帧不再绘制。
        if (!clock.active()) {
            return;
        }
        double sampledTicks = clock.sample(partialTick, Minecraft.getInstance().isPaused());
        if (!PhasingVisuals.visible(layer, sampledTicks)) {
            return;                                   // 本层当前不可见.
        }
        updateSprite(sampledTicks);
        this.quadSize = PhasingVisuals.size(sampledTicks);
        super.render(buffer, camera, partialTick);
    }

    @Override
    public AABB getRenderBoundingBox(float partialTick) {
        // Expand the box to the largest sonic quad size.
        double s = PhasingVisuals.size(Double.MAX_VALUE);
        return new AABB(this.x - s, this.y - s, this.z - s,
                this.x + s, this.y + s, this.z + s);
    }

    @Override
    public int getLightColor(float partialTick) {
        // Packed light 240 is full block light with zero sky light.
        return 240;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_LIT;
    }
}
