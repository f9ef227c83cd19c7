/*
 * Renders the six-fold star ring's swords: translucent diamond swords orbiting each caster, plus
 * launched swords that leave a fading trail. The client tick advances SixfoldStarRingClient.
 * During rendering, sample reads that shared state (owner ids, sword counts, flights), culls each
 * position and builds a list of SwordSample. Owners whose entity no longer exists are removed from
 * the shared state here. emit then draws every sample with one baked sword model inside a single
 * translucent native pass, wrapping each draw in a push/pop of the pose stack.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.MyriadSwordsClient;
import com.dalbenia.edenpower.impl.client.SixfoldStarRingClient;
import com.dalbenia.edenpower.impl.client.render.effect.EffectPass;
import com.dalbenia.edenpower.impl.util.SixfoldStarRingOrbit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * 六重星环的飞剑渲染：环绕施法者的半透明钻石剑，以及飞出的剑及其拖尾残影。
 * 数据来自 {@link SixfoldStarRingClient}。
 */
@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class SixfoldStarRingSwordsRenderer {

    /**
     * One shared stack serves both model lookup and every draw.
     */
    private static final ItemStack SWORD = new ItemStack(Items.DIAMOND_SWORD);
    private static final float SWORD_SCALE = 0.55F;
    private static final float SWORD_ALPHA = 0.40F;
    /**
     * Half-size of the box used for frustum and distance culling around each sword position.
     */
    private static final double CULL_HALF_EXTENT = 0.8D;

    // 使用方块图集的半透明实体渲染类型
    private static RenderType translucentType() {
        return RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS);
    }

    private SixfoldStarRingSwordsRenderer() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        SixfoldStarRingClient.tick();
    }

    public static void collect(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Returns before any work when there is no level or no ring state.
        if (level == null || SixfoldStarRingClient.isEmpty()) {
            return;
        }

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cameraPos = event.getCamera().getPosition();
        double cullDistance = mc.options.getEffectiveRenderDistance() * 16.0D;
        // The render distance is converted to blocks and squared to match the squared-distance
        // test in EffectVisibility.
        List<SwordSample> samples = sample(level, cameraPos, event.getFrustum(), cullDistance * cullDistance, partialTick);
        if (samples.isEmpty()) {
            return;
        }

        ItemRenderer itemRenderer = mc.getItemRenderer();
        // The model is looked up once per frame and reused for every sample.
        BakedModel model = itemRenderer.getModel(SWORD, level, null, 0);
        // Drawing is deferred into the pass callback; samples and cameraPos are captured and used
        // there.
        EffectPass.drawNative(
                event,
                translucentType(),
                0xFFFFFF,
                buffer -> emit(event.getPoseStack(), buffer, itemRenderer, model, cameraPos, samples));
    }

    /** 一柄要绘制的剑：中心位置、朝向与透明度。 */
    record SwordSample(Vec3 center, Vec3 direction, float alpha) {
    }

    /**
     * 收集所有可见的环绕剑与飞剑拖尾；实体已不存在的施法者会从客户端状态中移除。
     */
    static List<SwordSample> sample(ClientLevel level, Vec3 cameraPos, Frustum frustum, double maxDistanceSq, float partialTick) {
        List<SwordSample> samples = new ArrayList<>();
        for (Integer ownerId : SixfoldStarRingClient.ownerIds()) {
            Entity entity = level.getEntity(ownerId);
            // A non-living entity is skipped but its owner is kept; only an entity missing from
            // the level clears the owner's state.
            if (!(entity instanceof LivingEntity owner)) {
                if (entity == null) {
                    SixfoldStarRingClient.removeOwner(ownerId);
                }
                continue;
            }
            // Owners without a count entry orbit zero swords but can still have flights.
            int count = SixfoldStarRingClient.counts().getOrDefault(ownerId, 0);
            for (int i = 0; i < count; i++) {
                // Each orbit slot i of count is placed and culled on its own.
                Vec3 bowPosition = SixfoldStarRingOrbit.renderPosition(owner, i, count, partialTick);
                if (EffectVisibility.isVisible(cameraPos, frustum, maxDistanceSq, bowPosition, CULL_HALF_EXTENT)) {
                    Vec3 direction = SixfoldStarRingOrbit.direction(owner, i, count, partialTick);
                    samples.add(new SwordSample(bowPosition, direction, SWORD_ALPHA));
                }
            }

            // 飞出的剑：本体加上沿飞行方向向后排开的六个渐淡残影
            List<MyriadSwordsClient.Flight> flights = SixfoldStarRingClient.flights().get(ownerId);
            if (flights != null) {
                for (MyriadSwordsClient.Flight flight : flights) {
                    Vec3 tip = flight.prevPos.lerp(flight.pos, partialTick);
                    // Only the tip is culled; once the tip is visible, all six trail copies are
                    // added even if some lie outside the view.
                    if (!EffectVisibility.isVisible(cameraPos, frustum, maxDistanceSq, tip, CULL_HALF_EXTENT)) {
                        continue;
                    }
                    // Samples run from farthest to nearest, k = 6 down to 0, so the blade itself
                    // is added last. Trail alpha is 0.34 / k (k = 6 gives about 0.057, k = 1 gives
                    // 0.34) with an offset of k × 0.30 behind the tip, so k = 6 sits 1.8 blocks
                    // back. The blade itself uses SWORD_ALPHA (0.40).
                    for (int k = 6; k >= 0; k--) {
                        float alpha = k == 0 ? SWORD_ALPHA : 0.34F / k;
                        samples.add(new SwordSample(tip.subtract(flight.direction.scale(k * 0.30D)), flight.direction, alpha));
                    }
                }
            }
        }
        return samples;
    }

    static void emit(
            PoseStack poseStack,
            VertexConsumer consumer,
            ItemRenderer itemRenderer,
            BakedModel model,
            Vec3 cameraPos,
            List<SwordSample> samples) {
        if (samples.isEmpty()) {
            return;
        }

        // A single model wrapper writes all samples into the pass's consumer.
        FlyingSwordModel sword = new FlyingSwordModel(consumer);
        for (SwordSample sample : samples) {
            // Pushing before each draw and popping in finally keeps the pose stack balanced even
            // if one draw throws.
            poseStack.pushPose();
            try {
                sword.render(
                        poseStack, itemRenderer, model, SWORD,
                        sample.center(), sample.direction(), cameraPos, SWORD_SCALE, sample.alpha());
            } finally {
                poseStack.popPose();
            }
        }
    }
}
