/*
 * Draws every live meteor from the client meteor list as a spinning magma-block core with a
 * camera-facing halo, and advances that list once per client tick. collect first reads each
 * meteor's position, spin, scale and alpha at the frame's partial tick and drops the ones outside
 * render distance or the frustum. Only then does it open a model pass, so the draw callback works
 * solely from those samples. Inside the pass, each core is drawn under a pushed and popped pose,
 * and its halo is then queued with a matrix built from the restored pose.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dalbenia.edenpower.impl.client.MeteorStrikeClient;
import com.dalbenia.edenpower.impl.client.render.effect.EffectPass;
import com.dalbenia.edenpower.impl.client.render.effect.EffectQueue;
import com.dalbenia.edenpower.impl.client.render.effect.EntityEnergyEffects;
import com.dalbenia.edenpower.impl.client.render.effect.WorldEffectRenderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * 陨星术流星的世界渲染：旋转的岩浆块核心 + 面向相机的光晕，并在客户端 tick 中推进
 * {@code MeteorStrikeClient}。
 */
@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class MeteorStrikeRenderer {
    /**
     * Solid entity layer over the block atlas; the block renderer's own layer request is ignored,
     * and every magma-block vertex goes to this buffer.
     */
    private static final RenderType MAGMA = RenderType.entitySolid(TextureAtlas.LOCATION_BLOCKS);

    private MeteorStrikeRenderer() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Meteors fall, trail and retire only through this tick.
        MeteorStrikeClient.tick();
    }

    /** One meteor to draw, read before drawing starts. */
    private record Sample(Object source, Vec3 center, float spin, float scale, float alpha) {}

    public static void collect(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded there is nothing to draw.
        if (mc.level == null) return;
        List<MeteorStrikeClient.Meteor> meteors = MeteorStrikeClient.meteors();
        if (meteors.isEmpty()) return;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        // Render distance is in chunks, so 12 chunks gives 192 blocks and a squared limit of
        // 36864.
        double renderDistance = mc.options.getEffectiveRenderDistance() * 16.0D;
        double maxDistanceSq = renderDistance * renderDistance;
        List<Sample> samples = new ArrayList<>();
        for (MeteorStrikeClient.Meteor meteor : meteors) {
            Vec3 center = meteor.renderPos(partialTick);
            // Each meteor is tested as a box of MeteorStrikeHalo.CULL_HALF_EXTENT around its
            // interpolated centre.
            if (!EffectVisibility.isVisible(camera, event.getFrustum(), maxDistanceSq, center, MeteorStrikeHalo.CULL_HALF_EXTENT)) continue;
            // Every per-frame value is captured at the same partial tick, so the core and the halo
            // stay in step.
            samples.add(new Sample(meteor, center, meteor.spinAge(partialTick), meteor.renderScale(partialTick), meteor.renderAlpha(partialTick)));
        }
        // When every meteor was culled, no model pass is opened.
        if (samples.isEmpty()) return;
        PoseStack poseStack = event.getPoseStack();
        EffectPass.drawModels(event, buffers -> {
            for (Sample sample : samples) {
                // Drawing happens relative to the camera, so each centre is turned into an offset
                // from the camera position.
                Vec3 offset = sample.center().subtract(camera);
                poseStack.pushPose();
                try {
                    poseStack.translate(offset.x, offset.y, offset.z);
                    // Same spin as the fireball core: a turn every 72 ticks about Y, every 144 about X.
                    poseStack.mulPose(Axis.YP.rotationDegrees(sample.spin() * 5.0F));
                    poseStack.mulPose(Axis.XP.rotationDegrees(sample.spin() * 2.5F));
                    // Core edge length is METEOR_SIZE times the meteor's current render scale.
                    float size = MeteorStrikeHalo.METEOR_SIZE * sample.scale();
                    poseStack.scale(size, size, size);
                    // The shift runs in scaled units by half a block, so the unit block's centre,
                    // not its corner, sits on the meteor centre and the spin turns about it.
                    poseStack.translate(-0.5D, -0.5D, -0.5D);
                    // Full-bright light keeps the core lit at the same level wherever it falls.
                    mc.getBlockRenderer().renderSingleBlock(Blocks.MAGMA_BLOCK.defaultBlockState(), poseStack,
                            type -> buffers.getBuffer(MAGMA), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                } finally {
                    // Popping in finally keeps the stack balanced even if block rendering throws,
                    // because the halo matrix below reads poseStack.last().
                    poseStack.popPose();
                }
                EffectQueue queue = WorldEffectRenderer.worldQueue(event, sample.source());
                // Without a queue for this meteor, the halo is skipped, but the core has already
                // been drawn.
                if (queue == null) continue;
                // The halo faces the camera from the meteor's centre.
                Matrix4f matrix = new Matrix4f(poseStack.last().pose())
                        .translate((float) offset.x, (float) offset.y, (float) offset.z)
                        .rotate(event.getCamera().rotation());
                // The halo gets the same spin, scale and alpha as the core, so both change
                // together.
                EntityEnergyEffects.meteor(queue, matrix, sample.center(), camera, sample.spin(), sample.scale(), sample.alpha());
            }
        });
    }
}
