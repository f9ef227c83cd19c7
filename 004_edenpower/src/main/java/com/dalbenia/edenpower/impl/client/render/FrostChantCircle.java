/*
 * Draws a rotating frost hexagram under each player whose current chant uses the dragon chant
 * style. onClientTick keeps one CircleState per such player in CIRCLES and advances its fade-in,
 * fade-out and rotation once per unpaused tick, dropping the state once it has fully faded.
 * collect runs during level rendering, interpolates those values with the partial tick and queues
 * one Frame per visible circle into EffectQueue, which later calls draw through EMIT. A change of
 * client level empties all state, so no state outlives its world.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.active.ActiveSkillClient;
import com.dalbenia.edenpower.impl.client.animation.ChantTimeline;
import com.dalbenia.edenpower.impl.client.animation.ChantVisualStyle;
import com.dalbenia.edenpower.impl.client.animation.ClientChantStates;
import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterials;
import com.dalbenia.edenpower.impl.client.render.effect.EffectQueue;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** 吟唱时施法者脚下的冰霜六芒星法阵，只接受龙吟风格的吟唱。 */
public final class FrostChantCircle {
    /** 外径（格）。 */
    public static final float OUTER_RADIUS = 2.7f;
    /** 六角星顶点半径（格）。 */
    public static final float STAR_RADIUS = 2.35f;

    /** 每帧绘制参数：已平移到法阵中心的矩阵、旋转角与亮度。 */
    private record Frame(Matrix4f matrix, float spin, float intensity) {}

    /**
     * The effect queue calls this later with the queued Frame; only the buffer is used, and the
     * tick arguments it passes are ignored.
     */
    private static final EffectQueue.Emitter<Frame> EMIT =
            (fr, buf, tick, particlePartialTick) -> draw(buf, fr.matrix(), fr.spin(), fr.intensity());
    /**
     * Level the CIRCLES entries belong to; onClientTick and collect clear everything when it
     * differs from the client's current level.
     */
    private static ClientLevel level;
    /**
     * One fade state per chanting player, keyed by the player object; ensure adds entries, and
     * they are removed once faded or when the player dies, is removed or leaves the level.
     */
    private static final Map<AbstractClientPlayer, CircleState> CIRCLES = new HashMap<>();

    private static final float[] CYAN = {0.25f, 0.78f, 1.0f};
    private static final float[] WHITE = {0.80f, 0.96f, 1.0f};
    private static final float[] GOLD = {1.0f, 0.82f, 0.38f};

    /**
     * Per-player fade and rotation state, advanced once per client tick; the previous fields hold
     * the last tick's values so collect can interpolate between them.
     */
    static final class CircleState {
        Vec3 anchor;
        /**
         * Revision of the chant this state last reset for; an accepted chant with a different
         * revision restarts the fade from zero.
         */
        long revision = -1L;
        float presence, previousPresence;
        float elapsed, previousElapsed;
        float progress;

        void tick(ChantTimeline.View channeling, Vec3 position, long currentTick) {
            boolean active = accepts(channeling);
            if (active && revision != channeling.revision()) {
                // 新一轮吟唱：从头开始淡入
                revision = channeling.revision();
                anchor = position;
                progress = 0f;
                elapsed = previousElapsed = 0f;
                presence = previousPresence = 0f;
            }
            // Snapshot taken before updating, so rendering interpolates from the last tick's
            // values to the new ones.
            previousPresence = presence;
            previousElapsed = elapsed;
            if (active) {
                anchor = position;
                // Fades in over 6 ticks (1/6 each) and out over 12 ticks (1/12 each); a chant that
                // ends at full presence reaches 0 after 12 ticks.
                presence = Math.min(1f, presence + 1f / 6f);
                progress = channeling.progress(currentTick, 0f);
            } else {
                presence = Math.max(0f, presence - 1f / 12f);
            }
            // Rotation time keeps advancing through the fade-out; once presence and
            // previousPresence are both zero, the null anchor tells onClientTick to drop this
            // entry.
            if (presence > 0f || previousPresence > 0f) elapsed++;
            else anchor = null;
        }
    }

    private FrostChantCircle() {}

    private static boolean accepts(ChantTimeline.View channeling) {
        return channeling != null && channeling.channeling() && ChantVisualStyle.usesDragonChant(channeling.skillId());
    }

    public static void clear() {
        level = null;
        CIRCLES.clear();
    }

    private static void ensure(AbstractClientPlayer actor, ChantTimeline.View channeling) {
        // Only chanting players that are alive in the tracked level get a new state;
        // computeIfAbsent never replaces an existing one, so a running fade is kept.
        if (accepts(channeling) && actor.isAlive() && !actor.isRemoved() && actor.level() == level) {
            CIRCLES.computeIfAbsent(actor, ignored -> new CircleState());
        }
    }

    public static void onClientTick() {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) { clear(); return; }
        if (level != client.level) { clear(); level = client.level; }
        // While the game is paused no state advances, so circles freeze instead of fading.
        if (client.isPaused()) return;
        ensure(client.player, ClientChantStates.view(client.player));
        ClientChantStates.forEachRemote(FrostChantCircle::ensure);
        CIRCLES.entrySet().removeIf(entry -> {
            AbstractClientPlayer actor = entry.getKey();
            if (actor.level() != level || !actor.isAlive() || actor.isRemoved()) return true;
            CircleState state = entry.getValue();
            state.tick(ClientChantStates.view(actor), actor.position(), ActiveSkillClient.animationTicks());
            return state.anchor == null;
        });
    }

    public static void collect(RenderLevelStageEvent event, EffectQueue effects) {
        Minecraft client = Minecraft.getInstance();
        // A level switch first seen at render time discards stale states before anything is drawn.
        if (level != client.level) { clear(); return; }
        if (CIRCLES.isEmpty() || client.player == null) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        for (var entry : CIRCLES.entrySet()) {
            AbstractClientPlayer actor = entry.getKey();
            CircleState state = entry.getValue();
            if (actor.level() != level || !actor.isAlive() || actor.isRemoved() || state.anchor == null) continue;
            // 亮度随淡入程度与吟唱进度增长
            float intensity = Mth.lerp(partial, state.previousPresence, state.presence) * (0.6f + 0.4f * state.progress);
            if (intensity <= 0.002f) continue;
            ChantTimeline.View channeling = ClientChantStates.view(actor);
            // Only the same chant round moves the anchor to the interpolated position; after the
            // chant ends, the circle fades out where it last stood.
            if (accepts(channeling) && channeling.revision() == state.revision) {
                state.anchor = actor.getPosition(partial);   // 吟唱过程中跟随术者移动
            }
            Vec3 anchor = state.anchor;
            double distance = anchor.distanceToSqr(camera);
            // The squared distance is compared with 96² to cull circles more than 96 blocks from
            // the camera; the same squared value is the queue's sort key.
            if (distance > 96.0 * 96.0) continue;
            // Translates relative to the camera, lifted 0.035 above the anchor's y.
            Matrix4f matrix = new Matrix4f(event.getPoseStack().last().pose()).translate(
                    (float) (anchor.x - camera.x), (float) (anchor.y - camera.y + 0.035),
                    (float) (anchor.z - camera.z));
            // elapsed counts ticks and draw treats spin as degrees, so the star turns 0.65° per
            // tick.
            float spin = Mth.lerp(partial, state.previousElapsed, state.elapsed) * 0.65f; // 缓慢旋转
            effects.add(EffectMaterials.CHANT, distance, new Frame(matrix, spin, intensity), 0f, EMIT);
        }
    }

    static void draw(VertexConsumer b, Matrix4f m, float spin, float k) {
        // 底盘与外沿光圈
        ring(b, m, 0f, OUTER_RADIUS, CYAN, 0.025f * k, spin);
        ring(b, m, 2.70f, 2.80f, CYAN, 0.13f * k, spin);
        ring(b, m, 2.80f, 2.90f, CYAN, 0.05f * k, spin);
        ring(b, m, 2.64f, 2.70f, CYAN, 0.65f * k, spin);
        // 蓝白细边
        ring(b, m, 2.51f, 2.535f, WHITE, 0.50f * k, spin);
        // 金色内环 + 刻度 + 符文
        ring(b, m, 1.05f, 1.08f, GOLD, 0.34f * k, -spin);
        // The tick marks turn with spin, while the rune ring and the inner gold ring turn with
        // -spin, the opposite way.
        SoulHomecomingChannelEffect.ticks(b, m, 0f, 2.39f, 2.49f, 36, GOLD, 0.45f * k, spin);
        SoulHomecomingChannelEffect.runes(b, m, 0f, 2.57f, 12, WHITE, 0.45f * k, -spin);
        // 主体六芒星：粗蓝 blaze + 发光边 + 极细近白内芯
        for (int i = 0; i < 6; i++) {
            // Vertex i is joined to vertex i+2, 120° apart; the six chords form the two
            // overlapping triangles of the hexagram, and the -90° offset puts vertex 0 at -90° in
            // the xz plane.
            double a = Math.toRadians(spin + i * 60 - 90.0f);
            double c = Math.toRadians(spin + (i + 2) * 60 - 90.0f);
            float ax = STAR_RADIUS * (float) Math.cos(a), az = STAR_RADIUS * (float) Math.sin(a);
            float cx = STAR_RADIUS * (float) Math.cos(c), cz = STAR_RADIUS * (float) Math.sin(c);
            // Each chord is drawn three times, first wide and faint, then narrower and brighter,
            // layering a glow around a core.
            stroke(b, m, ax, az, cx, cz, 0.14f, CYAN, 0.10f * k);    // 发光边
            stroke(b, m, ax, az, cx, cz, 0.052f, CYAN, 0.68f * k);   // 粗蓝 blaze
            stroke(b, m, ax, az, cx, cz, 0.018f, WHITE, 0.65f * k);  // 极细近白内芯
        }
    }

    private static void ring(VertexConsumer b, Matrix4f m, float inner, float outer,
                             float[] rgb, float a, float spin) {
        // Every ring here goes to the shared ring helper with the same fixed arguments, so only
        // radii, colour, alpha and spin vary.
        SoulHomecomingChannelEffect.ring(b, m, 0f, inner, outer, 0f, 360f, 96, rgb, a, spin);
    }

    /** 细长四边形段 = 带一点厚度的矢量描边，正反两面都绘制。 */
    private static void stroke(VertexConsumer b, Matrix4f m, float ax, float az,
                               float bx, float bz, float width, float[] rgb, float a) {
        float length = (float) Math.hypot(bx - ax, bz - az);
        // (px, pz) is the chord direction turned 90° in the xz plane and scaled to half the width,
        // so the quad is width units across the line.
        float px = -(bz - az) * width / (2f * length);
        float pz = (bx - ax) * width / (2f * length);
        float[][] q = {{ax + px, az + pz}, {ax - px, az - pz}, {bx - px, bz - pz}, {bx + px, bz + pz}};
        // The indices form two triangles, 0-1-2 and 0-2-3, and then the same pair with reversed
        // winding, so the quad shows from both sides.
        for (int idx : new int[]{0, 1, 2, 0, 2, 3, 2, 1, 0, 3, 2, 0}) {
            b.addVertex(m, q[idx][0], 0f, q[idx][1]).setColor(rgb[0], rgb[1], rgb[2], a);
        }
    }
}
