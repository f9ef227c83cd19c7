/*
 * Draws rift pierce visuals on the client. Server payloads arrive through apply, a client tick
 * prunes old state, and collect turns each live entry into a Frame that it queues for deferred
 * drawing. Every entry point calls bind first, so a change of level, including to none, wipes all
 * stored entries before they are read. collect places each effect at the attached entity for
 * stages 2 and 3, or at the interpolated flight head for stage 1, and culls it by distance and
 * frustum. It then queues a glow pass, plus a body pass when a mark is live or fading, and emit
 * draws each pass through RiftPierceGeometry.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.render.effect.EffectMaterials;
import com.dalbenia.edenpower.impl.client.render.effect.EffectQueue;
import com.dalbenia.edenpower.impl.server.skills.active.RiftPiercePlacement;
import com.dalbenia.edenpower.impl.server.skills.active.RiftPierceVisualPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "eden_power", value = Dist.CLIENT)
public final class RiftPierceRenderer {

    /**
     * The single visual state shared by apply, tick and collect, all on the client.
     */
    private static final RiftPierceVisualState STATE = new RiftPierceVisualState();
    private static ClientLevel boundLevel;

    /**
     * A snapshot taken at collect time; the matrix is already translated to the effect centre, so
     * geometry is built around Vec3.ZERO, and tail and view are offsets from that centre.
     */
    private record Frame(Matrix4f matrix, RiftPierceVisualPayload payload, Vec3 direction,
                         float width, Vec3 tail, Vec3 view, float age, float phaseAge,
                         RiftPierceVisualPayload fading, float fadingAge) {
    }

    /**
     * Each pass hands emit a null for the other sink; stages 1 and 3 check glow for null, so the
     * body pass emits nothing for them.
     */
    private static final EffectQueue.Emitter<Frame> BODY = (f, out, now, scale) -> emit(f, sink(out, f.matrix()), null);
    private static final EffectQueue.Emitter<Frame> GLOW = (f, out, now, scale) -> emit(f, null, sink(out, f.matrix()));

    public static void clear() { STATE.clear(); boundLevel = null; }

    private static void bind(ClientLevel level) {
        // Compares by identity; leaving a world (null level) also clears, so entries never outlive
        // their level.
        if (boundLevel != level) { clear(); boundLevel = level; }
    }

    public static void apply(RiftPierceVisualPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        bind(level);
        // Bind runs before the dimension check, so a payload for another dimension still resets
        // state on a level change; the receive time includes the partial tick so it matches
        // collect's clock.
        if (level == null || !level.dimension().location().equals(payload.dimension())) return;
        STATE.accept(payload, level.getGameTime()
                + (double) Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        bind(mc.level);
        // While paused nothing is pruned, so effects do not vanish during a pause.
        if (mc.level != null && !mc.isPaused()) STATE.prune(mc.level.getGameTime());
    }

    public static void collect(RenderLevelStageEvent event, EffectQueue queue) {
        Minecraft mc = Minecraft.getInstance();
        bind(mc.level);
        if (mc.level == null || STATE.entries().isEmpty()) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Same fractional-tick clock as Entry.received and phaseStarted.
        double now = mc.level.getGameTime() + (double) partial;
        Vec3 camera = event.getCamera().getPosition();

        for (RiftPierceVisualState.Entry entry : STATE.entries()) {
            if (entry.expired(now)) continue;
            RiftPierceVisualPayload p = entry.payload();
            Vec3 center = p.from();
            Vec3 direction = p.to();
            Vec3 tail = Vec3.ZERO;
            float sideDistance = p.width();

            // A negative id means the payload has no attached entity.
            Entity attached = p.attachedEntity() < 0 ? null : mc.level.getEntity(p.attachedEntity());
            // A dead or removed attached entity hides stages 1 and 2, but stage 3 still draws so
            // its collapse can finish.
            if (attached != null && (!attached.isAlive() || attached.isRemoved())
                    && p.stage() != 3) continue;

            // Stages 2 and 3 follow the attached entity; stage 1 follows the flight head.
            if ((p.stage() == 2 || p.stage() == 3) && p.attachedEntity() >= 0) {
                if (attached != null) {
                    // Centres the effect at half the entity's bounding-box height.
                    center = attached.getPosition(partial).add(0.0D, attached.getBbHeight() / 2.0F, 0.0D);
                }
                if (attached instanceof LivingEntity living) {
                    // Uses the body yaw interpolated to this frame; rotLerp takes the short way
                    // across the ±180 wrap.
                    direction = RiftPiercePlacement.bodyDirection(
                            Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot));
                    sideDistance = RiftPiercePlacement.sideDistance(living.getBbWidth(), direction);
                }
            } else if (p.stage() == 1) {
                center = entry.head(now);
                // The tail is stored relative to the head, since the head becomes the origin of
                // the matrix.
                tail = entry.tailFromHead(center).subtract(center);
            }

            double distance = center.distanceToSqr(camera);
            // The distance is squared: 6400 means beyond 80 blocks; the same squared value is
            // passed to the queue.
            if (distance > 6400.0) continue;
            // Culls with a 10-block cube centred on the effect.
            if (event.getFrustum() != null && !event.getFrustum().isVisible(
                    new AABB(center.x - 5.0, center.y - 5.0, center.z - 5.0,
                            center.x + 5.0, center.y + 5.0, center.z + 5.0))) continue;

            // Copies the pose so the translation does not alter the shared pose stack.
            Matrix4f matrix = new Matrix4f(event.getPoseStack().last().pose())
                    .translate((float) (center.x - camera.x), (float) (center.y - camera.y),
                            (float) (center.z - camera.z));
            RiftPierceVisualState.Entry fading = entry.fadingMark();
            Frame frame = new Frame(matrix, p, direction, sideDistance, tail,
                    camera.subtract(center), entry.age(now), entry.phaseAge(now),
                    fading == null ? null : fading.payload(),
                    fading == null ? 0.0F : fading.phaseAge(now));
            // A body pass is needed only while a mark is live (stage 2) or fading into stage 3.
            if (p.stage() == 2 || fading != null)
                queue.add(EffectMaterials.RADIANT, distance, frame, 0.0F, BODY);
            queue.add(EffectMaterials.RIFT_GLOW, distance, frame, 0.0F, GLOW);
        }
    }

    private static void emit(Frame f, RiftPierceGeometry.Sink body, RiftPierceGeometry.Sink glow) {
        RiftPierceVisualPayload p = f.payload();
        switch (p.stage()) {
            case 1 -> {
                // The fade input runs from 0 at age 1 to 1 at age 3, which is when stage 1
                // expires.
                if (glow != null) RiftPierceGeometry.flight(glow, f.tail(), Vec3.ZERO, f.view(),
                        1.0F - RiftPierceGeometry.smooth((f.age() - 1.0F) / 2.0F));
            }
            case 2 -> RiftPierceGeometry.mark(body, glow,
                    Vec3.ZERO, f.direction(), p.height(), f.width(), f.phaseAge(), p.empowered());
            case 3 -> {
                if (f.fading() != null) {
                    RiftPierceVisualPayload old = f.fading();
                    RiftPierceGeometry.fadingMark(body, glow, Vec3.ZERO, f.direction(),
                            old.height(), f.width(), f.fadingAge(), f.age(), old.empowered());
                }
                if (glow != null) RiftPierceGeometry.collapse(glow, Vec3.ZERO, f.direction(),
                        f.age(), p.empowered());
            }
        }
    }

    /**
     * rgb is read as 0xRRGGBB; alpha is clamped before scaling, so 0.5 gives Math.round(127.5) =
     * 128 and 1.4 gives 255.
     */
    private static RiftPierceGeometry.Sink sink(VertexConsumer buffer, Matrix4f matrix) {
        return (p, rgb, alpha) -> buffer.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
                .setColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255,
                        Math.round(Math.clamp(alpha, 0.0F, 1.0F) * 255.0F));
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private RiftPierceRenderer() {}
}
