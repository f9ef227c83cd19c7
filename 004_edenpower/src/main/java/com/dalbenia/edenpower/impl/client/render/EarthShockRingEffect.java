/*
 * Keeps a client-side list of earth shock rings tied to the current level. apply adds a ring, each
 * unpaused client tick ages every ring by one tick and drops it after 19, and collect interpolates
 * the age with the partial tick. collect then frustum-culls each ring and queues the visible ones
 * with emit, which draws four concentric bands whose size comes from EarthShockRingRules and whose
 * opacity fades with age. The list is cleared when the level changes or when there is no level.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.render.effect.EffectGeometry;
import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterials;
import com.dalbenia.edenpower.impl.client.render.effect.EffectQueue;
import com.dalbenia.edenpower.impl.util.EarthShockRingRules;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class EarthShockRingEffect {
    /**
     * At the cap, the oldest ring is dropped to make room.
     */
    private static final int MAX_RINGS = 128;
    private static final List<Ring> RINGS = new ArrayList<>();
    private static net.minecraft.client.multiplayer.ClientLevel boundLevel;

    /**
     * Compares by identity, so a new level discards rings from the old one.
     */
    private static void bindLevel(net.minecraft.client.multiplayer.ClientLevel level) {
        if (boundLevel != level) {
            RINGS.clear();
            boundLevel = level;
        }
    }

    private static final class Ring {
        final Vec3 center;
        final float targetRadius;
        final AABB bounds;
        float elapsedTicks;
        /**
         * The previous tick's age, kept so that collect can interpolate between ticks.
         */
        float elapsedTicksPrev;

        Ring(Vec3 center, float targetRadius) {
            this.center = center;
            this.targetRadius = targetRadius;
            // Flat box around the ring plane, padded beyond the target radius.
            double extent = targetRadius * 1.05F * 1.14D;
            // Sits 0.04 above the centre, at the same height emit draws at, and is 0.02 thick. The
            // extent is 1.197 times the target radius; for example, a target of 10 gives 11.97.
            double y = center.y + 0.04F;
            this.bounds = new AABB(center.x - extent, y - 0.01D, center.z - extent,
                    center.x + extent, y + 0.01D, center.z + extent);
        }
    }

    public static void apply(Vec3 center, float radius) {
        ClientLevel level = Minecraft.getInstance().level;
        // Non-finite or non-positive input is ignored without binding the level.
        if (level == null || !Float.isFinite(radius) || radius <= 0.0F
                || !Double.isFinite(center.x) || !Double.isFinite(center.y)
                || !Double.isFinite(center.z)) {
            return;
        }
        bindLevel(level);
        // Drops the oldest ring before adding the new one.
        if (RINGS.size() >= MAX_RINGS) {
            RINGS.removeFirst();
        }
        RINGS.add(new Ring(center, radius));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            // Having no level also resets boundLevel.
            clear();
            return;
        }
        bindLevel(minecraft.level);
        // While paused, ages stay frozen and nothing is removed.
        if (RINGS.isEmpty() || minecraft.isPaused()) {
            return;
        }
        Iterator<Ring> iterator = RINGS.iterator();
        while (iterator.hasNext()) {
            Ring ring = iterator.next();
            // Saving the previous age before incrementing lets collect interpolate between the two
            // values.
            ring.elapsedTicksPrev = ring.elapsedTicks;
            ring.elapsedTicks += 1.0F;
            // A ring is removed once elapsed reaches 20; collect already hides it once the
            // interpolated age passes 18.
            if (ring.elapsedTicks > 19.0F) {
                iterator.remove();
            }
        }
    }

    /** Culls by frustum only. */
    private static boolean visible(Ring ring, RenderLevelStageEvent event) {
        // With no frustum, every ring counts as visible.
        return event.getFrustum() == null || event.getFrustum().isVisible(ring.bounds);
    }

    /** 按插值年龄把可见的冲击环加入效果队列。 */
    public static void collect(RenderLevelStageEvent event, EffectQueue queue) {
        bindLevel(Minecraft.getInstance().level);
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 eye = event.getCamera().getPosition();
        for (Ring ring : RINGS) {
            if (!visible(ring, event)) continue;
            // For example, prev 5, current 6 and partial 0.25 give an age of 5.25.
            float age = Mth.lerp(partial, ring.elapsedTicksPrev, ring.elapsedTicks);
            // A ring added since the last tick has both ages at 0 and stays hidden until it is
            // first advanced.
            if (age <= 0.0F || age > 18.0F) continue;
            queue.add(EffectMaterials.RING, ring.center.distanceToSqr(eye), ring, age,
                    EarthShockRingEffect::emit);
        }
    }

    private static void emit(Ring ring, VertexConsumer out, RenderLevelStageEvent event, float age) {
        Vec3 eye = event.getCamera().getPosition();
        float radius = EarthShockRingRules.radius(ring.targetRadius, age);
        // Visibility rises from 0.35 to 1 over the first 10 ticks, then falls to 0 at 18. For
        // example, age 5 gives 0.675 and age 14 gives 0.5.
        float visual = age <= 10.0F ? 0.35F + 0.65F * Math.clamp(age / 10.0F, 0.0F, 1.0F)
                : 1.0F - Math.clamp((age - 10.0F) / 8.0F, 0.0F, 1.0F);
        // Skips near-invisible or tiny rings.
        if (visual <= 0.002F || radius <= 0.01F) return;
        // Coordinates are camera-relative; Y includes the same 0.04 lift as the cull box.
        float ringX = (float) (ring.center.x - eye.x);
        float ringZ = (float) (ring.center.z - eye.z);
        float ringY = (float) (ring.center.y - eye.y + 0.04F);
        // From outside in: a faint band from 1.06 to 1.14 times the radius, a band from 1.0 to
        // 1.06, the bright edge from 0.965 to 1.0, and a thin whiter line from 0.93 to 0.945. Each
        // band's opacity is scaled by visual.
        EffectGeometry.ring(out, ringX, ringY, ringZ, radius * 1.06F, radius * 1.14F,
                0.55F, 0.85F, 1.00F, 0.06F * visual);
        EffectGeometry.ring(out, ringX, ringY, ringZ, radius, radius * 1.06F,
                0.55F, 0.85F, 1.00F, 0.12F * visual);
        EffectGeometry.ring(out, ringX, ringY, ringZ, radius * 0.965F, radius,
                0.55F, 0.85F, 1.00F, 0.60F * visual);
        EffectGeometry.ring(out, ringX, ringY, ringZ, radius * 0.93F, radius * 0.945F,
                0.85F, 0.96F, 1.00F, 0.50F * visual);
    }

    /**
     * Also resets boundLevel, so the next bindLevel call will not clear the list again.
     */
    public static void clear() {
        RINGS.clear();
        boundLevel = null;
    }

    private EarthShockRingEffect() {}
}
