/*
 * Draws a scaled soul lantern block model at the orbit point of each lit target during a level
 * render stage. collect gathers the client state. sample turns the target entities into
 * position-and-angle snapshots, keeping only those that pass the distance and frustum checks. emit
 * then replays those snapshots into the buffers handed over by EffectPass.drawModels. No state is
 * kept between calls, so every frame samples afresh.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dalbenia.edenpower.impl.client.render.effect.EffectPass;
import com.dalbenia.edenpower.impl.server.effects.SoulLanternMark;
import com.dalbenia.edenpower.impl.util.ClientEffectTargets;
import com.dalbenia.edenpower.impl.util.SoulLanternOrbit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** 渲染绑定在魂灯上的可见方块；负责把实体位置转换成相机相对坐标。 */
public final class SoulLanternOrbitRenderer {
    private static final BlockState SOUL_LANTERN = Blocks.SOUL_LANTERN.defaultBlockState();
    // 灯模型绕之旋转的中心高度（方块坐标）。
    private static final float MODEL_CENTER_Y = 0.34375F;
    // 灯模型的缩放比例。
    private static final float MODEL_SCALE = 0.575F;
    /**
     * Half the side of the cube tested against the frustum around each orbit point, so the tested
     * box spans 0.8 blocks on each axis.
     */
    private static final double CULL_HALF_EXTENT = 0.4;

    private SoulLanternOrbitRenderer() {}

    public static void collect(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null) return;

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        // Render distance is counted in chunks, so 12 chunks gives a 192-block range; it is
        // squared here because sample compares squared distances.
        double loadedRange = minecraft.options.getEffectiveRenderDistance() * 16.0D;
        List<LanternSample> samples = sample(level, ClientEffectTargets.lanterns(), camera, event.getFrustum(), loadedRange * loadedRange, partialTick);
        // Nothing is handed to the effect pass when no target survives sampling.
        if (samples.isEmpty()) return;
        EffectPass.drawModels(event, buffers -> emit(minecraft.getBlockRenderer(), event.getPoseStack(), buffers, camera, samples));
    }

    /** 不持有 live 实体引用的快照，关卡阶段结束后仍可安全绘制。 */
    record LanternSample(Vec3 center, float degrees) {}

    static List<LanternSample> sample(ClientLevel level, Iterable<LivingEntity> targets, Vec3 camera, Frustum frustum, double maxDistanceSq, float partialTick) {
        List<LanternSample> samples = new ArrayList<>();
        for (LivingEntity living : targets) {
            // Targets that are in another level, removed, dead, unlit or invisible are skipped
            // before any position is computed.
            if (living.level() != level || living.isRemoved() || !living.isAlive() || !SoulLanternMark.isLit(living) || living.isInvisible()) {
                continue;
            }
            Vec3 center = SoulLanternOrbit.renderPosition(living, partialTick);
            if (camera.distanceToSqr(center) > maxDistanceSq) continue;
            // A null frustum disables culling, leaving only the distance check.
            if (frustum != null && !frustum.isVisible(new AABB(
                    center.x - CULL_HALF_EXTENT, center.y - CULL_HALF_EXTENT, center.z - CULL_HALF_EXTENT,
                    center.x + CULL_HALF_EXTENT, center.y + CULL_HALF_EXTENT, center.z + CULL_HALF_EXTENT))) {
                continue;
            }
            samples.add(new LanternSample(center, SoulLanternOrbit.degrees(living, partialTick)));
        }
        return samples;
    }

    static void emit(BlockRenderDispatcher blockRenderer, PoseStack poseStack, MultiBufferSource buffers, Vec3 camera, List<LanternSample> samples) {
        for (LanternSample sample : samples) {
            poseStack.pushPose();
            try {
                Vec3 center = sample.center();
                // The stack's origin sits at the camera, so subtracting the camera position places
                // the model at the orbit point.
                poseStack.translate(center.x - camera.x, center.y - camera.y, center.z - camera.z);
                poseStack.mulPose(Axis.YP.rotationDegrees(sample.degrees()));
                poseStack.scale(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
                // This runs after the scale, so it is in model units. It brings the block point
                // (0.5, 0.34375, 0.5) onto the orbit point, so the rotation above spins the
                // lantern about that point rather than about the block corner.
                poseStack.translate(-0.5D, -MODEL_CENTER_Y, -0.5D);
                blockRenderer.renderSingleBlock(SOUL_LANTERN, poseStack, buffers, 15728880, OverlayTexture.NO_OVERLAY);
            } finally {
                // Popping in finally keeps pushes and pops paired even if a block render throws,
                // so later samples still start from the camera pose.
                poseStack.popPose();
            }
        }
    }
}
