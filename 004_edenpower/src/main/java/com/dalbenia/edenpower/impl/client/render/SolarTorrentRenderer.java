/*
 * Keeps solar-torrent visuals in a shared SolarTorrentVisualState and plays one looping sound per
 * active cast. It also queues beam and impact geometry each frame. apply feeds server payloads
 * into the state and tick prunes it once per client tick; both then call syncSounds, while collect
 * builds one Frame per drawable entry. Every entry point calls bind first, so a level change drops
 * all entries and stops all sounds. SOUNDS is keyed by cast id.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterials;
import com.dalbenia.edenpower.impl.client.render.effect.EffectQueue;
import com.dalbenia.edenpower.impl.compat.SpellRaycast;
import com.dalbenia.edenpower.impl.server.skills.active.SolarTorrentRay;
import com.dalbenia.edenpower.impl.server.skills.active.SolarTorrentVisualPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Client-side renderer and loop-sound tracker for solar-torrent visuals. */
@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class SolarTorrentRenderer {

    private static final SolarTorrentVisualState STATE = new SolarTorrentVisualState();
    private static final Map<UUID, SolarTorrentLoopSound> SOUNDS = new HashMap<>();
    /**
     * Level the current state belongs to; null after clear.
     */
    private static ClientLevel bound;

    public static void clear() {
        // Each loop sound is marked finished and then stopped in the sound manager before the map
        // is emptied.
        SOUNDS.values().forEach(SolarTorrentRenderer::stopSound);
        SOUNDS.clear();
        STATE.clear();
        bound = null;
    }

    private static void bind(ClientLevel level) {
        // Compared by reference, so any new ClientLevel instance resets everything, even for the
        // same dimension.
        if (bound != level) {
            clear();
            bound = level;
        }
    }
    private static void stopSound(SolarTorrentLoopSound sound) {
        sound.finish();
        Minecraft.getInstance().getSoundManager().stop(sound);
    }

    private static void syncSounds(Minecraft mc) {
        // Nothing to start or stop, so the scan is skipped.
        if (mc.level == null || (STATE.entries().isEmpty() && SOUNDS.isEmpty())) return;
        double now = mc.level.getGameTime();
        Set<UUID> active = new HashSet<>();
        for (var e : STATE.entries()) {
            var p = e.payload();
            if (e.soundVolume(now) <= 0.0F) continue;
            // The numeric entity id can point at another entity; the UUID check keeps a sound from
            // attaching to the wrong caster.
            if (!(mc.level.getEntity(p.casterId()) instanceof LivingEntity caster)
                    || !caster.isAlive() || caster.isRemoved()
                    || !caster.getUUID().equals(p.casterUuid())) continue;
            active.add(p.castId());
            if (!SOUNDS.containsKey(p.castId())) {
                SolarTorrentLoopSound s = new SolarTorrentLoopSound(mc.level, caster, e);
                SOUNDS.put(p.castId(), s);
                mc.getSoundManager().play(s);
            }
        }
        // Any sound whose cast was not marked active in this pass is stopped and removed. This
        // covers casts that are stopping, silent, or whose caster is gone.
        SOUNDS.entrySet().removeIf(en -> {
            if (active.contains(en.getKey())) return false;
            stopSound(en.getValue());
            return true;
        });
    }

    public static void apply(SolarTorrentVisualPayload p) {
        Minecraft mc = Minecraft.getInstance();
        bind(mc.level);
        // bind runs before this check, so a payload still resets state on a level change even when
        // it is for another dimension and then dropped.
        if (mc.level == null || !mc.level.dimension().location().equals(p.dimension())) return;
        // The time includes the partial tick so Entry ages line up with the fractional render time
        // used in collect.
        STATE.accept(p, mc.level.getGameTime() + (double) mc.getTimer().getGameTimeDeltaPartialTick(false));
        syncSounds(mc);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        bind(mc.level);
        // While paused, entries are neither pruned nor given new sounds.
        if (mc.level == null || mc.isPaused()) return;
        STATE.prune(mc.level.getGameTime());
        syncSounds(mc);
    }

    /**
     * Per-entry draw data. end and view are relative to the beam start, which matrix already
     * translates to.
     */
    private record Frame(
            Matrix4f matrix,
            Vec3 end,
            Vec3 view,
            double age,
            float fade,
            boolean hit
    ) { }

    /**
     * BEAM passes its sink only in the first sink slot and IMPACT only in the second, so one draw
     * routine serves two separately queued emitters.
     */
    private static final EffectQueue.Emitter<Frame> BEAM = (frame, out, event, age) ->
            SolarTorrentGeometry.draw(
                    sink(out, frame.matrix()),
                    null,
                    Vec3.ZERO,
                    frame.end(),
                    frame.view(),
                    frame.age(),
                    frame.fade(),
                    frame.hit()
            );
    private static final EffectQueue.Emitter<Frame> IMPACT =
            (frame, out, event, age) -> SolarTorrentGeometry.draw(
                    null,
                    sink(out, frame.matrix()),
                    Vec3.ZERO,
                    frame.end(),
                    frame.view(),
                    frame.age(),
                    frame.fade(),
                    frame.hit()
            );

    public static void collect(RenderLevelStageEvent event, EffectQueue queue) {
        Minecraft mc = Minecraft.getInstance();
        bind(mc.level);
        if (mc.level == null || STATE.entries().isEmpty()) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + (double) partial;
        Vec3 camera = event.getCamera().getPosition();

        for (var entry : STATE.entries()) {
            var payload = entry.payload();
            // Skips entries that have faded out, whose caster is missing, dead or mismatched, or
            // whose caster is more than 96 blocks from the camera (squared 9216).
            if (entry.expired(now)
                    || !(mc.level.getEntity(payload.casterId()) instanceof LivingEntity caster)
                    || !caster.isAlive() || caster.isRemoved()
                    || !caster.getUUID().equals(payload.casterUuid())
                    || caster.position().distanceToSqr(camera) > 96.0 * 96.0) continue;

            // The shared trace gives the beam end. The hand origin is clipped against the
            // trace's start, then the beam is clipped again from the hand to that end.
            var contact = SolarTorrentRay.trace(caster, payload.range(), partial);
            Vec3 start = SolarTorrentOrigin.of(caster, partial);
            Vec3 end = contact.end();
            var startClip = SpellRaycast.clip(mc.level, new ClipContext(
                    contact.start(),
                    start,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    caster
            ), partial);
            // When the hand point lies behind a block as seen from the trace start, it moves to
            // the hit and then 0.01 toward the trace start, leaving it on the open side.
            if (startClip.getType() != HitResult.Type.MISS) {
                start = startClip.getLocation().add(contact.start().subtract(start).normalize().scale(0.01));
            }
            var endClip = SpellRaycast.clip(mc.level, new ClipContext(
                    start,
                    end,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    caster
            ), partial);
            // The beam end becomes the clip location from the possibly moved start.
            end = endClip.getLocation();
            // The impact is drawn if either the shared trace or this local clip hit something.
            boolean hit = contact.hit() || endClip.getType() != HitResult.Type.MISS;

            // The box spans start to end, padded, so a beam with only part of its width on screen
            // is not culled.
            if (event.getFrustum() != null && !event.getFrustum().isVisible(
                    new AABB(start, end).inflate(0.97525))) continue;

            // Copies the pose so the per-entry translation does not change the shared pose stack.
            Matrix4f matrix = new Matrix4f(event.getPoseStack().last().pose())
                    .translate(
                            (float) (start.x - camera.x),
                            (float) (start.y - camera.y),
                            (float) (start.z - camera.z)
                    );
            Frame frame = new Frame(
                    matrix,
                    end.subtract(start),
                    camera.subtract(start),
                    entry.age(now),
                    entry.fade(now),
                    hit
            );
            // Squared distance from the beam midpoint to the camera, given to the queue as the
            // sort depth for both emitters.
            double depth = start.lerp(end, 0.5).distanceToSqr(camera);
            queue.add(EffectMaterials.RADIANT, depth, frame, 0.0F, BEAM);
            if (hit) queue.add(EffectMaterials.RADIANT, depth, frame, 0.0F, IMPACT);
        }
    }

    private static SolarTorrentGeometry.Sink sink(VertexConsumer vertices, Matrix4f matrix) {
        // color is unpacked as 0xRRGGBB. alpha is clamped to 0..1 and scaled, so 0.5 becomes
        // Math.round(127.5) = 128.
        return (p, color, alpha) -> vertices.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
                .setColor(
                        (color >> 16) & 0xFF,
                        (color >> 8) & 0xFF,
                        color & 0xFF,
                        Math.round(Math.clamp(alpha, 0.0F, 1.0F) * 255.0F)
                );
    }

    private SolarTorrentRenderer() { }
}
