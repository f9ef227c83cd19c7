/*
 * Turns a Mountain Stomp visual payload into a ground wave on the client. apply filters payloads
 * by level, dimension, id, camera distance and timing, then queues them by id. activatePending
 * drains that queue, scans a ring of block columns around the impact, keeps surfaces that are
 * supported, visible and clear above, and submits each one with a WaveAnimation that lifts and
 * tilts it. tileStarted throws block-dust particles outward as each tile starts to move.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.server.skills.active.MountainStompGround;
import com.dalbenia.edenpower.impl.server.skills.active.MountainStompLogic;
import com.dalbenia.edenpower.impl.server.skills.active.MountainStompVisualPayload;
import com.dalbenia.edenpower.impl.util.AerialSlamGround;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Client-side ground wave for Mountain Stomp. */
public final class MountainStompRenderer extends TerrainEffectRenderer {
    static final MountainStompRenderer INSTANCE = new MountainStompRenderer();

    /**
     * received is the renderer tick at queueing time; initialAge is the age the wave starts at
     * when submitted.
     */
    private record Pending(MountainStompVisualPayload payload, long received, double initialAge) {}

    /**
     * Insertion order makes the first key the oldest request, which the queue cap evicts first.
     */
    private final Map<UUID, Pending> pending = new LinkedHashMap<>();

    public record WaveAnimation(double arrival, float height) implements Animation {
        @Override public double startsAt() { return arrival; }
        @Override public double endsAt() { return arrival + 12.0D; }

        /**
         * The pivot is the top center of the block, raised by rise. The paired Y rotations line
         * the X-axis tilt up with the bearing and then undo it, so the block's own facing is
         * unchanged.
         */
        @Override
        public Matrix4f transform(double age, double direction, Matrix4f output) {
            // The tile is untransformed outside the open window from arrival to arrival + 12, and
            // also when rise is zero.
            if (age <= startsAt() || age >= endsAt()) return output.identity();
            MountainStompLogic.TileMotion motion = MountainStompLogic.tileMotion(age - arrival, height);
            if (motion.rise() == 0.0D) return output.identity();
            // Lift the tile and tilt it along its bearing from the impact center.
            return output.identity()
                    .translate(0.5F, 1.0F + (float) motion.rise(), 0.5F)
                    .rotateY((float) direction)
                    .rotateX((float) Math.toRadians(motion.tiltDegrees()))
                    .rotateY((float) -direction)
                    .translate(-0.5F, -1.0F, -0.5F);
        }

        @Override
        public float exposure(double age) {
            // Exposure is zero outside the same window and otherwise follows the lift at the
            // tile's local age.
            return age <= startsAt() || age >= endsAt()
                    ? 0.0F : (float) MountainStompLogic.lift(age - arrival);
        }
    }

    private MountainStompRenderer() {}

    /**
     * The instance is bound to the current level before any filtering, including when that level
     * is null.
     */
    public static void apply(MountainStompVisualPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        INSTANCE.bind(mc.level);
        // A payload whose id is already active or already queued is ignored.
        if (mc.level == null || !payload.valid()
                || !mc.level.dimension().location().equals(payload.dimension())
                || INSTANCE.contains(payload.id()) || INSTANCE.pending.containsKey(payload.id())) return;
        // Squared distances are compared, so the cutoff is 64 blocks from the camera.
        if (mc.gameRenderer.getMainCamera().getPosition()
                .distanceToSqr(payload.center()) > 64.0D * 64.0D) return;
        // Lateness is client time minus impact time. For an impact at 1000, a client at 1010 gives
        // 10, which is accepted and starts at age 2. A client at 1025 gives 25 and is dropped. A
        // client at 995 gives -5 and starts at age 0.
        long lateness = mc.level.getGameTime() - payload.impactTime();
        // Drop requests that arrive too late or too early relative to the impact time.
        if (lateness > 22L || lateness < -20L) return;
        // Evicts the oldest requests until a slot is free, so at most 12 wait at once.
        while (INSTANCE.pending.size() >= 12) {
            INSTANCE.pending.remove(INSTANCE.pending.keySet().iterator().next());
        }
        // Late requests start slightly advanced, by at most two ticks.
        INSTANCE.pending.put(payload.id(), new Pending(payload, INSTANCE.ticks, Math.clamp(lateness, 0, 2)));
    }

    @Override
    protected void clearRequests() {
        pending.clear();
    }

    @Override
    protected void activatePending(Minecraft mc, float partialTick) {
        // Every request is removed, used or not, so each is attempted at most once.
        for (Iterator<Pending> iterator = pending.values().iterator(); iterator.hasNext(); ) {
            Pending request = iterator.next();
            iterator.remove();
            // Requests that waited more than 22 renderer ticks are discarded.
            if (ticks - request.received > 22L) continue;
            activate(mc, request.payload, request.initialAge);
        }
    }

    private void activate(Minecraft mc, MountainStompVisualPayload payload, double initialAge) {
        List<Selection> candidates = new ArrayList<>();
        Vec3 c = payload.center();
        // The ray origin for the visibility check sits 0.65 above the impact center.
        Vec3 from = c.add(0.0D, 0.65D, 0.0D);
        int r = (int) Math.ceil(payload.radius());
        int cx = (int) Math.floor(c.x);
        int cz = (int) Math.floor(c.z);
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                double dx = x + 0.5D - c.x;
                double dz = z + 0.5D - c.z;
                double distance = Math.hypot(dx, dz);
                // Tiles form a ring around the center. With center x 10.5 and radius 3.5, r is 4
                // and the scan covers 9 by 9 columns. The column at x 14 lies 4.0 away and is
                // skipped.
                if (distance < 0.8D || distance > payload.radius()) continue;
                MountainStompGround.Surface surface = MountainStompGround.surface(mc.level, x + 0.5D, z + 0.5D, c.y);
                surface = AerialSlamGround.support(mc.level, surface);
                if (!AerialSlamGround.safeSurface(mc.level, surface) || !MountainStompGround.visible(mc.level, from,
                        new Vec3(x + 0.5D, AerialSlamGround.visibleTop(mc.level, surface)
                                + 0.65D, z + 0.5D), mc.player)) continue;
                List<MountainStompGround.Plant> plants = AerialSlamGround.covers(mc.level, surface.pos());
                float height = MountainStompLogic.tilePeak(distance, payload.radius());
                if (!MountainStompGround.clearAbove(mc.level, surface, plants, height)) continue;
                // The bearing atan2(dx, dz) is measured from +Z toward +X; tileStarted uses its
                // sine for x and cosine for z.
                candidates.add(new Selection(surface, plants, new WaveAnimation(MountainStompLogic.arrival(
                        distance, payload.radius()), height), Math.atan2(dx, dz), height));
            }
        }
        // Above 208 tiles, the subset is chosen by an order that depends only on block x and z, so
        // the same area always keeps the same tiles.
        if (candidates.size() > 208) {
            candidates.sort(Comparator.comparingInt(t -> MountainStompLogic.tileHash(
                    t.surface().pos().getX(), t.surface().pos().getZ())));
            candidates = new ArrayList<>(candidates.subList(0, 208));
        }
        // The tiles then go to submit in order of start age.
        candidates.sort(Comparator.comparingDouble(t -> t.animation().startsAt()));
        submit(payload.id(), candidates, initialAge, new Budget(12, 768), null);
    }

    /**
     * Each tile emits two particles at a random spot in the inner 0.2 to 0.8 of the block, just
     * above its visible top. They drift 0.07 outward along the bearing and 0.16 to 0.26 upward.
     */
    @Override
    protected void tileStarted(Minecraft mc, Object id, Selection tile) {
        BlockPos p = tile.surface().pos();
        BlockParticleOption particle = new BlockParticleOption(ParticleTypes.BLOCK, tile.surface().state()).setPos(p);
        for (int n = 0; n < 2; n++) {
            mc.level.addParticle(particle,
                    p.getX() + 0.20D + mc.level.random.nextDouble() * 0.60D,
                    AerialSlamGround.visibleTop(mc.level, tile.surface()) + 0.12D,
                    p.getZ() + 0.20D + mc.level.random.nextDouble() * 0.60D,
                    Math.sin(tile.direction()) * 0.07D,
                    0.16D + mc.level.random.nextDouble() * 0.10D, Math.cos(tile.direction()) * 0.07D);
        }
    }
}
