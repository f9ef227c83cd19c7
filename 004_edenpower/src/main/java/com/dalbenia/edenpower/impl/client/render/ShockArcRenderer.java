/*
 * Turns the tracked shock arcs into queued world effects for each render stage. collect walks
 * ShockArcClient's shared bolt list, removes expired arcs from it and skips arcs whose start point
 * is far from the camera. It queues two layers per remaining arc, a halo and a core, both sorted
 * by the arc's midpoint distance. When the queue draws, emitHalo or emitCore builds a vertex sink
 * and picks the strike, chain or ordinary routine. That routine turns age into an alpha and hands
 * width, colour and alpha to LegacyBolt.renderSegments.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.ShockArcClient;
import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterials;
import com.dalbenia.edenpower.impl.client.render.effect.EffectQueue;

import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * 闪电弧的世界渲染：每道闪电分为光晕层与内芯层，按距离排序后交给效果队列。
 * 一击·神罚（sharp）与六星导引（chain）使用尖锐的无纹理内芯，普通闪电使用纹理内层。
 */
public final class ShockArcRenderer {

    // 普通闪电的筒宽
    private static final float WIDTH = 0.125F;

    /** 一击·神罚的光晕与内芯几何。 */
    public static final float STRIKE_HALO_WIDTH = WIDTH * 0.72F;
    /**
     * 0.125 × 0.216 = 0.027, so the strike core is about a quarter as wide as the strike halo
     * (0.09).
     */
    public static final float STRIKE_CORE_WIDTH = WIDTH * 0.216F;
    public static final LegacyBolt.Rgb STRIKE_HALO = new LegacyBolt.Rgb(0.18F, 0.42F, 1.00F);
    public static final LegacyBolt.Rgb STRIKE_CORE = new LegacyBolt.Rgb(0.82F, 0.93F, 1.00F);

    /** 六星导引追猎弧的光晕与内芯几何。 */
    public static final float CHAIN_HALO_WIDTH = WIDTH * 0.6F;
    /**
     * A fixed width rather than a fraction of WIDTH; at 0.024 it is narrower than the strike core
     * (0.027), and its halo is 0.075 against the strike halo's 0.09.
     */
    public static final float CHAIN_CORE_WIDTH = 0.024F;
    public static final LegacyBolt.Rgb CHAIN_HALO = new LegacyBolt.Rgb(0.10F, 0.24F, 1.00F);
    public static final LegacyBolt.Rgb CHAIN_CORE = new LegacyBolt.Rgb(0.70F, 0.85F, 1.00F);

    private ShockArcRenderer() {}

    // 起点距相机超过 100 格的闪电不渲染
    private static final double MAX_DISTANCE_SQ = 100.0d * 100.0d;

    public static void collect(RenderLevelStageEvent event, EffectQueue queue) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // Fractional game time (whole ticks plus partial tick) lets age and expiry advance
        // smoothly between ticks.
        double gameTime = level.getGameTime() + (double) event.getPartialTick().getGameTimeDeltaPartialTick(true);
        Vec3 camera = event.getCamera().getPosition();
        Iterator<ShockArcClient.Tracked> it = ShockArcClient.bolts().iterator();
        while (it.hasNext()) {
            ShockArcClient.Tracked tracked = it.next();
            LegacyBolt bolt = tracked.bolt();
            // Age is taken before the expiry check, so it uses the same gameTime that decides
            // expiry.
            float age = tracked.age(gameTime);
            if (tracked.expired(gameTime)) {
                // Removing through the iterator is what lets the shared bolt list shrink during
                // the loop; an expired arc is gone for good.
                it.remove();
                continue;
            }
            // Distant arcs are skipped but kept, so they reappear once the camera comes within 100
            // blocks (10,000 squared) of their start.
            if (bolt.start.distanceToSqr(camera) > MAX_DISTANCE_SQ) {
                continue;
            }
            // Only arcs that will be queued are animated; skipped or expired arcs do not advance
            // here.
            tracked.animate(gameTime);
            // 以弧中点到相机的距离排序
            double dist = bolt.start.lerp(bolt.end, 0.5D).distanceToSqr(camera);
            queue.add(EffectMaterials.BOLT_HALO, dist, tracked, age, ShockArcRenderer::emitHalo);
            // This material choice must agree with the textured flag in emitLayer: an ordinary arc
            // uses the textured BOLT_INNER and gets UVs, while sharp or chain arcs use BOLT_CORE
            // and get none.
            queue.add(
                    (!tracked.sharp() && !tracked.chain()) ? EffectMaterials.BOLT_INNER
                            : EffectMaterials.BOLT_CORE,
                    dist,
                    tracked,
                    age,
                    ShockArcRenderer::emitCore);
        }
    }

    private static void emitHalo(ShockArcClient.Tracked tracked, VertexConsumer out,
            RenderLevelStageEvent event, float age) {
        emitLayer(tracked, out, event, age, false);
    }

    private static void emitCore(ShockArcClient.Tracked tracked, VertexConsumer out,
            RenderLevelStageEvent event, float age) {
        emitLayer(tracked, out, event, age, true);
    }

    private static void emitLayer(ShockArcClient.Tracked tracked, VertexConsumer out,
            RenderLevelStageEvent event, float age, boolean core) {
        Vec3 camera = event.getCamera().getPosition();
        Vec3 view = new Vec3(event.getCamera().getLookVector());
        // 只有带纹理的材质写入 UV；尖锐内芯的材质没有纹理
        boolean textured = !core || (!tracked.sharp() && !tracked.chain());
        // Writes position, then UV only for textured layers, then colour, for every vertex
        // renderSegments emits.
        LegacyBolt.Sink sink = (pos, u, v, r, g, b, a) -> {
            out.addVertex((float) pos.x, (float) pos.y, (float) pos.z);
            if (textured) {
                out.setUv(u, v);
            }
            out.setColor(r, g, b, a);
        };
        // The sharp check comes first, so an arc flagged both sharp and chain is drawn as a
        // strike.
        if (tracked.sharp()) {
            emitStrikeLayer(tracked.bolt(), sink, age, camera, view, core);
        } else if (tracked.chain()) {
            emitChainLayer(tracked.bolt(), sink, age, camera, view, core);
        } else {
            emitOrdinaryLayer(tracked.bolt(), sink, age, camera, view, core);
        }
    }

    /**
     * 一击·神罚：宽蓝光晕外壳 + 窄亮芯。alpha 随 age 线性渐灭（外壳 0.32 起、芯 0.95 起）。
     */
    public static boolean emitStrikeLayer(LegacyBolt bolt, LegacyBolt.Sink sink, float age, Vec3 camera, Vec3 view,
            boolean core) {
        // Age is clamped at 0 and fade bottoms out at 0. For example, age 5 with particleMaxAge 10
        // gives fade 0.5, core alpha 0.475 and halo alpha 0.16. Past max age the alpha is 0, but
        // renderSegments is still called.
        float fade = Math.max(0.0F, 1.0F - Math.max(0.0F, age) / bolt.particleMaxAge);
        float width = core ? STRIKE_CORE_WIDTH : STRIKE_HALO_WIDTH;
        LegacyBolt.Rgb color = core ? STRIKE_CORE : STRIKE_HALO;
        float alpha = fade * (core ? 0.95F : 0.32F);
        return bolt.renderSegments(sink, age, 0.0F, camera, view, width, color, alpha, true);
    }

    /**
     * 六星导引追猎弧：比一击·神罚更窄的光晕外壳 + 亮芯。内芯从 1.0 渐灭到 0.5，外壳从 0.4 渐灭到 0。
     */
    public static boolean emitChainLayer(LegacyBolt bolt, LegacyBolt.Sink sink, float age, Vec3 camera, Vec3 view,
            boolean core) {
        // Progress is clamped to [0, 1], so the core never drops below alpha 0.5 while the halo
        // reaches 0 at max age.
        float progress = Math.max(0.0F, Math.min(1.0F, age / bolt.particleMaxAge));
        float alpha = core ? 1.0F - progress * 0.5F : (1.0F - progress) * 0.4F;
        float width = core ? CHAIN_CORE_WIDTH : CHAIN_HALO_WIDTH;
        LegacyBolt.Rgb color = core ? CHAIN_CORE : CHAIN_HALO;
        return bolt.renderSegments(sink, age, 0.0F, camera, view, width, color, alpha, true);
    }

    /**
     * 普通闪电：外层 0.4 起、内层 1.0 起随 age 渐灭，alpha 不为正时不绘制。
     */
    public static boolean emitOrdinaryLayer(LegacyBolt bolt, LegacyBolt.Sink sink, float age, Vec3 camera, Vec3 view,
            boolean core) {
        // Progress is not capped here. Age 15 with max age 10 gives 1.5: the core is 0.25, the
        // halo is −0.2 and is skipped, and the method returns false. The core itself vanishes only
        // at progress 2.
        float progress = age >= 0.0F ? age / bolt.particleMaxAge : 0.0F;
        float alpha = core ? 1.0F - progress * 0.5F : (1.0F - progress) * 0.4F;
        return (alpha > 0.0F)
                && bolt.renderSegments(sink, age, 0.0F, camera, view, WIDTH,
                        core ? ShockArcClient.INNER_COLOR : ShockArcClient.OUTER_COLOR, alpha, false);
    }
}
