/*
 * Turns Aerial Slam tilt and impact packets into a client-side terrain fracture. Tilt packets feed
 * a preparation hint, and impact packets wait in a pending queue until contact is judged ready.
 * Activating an impact picks footprint tiles, submits them as animated terrain and spawns debris
 * particles for the tiles accepted. Before an impact lands, prepareTerrainImpact predicts the same
 * tile set to prime the terrain mask. The singleton INSTANCE owns the pending queue, preparation
 * state and impact plan, and clearRequests empties all three.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.client.particle.AerialSlamDebrisParticle;
import com.dalbenia.edenpower.impl.server.skills.active.MountainStompGround;
import com.dalbenia.edenpower.impl.util.AerialSlamFractureLogic;
import com.dalbenia.edenpower.impl.util.AerialSlamGround;
import com.dalbenia.edenpower.network.SAerialSlamImpactPayload;
import com.dalbenia.edenpower.network.SAerialSlamTiltPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Client-side terrain fracture effect for Aerial Slam. */
public final class AerialSlamFractureRenderer extends TerrainEffectRenderer {
    static final AerialSlamFractureRenderer INSTANCE = new AerialSlamFractureRenderer();

    /**
     * Animation for one lifted tile: it starts at age 0, and transform and exposure both delegate
     * to the shared fracture logic with the tile's shape.
     */
    public record FractureAnimation(AerialSlamFractureLogic.Shape shape) implements TerrainEffectRenderer.Animation {
        @Override public double startsAt() { return 0.0; }

        @Override public double endsAt() {
            // Keeps the animation alive six age units past the shape's return time.
            return shape.returnAt() + 6.0;
        }

        @Override public Matrix4f transform(double age, double direction, Matrix4f result) {
            return AerialSlamFractureLogic.transform(shape, age, direction, result);
        }

        @Override public float exposure(double age) {
            return com.dalbenia.edenpower.impl.util.AerialSlamSurfaceContinuity.exposure(shape, age);
        }
    }

    /**
     * received is the tick counter at arrival; activatePending subtracts it from frameTime to get
     * the wait passed to contactReady.
     */
    private record Pending(SAerialSlamImpactPayload payload, long received) {}

    /**
     * Keyed by impact seed in arrival order, so apply evicts the oldest request first and
     * prepareTerrainImpact reads the oldest center.
     */
    private final java.util.Map<Long, Pending> pending = new java.util.LinkedHashMap<>();
    private final AerialSlamPreparation preparation = new AerialSlamPreparation();
    private final AerialSlamTerrainImpactPlan impactPlan = new AerialSlamTerrainImpactPlan();

    private AerialSlamFractureRenderer() {}

    public static void prepare(SAerialSlamTiltPayload payload) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        bind(mc.level);
        // The hint is recorded only while a level is bound.
        if (mc.level != null) INSTANCE.preparation.hint(payload, ticks);
    }

    public static void forgetPreparation(int entityId) {
        INSTANCE.preparation.remove(entityId);
    }

    public static void apply(SAerialSlamImpactPayload payload) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        bind(mc.level);
        // Drops the packet when there is no level, the payload is invalid, its seed is already
        // active or queued, or the camera is more than 64 blocks away (squared distance above
        // 4096).
        if (mc.level == null || !payload.valid() || INSTANCE.contains(payload.seed())
            || INSTANCE.pending.containsKey(payload.seed())
            || mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(payload.center()) > 64.0 * 64.0) return;
        while (INSTANCE.pending.size() >= 8) INSTANCE.pending.remove(INSTANCE.pending.keySet().iterator().next());
        INSTANCE.pending.put(payload.seed(), new Pending(payload, ticks));
    }

    @Override
    protected void clearRequests() {
        pending.clear();
        preparation.clear();
        impactPlan.clear();
    }

    @Override
    protected void prepareTick(net.minecraft.client.Minecraft mc) {
        preparation.tick(mc, ticks);
    }

    @Override
    protected void activatePending(net.minecraft.client.Minecraft mc, float partialTick) {
        java.util.Iterator<Pending> iterator = pending.values().iterator();
        while (iterator.hasNext()) {
            Pending request = iterator.next();
            SAerialSlamImpactPayload payload = request.payload;
            net.minecraft.world.entity.Entity target = mc.level.getEntity(payload.targetId());
            // The UUID check stops a reused entity id from being taken for the slam target;
            // without a live match the impact height stands in for the target height.
            boolean valid = target != null && target.isAlive() && target.getUUID().equals(payload.targetUuid());
            double y = valid ? target.getPosition(partialTick).y : payload.center().y;
            // contactReady receives the target height, impact height and wait time; the iterator's
            // remove is required because the map is being iterated.
            if (AerialSlamFractureLogic.contactReady(valid, y, payload.center().y, frameTime - request.received)) {
                iterator.remove();
                activate(payload);
            }
        }
    }

    private void activate(SAerialSlamImpactPayload payload) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Models prepared from earlier tilt hints for this payload are taken here and handed to
        // submit.
        AerialSlamPreparedModels preparedModels = preparation.take(payload);
        net.minecraft.world.phys.Vec3 center = payload.center();
        // The loops span cx-2 to cx+1 on each axis, a 4×4 grid of 16 cells that inFootprint trims
        // further. Cell-center offsets run from -1.5 to 1.5, so the grid is symmetric about the
        // origin.
        int r = 2;
        int cx = AerialSlamFractureLogic.footprintOrigin(center.x);
        int cz = AerialSlamFractureLogic.footprintOrigin(center.z);
        List<Selection> selected = new ArrayList<>();
        MountainStompGround.Surface impactSurface = MountainStompGround.surface(mc.level, center.x, center.z, center.y);
        MountainStompGround.Surface impactSupport = AerialSlamGround.support(mc.level, impactSurface);
        // The sight line starts at the higher of the impact height and the visible top of the
        // supporting block under the impact.
        double fromY = impactSupport == null ? center.y
            : Math.max(center.y, AerialSlamGround.visibleTop(mc.level, impactSupport));
        for (int x = cx - r; x < cx + r; x++) for (int z = cz - r; z < cz + r; z++) {
            double dx = x + 0.5 - cx, dz = z + 0.5 - cz, distance = Math.hypot(dx, dz);
            if (!AerialSlamFractureLogic.inFootprint(x - cx, z - cz)) continue;
            MountainStompGround.Surface surface = AerialSlamGround.support(mc.level, MountainStompGround.surface(mc.level, x + 0.5, z + 0.5, center.y));
            // A tile is kept only if its surface is safe, it is visible from the impact point
            // (both ends raised 0.55), and it is clear for 1.2 above.
            if (!safeSurface(mc.level, surface)) continue;
            if (!MountainStompGround.visible(mc.level,
                new net.minecraft.world.phys.Vec3(center.x, fromY + 0.55, center.z),
                new net.minecraft.world.phys.Vec3(x + 0.5, AerialSlamGround.visibleTop(mc.level, surface) + 0.55, z + 0.5), mc.player)) continue;
            List<MountainStompGround.Plant> plants = AerialSlamGround.covers(mc.level, surface.pos());
            if (!MountainStompGround.clearAbove(mc.level, surface, plants, 1.2F)) continue;
            AerialSlamFractureLogic.Shape shape = AerialSlamFractureLogic.shape(payload.seed(), x, z, distance, r);
            // atan2(dx, dz) is the tile's bearing from the footprint origin; it is reused later to
            // orient that tile's debris.
            selected.add(new Selection(surface, plants, new FractureAnimation(shape), Math.atan2(dx, dz), 1.2F));
        }
        // submit returns the tiles it actually accepted, and only those spawn debris.
        List<Selection> tiles = submit(payload.seed(), selected, 0.0, new Budget(8, 384), preparedModels);
        emitDebris(mc, tiles, payload.seed(), cx, cz);
    }

    @Override
    protected double scheduleOrder(Selection tile) {
        // The shape's return time is this tile's scheduling order key.
        return ((FractureAnimation) tile.animation()).shape.returnAt();
    }

    @Override
    protected Selection schedule(Selection tile, int index, int count) {
        // Rebuilds the selection with a return time adjusted by scheduleReturn for the tile's
        // position among count; every other field is carried over unchanged.
        AerialSlamFractureLogic.Shape shape = AerialSlamFractureLogic.scheduleReturn(((FractureAnimation) tile.animation()).shape, index, count);
        return new Selection(tile.surface(), tile.plants(), new FractureAnimation(shape), tile.direction(), tile.clearance());
    }

    /**
     * Runs two passes over the same tile order. The first builds nine debris launches per tile
     * with their squared horizontal distance from the center, and centerHighDebris reorders them.
     * The second pass walks tiles again with a running index into that ordered list and skips
     * indices rejected by keepDebris. Each particle pairs the current tile's position, state and
     * top height with the ordered debris at that index.
     */
    private static void emitDebris(net.minecraft.client.Minecraft mc, List<Selection> tiles, long seed, double centerX, double centerZ) {
        java.util.ArrayList<AerialSlamFractureLogic.DebrisLaunch> launches =
            new java.util.ArrayList<>(tiles.size() * 9);
        for (Selection tile : tiles) {
            BlockPos pos = tile.surface().pos();
            for (int i = 0; i < 9; i++) {
                AerialSlamFractureLogic.Debris debris = AerialSlamFractureLogic.debris(seed, pos.getX(), pos.getZ(), i, tile.direction());
                double dx = pos.getX() + debris.x() - centerX;
                double dz = pos.getZ() + debris.z() - centerZ;
                launches.add(new AerialSlamFractureLogic.DebrisLaunch(debris, dx * dx + dz * dz));
            }
        }
        List<AerialSlamFractureLogic.Debris> ordered = AerialSlamFractureLogic.centerHighDebris(launches);
        int particle = 0;
        for (Selection tile : tiles) {
            BlockPos pos = tile.surface().pos();
            double top = AerialSlamGround.visibleTop(mc.level, tile.surface());
            for (int i = 0; i < 9; i++) {
                int index = particle++;
                if (!AerialSlamFractureLogic.keepDebris(index, ordered.size())) continue;
                mc.particleEngine.add(new AerialSlamDebrisParticle(mc.level, pos, tile.surface().state(), top, ordered.get(index)));
            }
        }
    }

    private static boolean safeSurface(net.minecraft.client.multiplayer.ClientLevel level, MountainStompGround.Surface surface) {
        return AerialSlamGround.safeSurface(level, surface);
    }

    /* Predicts the blocks the next impact will lift and prepares the terrain mask for them. */
    @Override
    protected boolean prepareTerrainImpact(net.minecraft.client.Minecraft mc) {
        // Returns false whenever there is nothing to prime: no level, a mask that cannot be
        // prepared yet, no usable impact, or a camera beyond 64 blocks.
        if (mc.level == null || !AerialSlamTerrainMask.canPrepare()) return false;
        Vec3 center;
        // A queued impact takes priority; otherwise the next predicted impact is used, at the
        // target's horizontal position and the request's ground height.
        if (!pending.isEmpty()) center = pending.values().iterator().next().payload.center();
        else {
            AerialSlamPreparation.Request request = preparation.nextImpact(frameTime);
            if (request == null) return false;
            net.minecraft.world.entity.Entity target = mc.level.getEntity(request.entityId);
            // The request must still match the entity's UUID and liveness at the current tick.
            if (target == null || !request.valid(target.getUUID(), target.isAlive(), ticks)) return false;
            center = new Vec3(target.getX(), request.groundY, target.getZ());
        }
        if (mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(center) > 64.0 * 64.0) return false;
        // impactPlan receives the tick and center along with a supplier that recomputes the mask
        // when called.
        Map<Long, BlockState> future = impactPlan.predict(ticks, center, () -> predictImpactMask(mc, center));
        if (future.isEmpty()) return false;
        AerialSlamTerrainMask.prepare(future);
        return true;
    }

    /**
     * Repeats activate's tile filter step for step but records block states instead of building
     * animations, so the primed mask matches the tiles that will lift. Both filters must change
     * together.
     */
    private static Map<Long, BlockState> predictImpactMask(net.minecraft.client.Minecraft mc, Vec3 center) {
        int cx = AerialSlamFractureLogic.footprintOrigin(center.x);
        int cz = AerialSlamFractureLogic.footprintOrigin(center.z);
        int r = 2;
        MountainStompGround.Surface support = AerialSlamGround.support(mc.level, MountainStompGround.surface(mc.level, center.x, center.z, center.y));
        double fromY = support == null ? center.y : Math.max(center.y, AerialSlamGround.visibleTop(mc.level, support));
        Map<Long, BlockState> future = new HashMap<>();
        for (int x = cx - r; x < cx + r; x++) for (int z = cz - r; z < cz + r; z++) if (AerialSlamFractureLogic.inFootprint(x - cx, z - cz)) {
            MountainStompGround.Surface surface = AerialSlamGround.support(mc.level, MountainStompGround.surface(mc.level, x + 0.5, z + 0.5, center.y));
            if (!AerialSlamFractureRenderer.safeSurface(mc.level, surface)) continue;
            if (!MountainStompGround.visible(mc.level,
                new Vec3(center.x, fromY + 0.55, center.z),
                new Vec3(x + 0.5, AerialSlamGround.visibleTop(mc.level, surface) + 0.55, z + 0.5), mc.player)) continue;
            List<MountainStompGround.Plant> plants = AerialSlamGround.covers(mc.level, surface.pos());
            if (!MountainStompGround.clearAbove(mc.level, surface, plants, 1.2F)) continue;
            // Keys are packed BlockPos longs; plant blocks above a tile are recorded alongside its
            // surface block.
            future.put(surface.pos().asLong(), surface.state());
            for (MountainStompGround.Plant plant : plants) future.put(plant.pos().asLong(), plant.state());
        }
        return future;
    }
}
