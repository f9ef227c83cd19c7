/*
 * Tracks, animates and renders soul homecoming rift doors on the client. Server payloads in apply,
 * and the local calls beginLocal, cancelLocal, removeLocal and awaitLocalTeleport, create or
 * update one Visual per caster in CHANNELS. A door that stops being live moves to the bounded
 * TAILS list, where it plays out until its timeline expires. Arrival doors for a dimension the
 * client is not in wait in PENDING. onClientTick advances every timeline, drives sounds and drops
 * finished doors, and onRenderLevelStage turns nearby visible doors into Door records for
 * SoulHomecomingPortalRenderer; ring, ticks and runes emit flat circular quads.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.SoulHomecomingBeltClient;
import com.dalbenia.edenpower.impl.client.events.SoulHomecomingTransitionScreen;
import com.dalbenia.edenpower.impl.compat.SoulHomecomingSable;
import com.dalbenia.edenpower.impl.server.active.SoundRegistry;
import com.dalbenia.edenpower.network.SSoulHomecomingChannelPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client-side visuals and sounds of soul homecoming channels: one door per channeling
 * player, plus closing and arrival doors that play out on their own.
 */
@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class SoulHomecomingChannelEffect {
    /**
     * Keyed by entity id, so a caster has at most one live door; callers retire the old entry
     * before putting a new one so it closes into TAILS instead of vanishing.
     */
    private static final Map<Integer, Visual> CHANNELS = new HashMap<>();
    /** Doors no longer bound to a live channel: closing doors and arrival doors. */
    private static final List<Visual> TAILS = new ArrayList<>();
    /**
     * Stage-3 payloads for our own cast that name another dimension; apply caps it at 8 by
     * dropping the oldest.
     */
    private static final List<Pending> PENDING = new ArrayList<>();
    /**
     * Caps TAILS by evicting the oldest door, and caps CHANNELS by refusing new doors for other
     * players; replacing an existing entry is still allowed.
     */
    private static final int MAX_VISUALS = 32;

    /**
     * One door's placement, timeline and sound; anchor, yaw and center stay mutable because
     * moveWithShip and stage-0 refreshes rewrite them.
     */
    private static final class Visual {
        final ClientLevel level;
        Vec3 anchor;
        Vec3 center;
        SoulHomecomingSable.Frame sableFrame;
        float yaw;
        /**
         * Entity id of the caster, used to find the beam's hand origin and to match duplicate
         * arrivals.
         */
        final int owner;
        long castId;
        /** A door opened at the destination rather than at the caster. */
        final boolean arrival;
        final SoulHomecomingRiftTimeline clock;
        /**
         * Random value in [0, 100) fixed at creation and handed to the renderer with every frame
         * of this door.
         */
        final float seed;
        /**
         * Written by visualPartial only while unpaused, so a paused game keeps drawing the same
         * sub-tick fraction.
         */
        float lastPartial;
        SoundInstance sound;
        /**
         * True while the current sound came from the DRAW cue; tick uses it to stop that sound
         * once the laser is no longer active.
         */
        boolean drawSound;

        Visual(
                ClientLevel level,
                Vec3 anchor,
                float yaw,
                int total,
                int owner,
                long castId,
                boolean arrival) {
            this.level = level;
            this.anchor = anchor;
            this.yaw = yaw;
            this.castId = castId;
            this.arrival = arrival;
            this.owner = owner;
            // center depends on anchor, yaw and arrival, so every place that changes either of the
            // first two recomputes it.
            this.center = SoulHomecomingRiftGeometry.center(anchor, yaw, arrival);
            this.clock = new SoulHomecomingRiftTimeline(total, arrival);
            this.seed = level.random.nextFloat() * 100.0F;
        }

        /**
         * Used as a removeIf predicate: a door from another level is dropped with its sound cut at
         * once, an expired one with its sound faded. When it returns false the sound is left
         * alone.
         */
        boolean discard(ClientLevel current) {
            if (level != current) {
                stopSoundImmediately();
                return true;
            }
            if (clock.expired()) {
                stopSound();
                return true;
            }
            return false;
        }

        /**
         * A draw sound keeps its reference while it fades so stopSoundImmediately can still cut it
         * later; any other sound is stopped outright.
         */
        void stopSound() {
            drawSound = false;
            if (sound instanceof SoulHomecomingDrawSound drawSound) {
                drawSound.fadeOut();
            } else {
                stopSoundImmediately();
            }
        }

        /**
         * Zeroes and marks a draw sound stopped before the sound manager stops it; a null sound is
         * a no-op.
         */
        void stopSoundImmediately() {
            drawSound = false;
            if (sound == null) {
                return;
            }
            if (sound instanceof SoulHomecomingDrawSound drawSound) {
                drawSound.stopImmediately();
            }
            Minecraft.getInstance().getSoundManager().stop(sound);
            sound = null;
        }

        /**
         * NONE keeps whatever is playing. Any other cue first stops the current sound, even if the
         * new one is then skipped because the local player is more than 16 blocks away (256 is 16
         * squared).
         */
        void playSound(SoulHomecomingRiftTimeline.SoundCue cue) {
            if (cue == SoulHomecomingRiftTimeline.SoundCue.NONE) {
                return;
            }
            stopSound();
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.player.distanceToSqr(center) > 256.0) {
                return;
            }
            drawSound = cue == SoulHomecomingRiftTimeline.SoundCue.DRAW;
            SoundEvent event = drawSound ? SoundRegistry.SOUL_HOMECOMING_DRAW.get() : SoundRegistry.SOUL_HOMECOMING_OPEN.get();
            sound = createSound(level, event, cue, center);
            mc.getSoundManager().play(sound);
        }
    }

    /** The draw cue gets a fading tickable sound; every other cue a plain positioned one. */
    static SoundInstance createSound(
            ClientLevel level,
            SoundEvent event,
            SoulHomecomingRiftTimeline.SoundCue cue,
            Vec3 center) {
        if (cue == SoulHomecomingRiftTimeline.SoundCue.DRAW) {
            return new SoulHomecomingDrawSound(level, event, center);
        }
        return new SimpleSoundInstance(
                event,
                SoundSource.PLAYERS,
                1.0F,
                1.0F,
                SoundInstance.createUnseededRandom(),
                center.x,
                center.y,
                center.z);
    }

    /** An arrival door for a dimension this client has not entered yet. */
    private static final class Pending {
        final SSoulHomecomingChannelPayload payload;
        /**
         * Counts unpaused client ticks in onClientTick; at zero the queued arrival is dropped.
         */
        int ttl = 60;

        Pending(SSoulHomecomingChannelPayload payload) {
            this.payload = payload;
        }
    }

    /**
     * Shows our own door at once, with 25 total ticks, before the server answers; any previous
     * door of ours is retired into TAILS first.
     */
    public static void beginLocal(Vec3 anchor, float yaw, long castId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || anchor == null) {
            return;
        }
        retire(mc.player.getId());
        Visual visual =
                new Visual(
                        mc.level,
                        anchor,
                        yaw,
                        25,
                        mc.player.getId(),
                        castId,
                        false);
        // Records the player's Sable frame so moveWithShip can carry the door along with it.
        visual.sableFrame = SoulHomecomingSable.frame(mc.player);
        CHANNELS.put(mc.player.getId(), visual);
    }

    /**
     * Puts our own timeline into its waiting state, which onClientTick then leaves alone instead
     * of closing.
     */
    public static void awaitLocalTeleport() {
        Visual visual = local();
        if (visual != null) {
            visual.clock.awaitTeleport();
        }
    }

    /**
     * Closes our door and stops its sound but leaves it in CHANNELS; onClientTick removes it once
     * discard reports it expired.
     */
    public static void cancelLocal() {
        Visual visual = local();
        if (visual != null) {
            visual.clock.close(false);
            visual.stopSound();
        }
    }

    public static void removeLocal() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        retire(player.getId());
    }

    /** Close this player's door and keep it on {@link #TAILS} unless it is already done. */
    private static void retire(int owner) {
        Visual visual = CHANNELS.remove(owner);
        if (visual == null) {
            return;
        }
        visual.clock.close(false);
        visual.stopSound();
        if (!visual.discard(Minecraft.getInstance().level)) {
            addTail(visual);
        }
    }

    /**
     * Our own door, or null when there is no player or no channel.
     */
    private static Visual local() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? null : CHANNELS.get(player.getId());
    }

    /** Which cast a player is drawing, and how far the draw has progressed. */
    public record Drawing(long castId, float progress) {}

    /**
     * Returns null for a dead, removed or other-level player, a missing or discarded door, or a
     * timeline outside its drawing phase; otherwise the cast id and the timeline's motion
     * progress.
     */
    public static Drawing drawing(AbstractClientPlayer player, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (player == null || !player.isAlive() || player.isRemoved() || player.level() != mc.level) {
            return null;
        }
        Visual visual = CHANNELS.get(player.getId());
        // discard may stop the door's sound here, but removal from CHANNELS is left to
        // onClientTick.
        if (visual == null || visual.discard(mc.level)) {
            return null;
        }
        // Uses the frozen fraction while paused, like the door itself.
        float fraction = visualPartial(visual, mc, partial);
        return visual.clock.drawing(fraction)
                ? new Drawing(visual.castId, visual.clock.motionProgress(fraction))
                : null;
    }

    /** The clamped partial tick, held at its last value while the game is paused. */
    private static float visualPartial(Visual visual, Minecraft mc, float partial) {
        if (!mc.isPaused()) {
            // For example a partial of 1.3 is stored as 1.0; drawing and collect share this field,
            // so both see the same value within a paused frame.
            visual.lastPartial = Math.clamp(partial, 0.0F, 1.0F);
        }
        return visual.lastPartial;
    }

    private static void addTail(Visual visual) {
        if (TAILS.size() >= MAX_VISUALS) {
            // At 32 doors the oldest is evicted, and its sound faded or stopped, before the new
            // one is appended.
            TAILS.removeFirst().stopSound();
        }
        TAILS.add(visual);
    }

    /**
     * Dispatches on stage: 6 only arms the transition screen, 3 adds an arrival door, 0 starts or
     * refreshes a channel, 4 opens, 5 retires, and any other stage closes the door into TAILS.
     * Invalid payloads, or calls without a player, are ignored.
     */
    public static void apply(SSoulHomecomingChannelPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (!payload.valid() || mc.player == null) {
            return;
        }
        boolean local = payload.entityId() == mc.player.getId();
        boolean sameWorld = mc.level != null && mc.level.dimension().location().equals(payload.dimension());
        if (payload.stage() == 6) {
            // Not a visual: only arms the transition screen for our own cast.
            if (local) {
                SoulHomecomingTransitionScreen.arm(payload.dimension());
            }
            return;
        }
        // An arrival in the current world is shown now; our own arrival elsewhere is queued;
        // another player's arrival in another world is dropped.
        if (payload.stage() == 3) {
            if (sameWorld) {
                arrive(mc.level, payload);
            } else if (local) {
                // Hold the arrival until the dimension change lands us in its world.
                if (PENDING.size() >= 8) {
                    PENDING.removeFirst();
                }
                PENDING.add(new Pending(payload));
            }
            return;
        }
        if (payload.stage() == 0) {
            // Our own cast only has its placement refreshed; other players get a new door.
            if (!sameWorld) {
                return;
            }
            Visual renewing = CHANNELS.get(payload.entityId());
            if (local) {
                // Only a matching cast in the current level is refreshed; our own door is never
                // created here, only by beginLocal or stage 4.
                if (renewing != null
                        && renewing.level == mc.level
                        && renewing.castId == payload.castId()) {
                    renewing.castId = payload.castId();
                    renewing.sableFrame = payload.sableFrame();
                    renewing.anchor = new Vec3(payload.x(), payload.y(), payload.z());
                    renewing.yaw = payload.yaw();
                    renewing.center =
                            SoulHomecomingRiftGeometry.center(renewing.anchor, renewing.yaw, false);
                }
                return;
            }
            // A repeated stage 0 for the cast already shown is ignored.
            if (renewing != null && renewing.castId == payload.castId()) {
                return;
            }
            if (renewing == null && CHANNELS.size() >= MAX_VISUALS) {
                return;
            }
            // Retiring first closes a door from an earlier cast into TAILS before the new one
            // replaces it.
            retire(payload.entityId());
            Visual renewed =
                    new Visual(
                            mc.level,
                            new Vec3(payload.x(), payload.y(), payload.z()),
                            payload.yaw(),
                            payload.totalTicks(),
                            payload.entityId(),
                            payload.castId(),
                            false);
            renewed.sableFrame = payload.sableFrame();
            CHANNELS.put(payload.entityId(), renewed);
            return;
        }
        Visual visual = CHANNELS.get(payload.entityId());
        // Replaces the door only when none exists or it holds an older non-negative cast id: with
        // id 5 and payload 7 it is replaced, but with id -1 it is kept and the cast check below
        // then ignores the payload. Our own cast bypasses the size cap.
        if (payload.stage() == 4
                && sameWorld
                && (visual == null || (visual.castId >= 0L && visual.castId < payload.castId()))) {
            // No door for this cast yet: create one from the open payload.
            if (visual == null && CHANNELS.size() >= MAX_VISUALS && !local) {
                return;
            }
            retire(payload.entityId());
            visual =
                    new Visual(
                            mc.level,
                            new Vec3(payload.x(), payload.y(), payload.z()),
                            payload.yaw(),
                            25,
                            payload.entityId(),
                            payload.castId(),
                            false);
            visual.sableFrame = payload.sableFrame();
            CHANNELS.put(payload.entityId(), visual);
        }
        // From here the payload must match the door's cast and the door's dimension.
        if (visual == null
                || visual.castId != payload.castId()
                || !visual.level.dimension().location().equals(payload.dimension())) {
            return;
        }
        // Another player's door is only updated while we are in its world.
        if (!local && !sameWorld) {
            return;
        }
        if (payload.stage() == 4) {
            visual.clock.open(payload.totalTicks());
            if (local) {
                SoulHomecomingBeltClient.stopFromServer();
            }
            return;
        }
        if (payload.stage() == 5) {
            retire(payload.entityId());
            if (local) {
                SoulHomecomingBeltClient.stopFromServer();
            }
            return;
        }
        // Every other stage closes the door, passing true to close only for stage 2; it joins
        // TAILS only if it still belongs to the current level, and our belt is stopped only on
        // stage 1.
        visual.clock.close(payload.stage() == 2);
        visual.stopSound();
        CHANNELS.remove(payload.entityId());
        if (visual.level == mc.level) {
            addTail(visual);
        }
        if (local && payload.stage() == 1) {
            SoulHomecomingBeltClient.stopFromServer();
        }
    }

    /** Adds an arrival door unless one for the same cast and spot is already shown. */
    private static void arrive(ClientLevel level, SSoulHomecomingChannelPayload payload) {
        Vec3 feet = new Vec3(payload.x(), payload.y(), payload.z());
        for (Visual visual : TAILS) {
            if (visual.arrival
                    && visual.level == level
                    && visual.castId == payload.castId()
                    && visual.owner == payload.entityId()
                    && visual.anchor.distanceToSqr(feet) < 1.0e-2) {
                return;
            }
        }
        addTail(new Visual(
                level,
                feet,
                payload.yaw(),
                payload.totalTicks(),
                payload.entityId(),
                payload.castId(),
                true));
    }

    /**
     * Without a connection everything is cleared. The discard pass runs even while paused so level
     * changes are cleaned up; when paused, an open screen during our channel cancels our door, and
     * nothing else advances.
     */
    public static void onClientTick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null) {
            clear();
            return;
        }
        CHANNELS.values().removeIf(visual -> visual.discard(mc.level));
        TAILS.removeIf(visual -> visual.discard(mc.level));
        if (mc.isPaused()) {
            if (mc.screen != null && SoulHomecomingBeltClient.isChanneling()) {
                cancelLocal();
            }
            return;
        }
        // A queued arrival is replayed once the client's level matches its dimension, otherwise
        // its ttl counts down and it is dropped at zero.
        for (Iterator<Pending> iterator = PENDING.iterator(); iterator.hasNext(); ) {
            Pending pending = iterator.next();
            if (mc.level != null
                    && mc.level.dimension().location().equals(pending.payload.dimension())) {
                arrive(mc.level, pending.payload);
                iterator.remove();
            } else if (--pending.ttl <= 0) {
                iterator.remove();
            }
        }
        // Our own door closes once the channel stops, unless it is waiting, open or already closing.
        Visual own = local();
        if (own != null
                && !SoulHomecomingBeltClient.isChanneling()
                && !own.clock.waiting()
                && !own.clock.open()
                && !own.clock.closing()) {
            own.clock.close(false);
            own.stopSound();
        }
        // Both collections advance once per tick, and doors whose timeline expires are removed
        // here.
        CHANNELS.values().removeIf(visual -> tick(visual, mc.level));
        TAILS.removeIf(visual -> tick(visual, mc.level));
    }

    /**
     * Moves the door with its frame using a partial of -1, advances the timeline, then stops the
     * sound when closing or when a draw sound outlasts the laser; a new cue is taken only while
     * not closing. Returns discard's verdict for removeIf.
     */
    private static boolean tick(Visual visual, ClientLevel level) {
        moveWithShip(visual, -1.0F);
        visual.clock.tick();
        if (visual.clock.closing()
                || (visual.drawSound && !visual.clock.laserActive(0.0F))) {
            visual.stopSound();
        }
        if (!visual.clock.closing()) {
            visual.playSound(visual.clock.takeSoundCue());
        }
        return visual.discard(level);
    }

    /**
     * Sounds are stopped before the collections are emptied, since clearing them only drops the
     * references; renderer state is reset too.
     */
    public static void clear() {
        CHANNELS.values().forEach(Visual::stopSoundImmediately);
        TAILS.forEach(Visual::stopSoundImmediately);
        CHANNELS.clear();
        TAILS.clear();
        PENDING.clear();
        SoulHomecomingPortalRenderer.clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only stages the portal renderer accepts gather doors.
        if (!SoulHomecomingPortalRenderer.acceptsCapture(event)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // A fresh list each accepted stage, filled from live and tail doors and handed to the
        // renderer in one capture call.
        List<SoulHomecomingPortalRenderer.Door> doors = new ArrayList<>();
        CHANNELS.values().forEach(visual -> collect(visual, mc, partial, event, doors));
        TAILS.forEach(visual -> collect(visual, mc, partial, event, doors));
        SoulHomecomingPortalRenderer.capture(event, doors);
    }

    /**
     * Moves the door with its Sable frame; without a pose it keeps its last placement.
     */
    private static void moveWithShip(Visual visual, float partial) {
        SoulHomecomingSable.FramePose pose =
                SoulHomecomingSable.framePose(visual.level, visual.sableFrame, partial);
        if (pose == null) {
            return;
        }
        visual.anchor = pose.anchor();
        visual.yaw = pose.yaw();
        visual.center =
                SoulHomecomingRiftGeometry.center(visual.anchor, visual.yaw, visual.arrival);
    }

    /**
     * Skips discarded doors, places the door at the frame fraction, then culls it beyond 128
     * blocks of the camera or outside the frustum; a null frustum skips that test.
     */
    private static void collect(
            Visual visual,
            Minecraft mc,
            float partial,
            RenderLevelStageEvent event,
            List<SoulHomecomingPortalRenderer.Door> doors) {
        if (visual.discard(mc.level)) {
            return;
        }
        float fraction = visualPartial(visual, mc, partial);
        moveWithShip(visual, fraction);
        if (visual.center.distanceToSqr(event.getCamera().getPosition()) > 128.0 * 128.0) {
            return;
        }
        // The cull box reaches 8 blocks sideways and 6 vertically from the center, 16 by 12 by 16
        // in all.
        AABB bounds = new AABB(visual.center, visual.center).inflate(8.0, 6.0, 8.0);
        if (event.getFrustum() != null && !event.getFrustum().isVisible(bounds)) {
            return;
        }
        // Only a living, visible owner supplies the beam's hand origin.
        Vec3 hand = null;
        // The hand stays null, and the Door gets no beam origin, unless the laser is active at
        // this fraction.
        if (visual.clock.laserActive(fraction)
                && visual.level.getEntity(visual.owner) instanceof AbstractClientPlayer clientOwner
                && clientOwner.isAlive()
                && !clientOwner.isRemoved()
                && !clientOwner.isInvisible()
                && !clientOwner.isSpectator()) {
            hand = SolarTorrentOrigin.of(clientOwner, fraction);
        }
        doors.add(
                new SoulHomecomingPortalRenderer.Door(
                        visual.center, visual.yaw, visual.seed, visual.clock.frame(fraction), hand));
    }

    /**
     * Splits the arc into steps equal segments shifted by spin; for example 0 to 90 degrees with 3
     * steps gives 0-30, 30-60 and 60-90. Alpha at or below 0.002, or steps of zero or less, draws
     * nothing.
     */
    static void ring(
            VertexConsumer buffer,
            Matrix4f matrix,
            float y,
            float rInner,
            float rOuter,
            float fromDeg,
            float toDeg,
            int steps,
            float[] color,
            float alpha,
            float spin) {
        if (alpha <= 2.0e-3f) {
            return;
        }
        for (int i = 0; i < steps; i++) {
            float d0 = fromDeg + (toDeg - fromDeg) * i / steps;
            float d1 = fromDeg + (toDeg - fromDeg) * (i + 1) / steps;
            quad(buffer, matrix, y, rInner, rOuter, d0 + spin, d1 + spin, color, alpha, alpha);
        }
    }

    /**
     * Spaces count marks evenly around the circle, each 1.1 degrees wide. Odd marks are shorter:
     * with rInner 1 and rOuter 2, even marks reach 2.0 and odd ones 1.65. The inner edge uses 0.6
     * of alpha.
     */
    static void ticks(
            VertexConsumer buffer,
            Matrix4f matrix,
            float y,
            float rInner,
            float rOuter,
            int count,
            float[] color,
            float alpha,
            float spin) {
        if (alpha <= 2.0e-3f) {
            return;
        }
        for (int i = 0; i < count; i++) {
            float center = i * 360.0f / count + spin;
            float outer = i % 2 == 0 ? rOuter : rOuter - (rOuter - rInner) * 0.35f;
            quad(
                    buffer,
                    matrix,
                    y,
                    rInner,
                    outer,
                    center - 0.55f,
                    center + 0.55f,
                    color,
                    alpha * 0.6f,
                    alpha);
        }
    }

    /**
     * Each rune is two thin strokes, from radius-0.10 to radius+0.02, beside a wider half-alpha
     * bar spanning radius plus or minus 0.06.
     */
    static void runes(
            VertexConsumer buffer,
            Matrix4f matrix,
            float y,
            float radius,
            int count,
            float[] color,
            float alpha,
            float spin) {
        if (alpha <= 2.0e-3f) {
            return;
        }
        for (int i = 0; i < count; i++) {
            float center = i * 360.0f / count + spin;
            quad(buffer, matrix, y, radius - 0.10f, radius + 0.02f, center - 2.4f, center - 1.5f, color, alpha, alpha);
            quad(buffer, matrix, y, radius - 0.10f, radius + 0.02f, center + 1.0f, center + 1.7f, color, alpha, alpha);
            quad(buffer, matrix, y, radius - 0.06f, radius + 0.06f, center - 1.0f, center + 0.7f, color, alpha * 0.5f, alpha * 0.5f);
        }
    }

    /**
     * Twelve vertices, in groups of three, cover the segment twice: once split along the outer-d0
     * to inner-d1 diagonal, and once along the other diagonal with reversed winding, so it shows
     * from both faces.
     */
    private static void quad(
            VertexConsumer buffer,
            Matrix4f matrix,
            float y,
            float rInner,
            float rOuter,
            float d0,
            float d1,
            float[] color,
            float alphaInner,
            float alphaOuter) {
        vertex(buffer, matrix, rOuter, d0, y, color, alphaOuter);
        vertex(buffer, matrix, rInner, d0, y, color, alphaInner);
        vertex(buffer, matrix, rInner, d1, y, color, alphaInner);
        vertex(buffer, matrix, rOuter, d0, y, color, alphaOuter);
        vertex(buffer, matrix, rInner, d1, y, color, alphaInner);
        vertex(buffer, matrix, rOuter, d1, y, color, alphaOuter);
        vertex(buffer, matrix, rInner, d0, y, color, alphaInner);
        vertex(buffer, matrix, rOuter, d0, y, color, alphaOuter);
        vertex(buffer, matrix, rOuter, d1, y, color, alphaOuter);
        vertex(buffer, matrix, rInner, d0, y, color, alphaInner);
        vertex(buffer, matrix, rOuter, d1, y, color, alphaOuter);
        vertex(buffer, matrix, rInner, d1, y, color, alphaInner);
    }

    /**
     * Maps polar coordinates onto the XZ plane at height y, 0 degrees along +x and 90 along +z;
     * radius 2 at 90 degrees lands at (0, y, 2). Only the first three color entries are read.
     */
    private static void vertex(
            VertexConsumer buffer,
            Matrix4f matrix,
            float radius,
            float degrees,
            float y,
            float[] color,
            float alpha) {
        double angle = Math.toRadians(degrees);
        buffer.addVertex(matrix, (float) (Math.cos(angle) * radius), y, (float) (Math.sin(angle) * radius))
                .setColor(color[0], color[1], color[2], alpha);
    }

    private SoulHomecomingChannelEffect() {
    }
}
