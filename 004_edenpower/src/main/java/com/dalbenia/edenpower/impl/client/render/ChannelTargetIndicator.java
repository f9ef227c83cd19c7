/*
 * Draws a spinning translucent tube around the entity targeted by a skill channel or by the Shadow
 * Lurk indicator. onClientTick resolves the target once per tick and resets the timers when the
 * target, source or revision changes. It fades presence in over 5 ticks while following and out
 * over 10 ticks after, and records the last progress. collect runs at render time, interpolates
 * that tick state with the partial tick and queues a Frame through collectTarget; the queue later
 * calls EMIT, which builds the triangles with drawTube. All state is static and tied to one
 * ClientLevel, and clear wipes it on a level change or once the fade-out ends.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.active.ActiveSkillClient;
import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterials;
import com.dalbenia.edenpower.impl.client.render.effect.EffectQueue;
import com.dalbenia.edenpower.impl.spellport.ShadowLurkClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class ChannelTargetIndicator {
    /**
     * Degrees the gold marks turn per animation tick; at 2 they make a full turn every 180 ticks.
     */
    private static final float SPIN_PER_TICK = 2.0F;
    /**
     * Segment count for a full 360° circle; shorter arcs get proportionally fewer, with a minimum
     * of one.
     */
    private static final int RING_STEPS = 48;
    private static final float GROUND_LIFT = 0.035F;
    private static final float TUBE_HEIGHT = 0.25F;
    private static final int TUBE_MARKS = 12;
    private static final float FADE_IN_TICKS = 5.0F;
    private static final float FADE_OUT_TICKS = 10.0F;

    /** 管壁主色。 */
    private static final float[] CYAN = {0.35F, 0.85F, 1.0F};
    /** 旋转刻线色。 */
    private static final float[] GOLD = {1.0F, 0.82F, 0.38F};
    /** 管顶、管底的边线色。 */
    private static final float[] WHITE = {0.95F, 0.98F, 1.0F};

    /** 一帧的绘制参数。 */
    private record Frame(Matrix4f matrix, float tubeBase, float spin, float intensity) {
    }

    /**
     * Callback that the effect queue runs to turn a queued Frame into tube geometry on the
     * supplied consumer.
     */
    private static final EffectQueue.Emitter<Frame> EMIT =
            (frame, out, event, age) -> drawTube(out, frame.matrix(), frame.tubeBase(),
                    frame.spin(), frame.intensity());

    /**
     * Level that the state belongs to; a mismatch in either the tick or the render path wipes the
     * state.
     */
    private static ClientLevel boundLevel;
    /**
     * -1 means no target. Shadow Lurk ids are accepted from 0, while channel ids must be positive.
     */
    private static int activeTargetId = -1;
    private static boolean attachedSource;
    /**
     * Holds the channel revision or the Shadow Lurk start tick; a change restarts the fade-in even
     * on the same target.
     */
    private static long sourceRevision;
    /**
     * Each animated value is kept with its previous-tick copy so that collect can lerp between the
     * two.
     */
    private static float elapsedTicks;
    private static float elapsedTicksPrev;
    private static float presence;
    private static float presencePrev;
    /** 最近一次跟随目标时的读条进度。 */
    private static float travel;
    /** 本 tick 目标是否仍在跟随。 */
    private static boolean following;

    public static void onClientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null) {
            clear();
            return;
        }
        // A new level wipes the state left from the old level before binding to the new one.
        if (boundLevel != level) {
            clear();
            boundLevel = level;
        }
        // Returning before the previous-value copies freezes every counter while the game is
        // paused.
        if (minecraft.isPaused()) {
            return;
        }
        // The previous values are saved before any update, so render interpolates from last tick
        // toward this one.
        presencePrev = presence;
        elapsedTicksPrev = elapsedTicks;

        // 暗影潜伏的指示目标优先于读条目标。
        boolean attached = ShadowLurkClient.indicatorTargetId() >= 0;
        int targetId = attached ? ShadowLurkClient.indicatorTargetId() : channelIndicatorTargetId();
        boolean active = attached || ActiveSkillClient.isChanneling();
        // Shadow Lurk accepts id 0, while a channel needs an id above 0. No active source means no
        // target.
        Entity target = active && (attached ? targetId >= 0 : targetId > 0)
                ? level.getEntity(targetId) : null;
        following = target != null && target.isAlive() && !target.isRemoved();
        if (following) {
            long revision = attached
                    ? ShadowLurkClient.indicatorStartTick() : ActiveSkillClient.channelRevision();
            // Any of a new target, a switch of source or a new revision restarts the animation and
            // the fade from zero.
            if (activeTargetId != targetId || attachedSource != attached
                    || sourceRevision != revision) {
                activeTargetId = targetId;
                attachedSource = attached;
                sourceRevision = revision;
                elapsedTicksPrev = 0.0F;
                elapsedTicks = 0.0F;
                presencePrev = 0.0F;
                presence = 0.0F;
                travel = 0.0F;
            }
            // Presence rises 0.2 per tick, so it reaches 1 after 5 ticks; fading out below drops
            // 0.1 per tick, taking 10 ticks.
            presence = Math.min(1.0F, presence + 1.0F / FADE_IN_TICKS);
            elapsedTicks += 1.0F;
            // Progress is sampled at partial tick 0. It is kept as the height to hold if the
            // source stops pointing at the target.
            travel = currentProgress(0.0F);
        } else {
            presence = Math.max(0.0F, presence - 1.0F / FADE_OUT_TICKS);
            if (presence > 0.0F) {
                // Time keeps advancing during the fade-out, so the marks keep turning while the
                // tube vanishes.
                elapsedTicks += 1.0F;
            }
            // Clearing only once both the current and previous values are zero lets render
            // interpolate down to zero for one tick first.
            if (presence <= 0.0F && presencePrev <= 0.0F) {
                clear();
            }
        }
    }

    private static int channelIndicatorTargetId() {
        LocalPlayer player = Minecraft.getInstance().player;
        return indicatorTargetId(
                ActiveSkillClient.channelingId(),
                player == null ? -1 : player.getId(),
                ActiveSkillClient.channelTargetId());
    }

    /** 治疗波无目标时指向施法者自身。 */
    static int indicatorTargetId(String skillId, int casterId, int targetId) {
        // Healing wave with a target id of 0 or less returns the caster's id. Any other skill, or
        // a positive id, returns targetId unchanged.
        return "eden_power:healing/wave".equals(skillId) && targetId <= 0 ? casterId : targetId;
    }

    /**
     * Reads progress from the source recorded when the target was locked, not from whichever
     * source is active now.
     */
    private static float currentProgress(float partialTick) {
        return attachedSource
                ? ShadowLurkClient.indicatorProgress(partialTick)
                : ActiveSkillClient.channelAnimationProgress(partialTick);
    }

    /**
     * Also unbinds the level, so the next tick binds afresh to whatever level is loaded.
     */
    public static void clear() {
        boundLevel = null;
        activeTargetId = -1;
        attachedSource = false;
        sourceRevision = 0L;
        elapsedTicksPrev = 0.0F;
        elapsedTicks = 0.0F;
        travel = 0.0F;
        presencePrev = 0.0F;
        presence = 0.0F;
        following = false;
    }

    public static void collect(RenderLevelStageEvent event, EffectQueue queue) {
        Minecraft minecraft = Minecraft.getInstance();
        // A level mismatch wipes the state here too, before an id from another level is looked up.
        if (minecraft.level != boundLevel) {
            clear();
            return;
        }
        if (activeTargetId < 0 || presence <= 0.0F && presencePrev <= 0.0F
                || minecraft.player == null || minecraft.level == null) {
            return;
        }
        Entity target = minecraft.level.getEntity(activeTargetId);
        if (target == null || !target.isAlive() || target.isRemoved()) {
            return;
        }

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Both animation time and fade are interpolated between the last two ticks for smooth
        // motion at frame rate.
        float animationTick = Mth.lerp(partialTick, elapsedTicksPrev, elapsedTicks);
        float alpha = Mth.lerp(partialTick, presencePrev, presence);
        // Flicker scales alpha between 0.74 and 1.0, with a period of about 2π/0.16 ≈ 39 ticks.
        float flicker = 0.87F + 0.13F * Mth.sin(animationTick * 0.16F);
        alpha *= flicker;
        // 来源仍指向该目标时才更新进度，否则保持最后的进度淡出。
        boolean channelActive = attachedSource
                ? ShadowLurkClient.indicatorTargetId() == activeTargetId
                : ActiveSkillClient.isChanneling() && channelIndicatorTargetId() == activeTargetId;
        if (following && channelActive) {
            travel = currentProgress(partialTick);
        }
        collectTarget(event, queue, target, partialTick, travel, animationTick, alpha);
    }

    /** 把目标身上的环管加入效果队列。 */
    public static void collectTarget(RenderLevelStageEvent event, EffectQueue queue,
                                     Entity target, float partialTick, float progress,
                                     float animationTick, float alpha) {
        Vec3 position = target.getPosition(partialTick);
        Vec3 camera = event.getCamera().getPosition();
        AABB box = target.getBoundingBox();
        // The radius is half the larger horizontal extent plus 0.4, clamped to 0.8..6. A 0.6-wide
        // box gives 0.3+0.4=0.7, which is raised to 0.8.
        float radius = (float) Mth.clamp(Math.max(box.getXsize(), box.getZsize()) * 0.5 + 0.4, 0.8, 6.0);
        // 进度越大，环管离地越低。
        float tubeBase = (float) (box.getYsize() * (1.0 - Mth.clamp(progress, 0.0F, 1.0F)));
        // 贴着碰撞箱底部略微抬高。
        double groundY = position.y + box.minY - target.getY() + GROUND_LIFT;

        PoseStack poseStack = event.getPoseStack();
        // Copies the current pose, translates to the feet in camera-relative coordinates, then
        // scales x and z by radius. drawTube can therefore work on a unit circle while y stays in
        // blocks.
        Matrix4f matrix = new Matrix4f(poseStack.last().pose())
                .translate((float) (position.x - camera.x),
                        (float) (groundY - camera.y),
                        (float) (position.z - camera.z))
                .scale(radius, 1.0F, radius);

        double cx = position.x;
        double cz = position.z;
        // The sort distance for the queue is measured from the tube's mid-height at its current
        // lift.
        double cy = groundY + tubeBase + TUBE_HEIGHT * 0.5;
        Vec3 center = new Vec3(cx, cy, cz);
        queue.add(EffectMaterials.CHANT, center.distanceToSqr(camera),
                new Frame(matrix, tubeBase, animationTick * SPIN_PER_TICK, alpha), 0.0F, EMIT);
    }

    public static void drawTube(VertexConsumer buffer, Matrix4f matrix,
                                float yBase, float spin, float intensity) {
        // The tube is 0.25 blocks tall, with 0.04-block white bands drawn over its bottom and top.
        float top = yBase + TUBE_HEIGHT;

        // 管壁与上下边线。
        cylinderWall(buffer, matrix, yBase, top, 0.0F, 360.0F, CYAN, 0.30F * intensity);
        cylinderWall(buffer, matrix, yBase, yBase + 0.04F, 0.0F, 360.0F, WHITE, 0.34F * intensity);
        cylinderWall(buffer, matrix, top - 0.04F, top, 0.0F, 360.0F, WHITE, 0.34F * intensity);

        // 随时间旋转的竖刻线。
        for (int i = 0; i < TUBE_MARKS; i++) {
            // Twelve marks sit 30° apart and are shifted together by spin; each mark is a 3.2°
            // wide strip.
            float centerDeg = i * (360.0F / TUBE_MARKS) + spin;
            cylinderWall(buffer, matrix, yBase, top, centerDeg - 1.6F, centerDeg + 1.6F, GOLD, 0.26F * intensity);
        }
    }

    /** 在单位圆柱上绘制一段角度区间的管壁。 */
    private static void cylinderWall(VertexConsumer buffer, Matrix4f matrix, float y0, float y1,
                                     float fromDeg, float toDeg, float[] color, float alpha) {
        // Skips walls so faint they would not show, which saves their vertices.
        if (alpha <= 0.002F) {
            return;
        }
        // Segment count scales with the arc. A full circle gives 48, and a 3.2° mark gives
        // round(0.43)=0, raised to 1.
        int steps = Math.max(1, Math.round(RING_STEPS * (toDeg - fromDeg) / 360.0F));
        for (int i = 0; i < steps; i++) {
            // Each segment covers an equal share of the arc, so the last one ends exactly at
            // toDeg.
            float d0 = fromDeg + (toDeg - fromDeg) * i / steps;
            float d1 = fromDeg + (toDeg - fromDeg) * (i + 1) / steps;
            wallQuad(buffer, matrix, y0, y1, d0, d1, color, alpha);
        }
    }

    /** 一块四边形，两个朝向各绘制一次，使内外两面都可见。 */
    private static void wallQuad(VertexConsumer buffer, Matrix4f matrix, float y0, float y1,
                                 float d0, float d1, float[] color, float alpha) {
        // The first six vertices form two triangles, and the second six repeat them with reversed
        // winding, so face culling keeps one of each pair visible from either side.
        vertexAt(buffer, matrix, d0, y0, color, alpha);
        vertexAt(buffer, matrix, d0, y1, color, alpha);
        vertexAt(buffer, matrix, d1, y1, color, alpha);
        vertexAt(buffer, matrix, d0, y0, color, alpha);
        vertexAt(buffer, matrix, d1, y1, color, alpha);
        vertexAt(buffer, matrix, d1, y0, color, alpha);

        vertexAt(buffer, matrix, d0, y0, color, alpha);
        vertexAt(buffer, matrix, d1, y1, color, alpha);
        vertexAt(buffer, matrix, d0, y1, color, alpha);
        vertexAt(buffer, matrix, d0, y0, color, alpha);
        vertexAt(buffer, matrix, d1, y0, color, alpha);
        vertexAt(buffer, matrix, d1, y1, color, alpha);
    }

    private static void vertexAt(VertexConsumer buffer, Matrix4f matrix, float degrees, float y,
                                 float[] color, float alpha) {
        // Places the vertex on the unit circle in x and z. The matrix then scales this to the ring
        // radius and moves it to the target.
        double rad = Math.toRadians(degrees);
        buffer.addVertex(matrix, (float) Math.cos(rad), y, (float) Math.sin(rad))
                .setColor(color[0], color[1], color[2], alpha);
    }

    private ChannelTargetIndicator() {
    }
}
