package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.MyriadSwordsClient;
import com.dalbenia.edenpower.impl.client.render.effect.EffectPass;
import com.dalbenia.edenpower.impl.util.MyriadSwordLayout;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Draws the sword swarm with the sword item's baked model, both the hovering formations around their owners
 *  and every in-flight sword. */
@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class MyriadSwordsRenderer {
    /**
     * One shared stack serves both the baked-model lookup and every draw call, so the sword looks
     * the same for all owners.
     */
    private static final ItemStack SWORD = new ItemStack(Items.DIAMOND_SWORD);

    /** Model-space scale of each drawn sword, unscaled. */
    private static final float SWORD_SCALE = 1.0f;
    /** Overall opacity of hovering blades; flying blades use {@link #FLIGHT_ALPHA}. */
    private static final float HOVER_ALPHA = 0.4f;

    /**
     * Opacity of the lead blade while a flight is in stage 0. Later stages use their fade progress
     * instead.
     */
    private static final float FLIGHT_ALPHA = 0.6f;
    /** Ghost-trail copies drawn behind a blade mid-flight, and how far (in blocks) apart they trail the blade. */
    private static final double TRAIL_STEP = 0.3D;
    private static final int TRAIL_COPIES = 6;
    /**
     * Trail copy k gets TRAIL_ALPHA / k: the nearest copy is 0.34 and the sixth is about 0.057.
     */
    private static final float TRAIL_ALPHA = 0.34f;
    /** Half extent of a sword's bounds used for visibility culling. */
    private static final double CULL_HALF_EXTENT = 0.9D;

    /** Translucent entity type on the block atlas. */
    private static RenderType translucentType() {
        return RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS);
    }

    private MyriadSwordsRenderer() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        MyriadSwordsClient.tick();
    }

    /**
     * Samples every visible sword and draws them all through {@link EffectPass#drawNative}, each with the
     * {@link FlyingSwordModel} transform.
     */
    public static void collect(RenderLevelStageEvent event) {
        // Nothing is drawn without a level or with no sword state. Sampling and vertex writing are
        // both skipped.
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || MyriadSwordsClient.isEmpty()) return;

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        // Only draw swords within the effective render distance.
        double renderDistance = minecraft.options.getEffectiveRenderDistance() * 16.0D;
        double maxDistanceSq = renderDistance * renderDistance;
        List<SwordSample> samples = sample(level, camera, event.getFrustum(), maxDistanceSq, partialTick);
        if (samples.isEmpty()) return;

        ItemRenderer itemRenderer = minecraft.getItemRenderer();
        // The model is resolved once per frame, with no entity and seed 0, and reused for every
        // sample.
        BakedModel model = itemRenderer.getModel(SWORD, level, null, 0);
        // white RGB, no tint
        EffectPass.drawNative(event, translucentType(), 0xFFFFFF, out -> {
            emit(event.getPoseStack(), out, itemRenderer, model, camera, samples);
        });
    }

    /** One sword to draw: where it is, which way it points and how opaque. */
    record SwordSample(Vec3 center, Vec3 direction, float alpha) {}

    /**
     * Reads all client state up front and returns the swords to draw, so that {@link #emit} only writes.
     */
    static List<SwordSample> sample(ClientLevel level, Vec3 camera, Frustum frustum,
                                    double maxDistanceSq, float partialTick) {
        List<SwordSample> samples = new ArrayList<>();

        // Hovering formation around every owner; owners no longer in the level are dropped.
        for (Integer ownerId : MyriadSwordsClient.ownerIds()) {
            Entity owner = level.getEntity(ownerId);
            // An owner missing from the level is removed from client state rather than kept for
            // later.
            if (owner == null) {
                MyriadSwordsClient.removeOwner(ownerId);
                continue;
            }
            Integer countBoxed = MyriadSwordsClient.counts().get(ownerId);
            // A missing count is treated as zero, which draws no hovering swords for that owner.
            int count = countBoxed == null ? 0 : countBoxed;
            if (count <= 0) continue;
            for (int slot = 0; slot < count; slot++) {
                Vec3 position = MyriadSwordLayout.position(owner, slot, count, partialTick);
                // Culling happens before the direction is computed, so off-screen slots cost only
                // the position.
                if (!EffectVisibility.isVisible(camera, frustum, maxDistanceSq, position, CULL_HALF_EXTENT)) continue;
                Vec3 dir = MyriadSwordLayout.direction(owner, slot, count, partialTick);
                samples.add(new SwordSample(position, dir, HOVER_ALPHA));
            }
        }

        // In-flight swords of owners still in the level.
        for (var entry : new ArrayList<>(MyriadSwordsClient.flights().entrySet())) {
            // Flights whose owner is absent are skipped but left in place.
            if (level.getEntity(entry.getKey()) == null) continue;
            for (MyriadSwordsClient.Flight flight : new ArrayList<>(entry.getValue())) {
                // Interpolates from the previous tick's position by the frame's partial tick.
                Vec3 pos = flight.prevPos.lerp(flight.pos, partialTick);
                if (!EffectVisibility.isVisible(camera, frustum, maxDistanceSq, pos, CULL_HALF_EXTENT)) continue;
                if (flight.stage == 0) {
                    // blade with a fading trail behind it along its direction
                    for (int trail = TRAIL_COPIES; trail >= 1; trail--) {
                        // Copy k sits TRAIL_STEP·k times the direction behind the blade, up to 1.8
                        // times it for k = 6.
                        Vec3 trailBack = pos.subtract(flight.direction.scale(TRAIL_STEP * trail));
                        float trailAlpha = TRAIL_ALPHA / trail; // back-most copies fade out hardest
                        samples.add(new SwordSample(trailBack, flight.direction, trailAlpha));
                    }
                    samples.add(new SwordSample(pos, flight.direction, FLIGHT_ALPHA));
                    continue;
                }
                // later stages fade out by the flight's fade progress; nearly invisible blades are skipped
                float alpha = 1.0f - flight.fadeProgress(partialTick);
                // Stops at 0.02 or below, so a fully faded flight adds no sample.
                if (alpha <= 0.02f) continue;
                samples.add(new SwordSample(pos, flight.direction, alpha));
            }
        }
        return samples;
    }

    /**
     * Writes every sample's blade geometry into {@code out}, using only what is passed in.
     */
    static void emit(PoseStack poseStack, VertexConsumer out, ItemRenderer itemRenderer, BakedModel model,
                     Vec3 camera, List<SwordSample> samples) {
        if (samples.isEmpty()) return;
        FlyingSwordModel sword = new FlyingSwordModel(out);
        for (SwordSample sample : samples) {
            // Popping in finally keeps the pose stack balanced even if one blade throws.
            poseStack.pushPose();
            try {
                sword.render(poseStack, itemRenderer, model, SWORD,
                    sample.center(), sample.direction(), camera, SWORD_SCALE, sample.alpha());
            } finally {
                poseStack.popPose();
            }
        }
    }
}
