/*
 * Answers the phasing move's geometry queries against Sable sub-levels: a world box is mapped into
 * each intersecting sub-level's local block space, the blocks there are read, and their collision
 * shapes are projected back to world space through that sub-level's logical pose. Scanned blocks
 * are cached by sub-level id and local position, so sample, collisionBoxes and destination reuse
 * one scan until refresh clears it, and cached boxes keep the pose of scan time. A null from the
 * shared cells scan means a sub-level could not be read; sample turns it into a barrier.
 */
package com.dalbenia.edenpower.impl.compat;

import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingPoint;
import com.dalbenia.edenpower.impl.server.skills.active.PhasingPath;
import com.dalbenia.edenpower.impl.server.skills.active.PhasingPlacement;
import com.dalbenia.edenpower.impl.server.skills.active.PhasingShipGeometry;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Sable 存在时的几何边界。
 *
 * <p>子级方块的扫描结果按子级与局部坐标缓存，直到 {@link #refresh()} 清空。
 */
final class PhasingSableBridge extends PhasingSable {
    /**
     * Cache key; the sub-level UUID keeps equal local positions on different sub-levels apart.
     */
    private record Key(UUID ship, BlockPos local) {
    }

    /**
     * barrier and unsafe come from the PhasingPlacement tags; cube, the projected full block, is
     * built only when one of them is set and is null otherwise.
     */
    private record Cell(SubLevel ship, boolean barrier, boolean unsafe, PhasingShipGeometry.Box cube,
                        List<PhasingShipGeometry.Box> parts) {
    }

    private final Map<Key, Cell> cells = new HashMap<>();

    PhasingSableBridge(ServerPlayer player) {
        super(player);
    }

    @Override
    public void refresh() {
        cells.clear();
    }

    @Override
    public boolean queryable(AABB box) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(player.serverLevel());
        if (container == null) {
            return true;
        }
        // Walks every chunk column under the box, for example minX 10.5 to maxX 20.2 gives chunk X
        // 0 to 1; any column inside the container's bounds makes the box unqueryable.
        for (int chunkX = Mth.floor(box.minX) >> 4; chunkX <= Mth.floor(box.maxX) >> 4; chunkX++) {
            for (int chunkZ = Mth.floor(box.minZ) >> 4; chunkZ <= Mth.floor(box.maxZ) >> 4; chunkZ++) {
                if (container.inBounds(chunkX, chunkZ)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public PhasingPath.Sample sample(AABB body) {
        // The 0.05 vertical padding brings in blocks just under the feet; a null result means an
        // unreadable or oversized sub-level and counts as a barrier.
        List<Cell> overlap = cells(body.inflate(0, 0.05, 0));
        if (overlap == null) {
            return PhasingPath.Sample.BARRIER;
        }
        boolean wall = false;
        boolean unsafe = false;
        AABB feet = body.setMinY(body.minY - 0.05);
        for (Cell cell : overlap) {
            // A barrier cube touching the body ends the scan at once; otherwise wall outranks
            // unsafe, and parts are not checked again once a wall is found.
            if (cell.barrier && cell.cube.intersects(body)) {
                return PhasingPath.Sample.BARRIER;
            }
            if (cell.unsafe && cell.cube.intersects(feet)) {
                unsafe = true;
            }
            if (!wall) {
                for (PhasingShipGeometry.Box part : cell.parts) {
                    if (part.intersects(body)) {
                        wall = true;
                        break;
                    }
                }
            }
        }
        return wall ? PhasingPath.Sample.WALL : unsafe ? PhasingPath.Sample.UNSAFE : PhasingPath.Sample.CLEAR;
    }

    @Override
    public List<AABB> collisionBoxes(AABB move, double height) {
        List<Cell> overlap = cells(move);
        if (overlap == null) return null;
        List<AABB> boxes = new ArrayList<>();
        AABB current = move.setMaxY(move.minY + height);
        for (Cell cell : overlap) for (PhasingShipGeometry.Box part : cell.parts) {
            AABB clearance = part.clearance(current, current.minY);
            if (clearance != null) boxes.add(clearance);
        }
        return boxes;
    }

    private List<Cell> cells(AABB over) {
        List<Cell> overlap = new ArrayList<>();
        for (SubLevelAccess access : SableCompanion.INSTANCE.getAllIntersecting(player.level(),
                new BoundingBox3d(over.inflate(1)))) {
            // Any non-SubLevel or removed sub-level among those intersecting aborts the whole scan
            // with null, discarding cells already found.
            if (!(access instanceof SubLevel ship) || ship.isRemoved()) return null;
            Pose3d pose = ship.logicalPose();
            // The inverse-posed box, padded by one block, is then clamped to the plot's chunk span
            // and the build height; an empty range skips this sub-level.
            AABB sourceBox = PhasingShipGeometry.bounds(over, pose::transformPositionInverse).inflate(1);
            LevelPlot plot = ship.getPlot();
            ChunkPos min = plot.getChunkMin();
            ChunkPos max = plot.getChunkMax();
            int minX = Math.max(Mth.floor(sourceBox.minX), min.getMinBlockX());
            int maxX = Math.min(Mth.floor(sourceBox.maxX), max.getMaxBlockX());
            int minY = Math.max(Mth.floor(sourceBox.minY), player.level().getMinBuildHeight());
            int maxY = Math.min(Mth.floor(sourceBox.maxY), player.level().getMaxBuildHeight() - 1);
            int minZ = Math.max(Mth.floor(sourceBox.minZ), min.getMinBlockZ());
            int maxZ = Math.min(Mth.floor(sourceBox.maxZ), max.getMaxBlockZ());
            if (minX > maxX || minY > maxY || minZ > maxZ) continue;
            // A range over 32768 blocks, for example 33 by 32 by 32, is refused with null instead
            // of scanned.
            if ((long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1) > 32768L) return null;
            for (BlockPos local : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
                // betweenClosed reuses one mutable position, so it is copied before becoming a
                // key.
                BlockPos shipLocal = local.immutable();
                Cell cell = cells.computeIfAbsent(new Key(ship.getUniqueId(), shipLocal), ignored -> cell(ship, shipLocal));
                // Empty cells stay cached to avoid rescans but are not returned.
                if (cell.barrier || cell.unsafe || !cell.parts.isEmpty()) overlap.add(cell);
            }
        }
        return overlap;
    }

    private Cell cell(SubLevel ship, BlockPos local) {
        BlockState state = state(ship, local);
        Pose3d pose = ship.logicalPose();
        boolean barrier = state.is(PhasingPlacement.BLOCKED);
        boolean unsafe = state.is(PhasingPlacement.UNSAFE);
        List<PhasingShipGeometry.Box> parts = new ArrayList<>();
        for (AABB part : state.getCollisionShape(player.level(), local, CollisionContext.empty()).toAabbs()) {
            parts.add(PhasingShipGeometry.Box.project(part.move(local), pose::transformPosition, pose::transformNormal));
        }
        PhasingShipGeometry.Box cube = barrier || unsafe ? PhasingShipGeometry.Box.project(new AABB(local),
                pose::transformPosition, pose::transformNormal) : null;
        return new Cell(ship, barrier, unsafe, cube, parts);
    }

    private BlockState state(SubLevel ship, BlockPos local) {
        LevelPlot plot = ship.getPlot();
        ChunkPos localChunk = new ChunkPos(local);
        // Positions outside the plot or build height, and missing plot chunks, read as air.
        if (!plot.contains(localChunk) || player.level().isOutsideBuildHeight(local)) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = plot.getChunk(plot.toLocal(localChunk));
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(local);
    }

    @Override
    public BlockHitResult clip(ClipContext context) {
        // 本世界射线不做子级投影，子级命中在下方逐个按局部坐标求得后再变换回世界。
        ((ClipContextExtension) context).sable$setDoNotProject(true);
        BlockHitResult nearest = player.serverLevel().clip(context);
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        for (SubLevelAccess access : SableCompanion.INSTANCE.getAllIntersecting(player.level(),
                new BoundingBox3d(new AABB(from, to).inflate(0.01)))) {
            // As in cells, a non-SubLevel or removed sub-level makes the whole clip return null.
            if (!(access instanceof SubLevel ship) || ship.isRemoved()) return null;
            Pose3d pose = ship.logicalPose();
            Vec3 shipFrom = pose.transformPositionInverse(from);
            Vec3 shipTo = pose.transformPositionInverse(to);
            // Blocks along the ship-local segment are clipped against their collision shapes; the
            // miss callback gives null, so a sub-level with no hit is skipped.
            BlockHitResult local = BlockGetter.traverseBlocks(shipFrom, shipTo, ship, (target, cell) -> {
                BlockState state = state(target, cell);
                VoxelShape shape = state.getCollisionShape(player.level(), cell, CollisionContext.empty());
                return shape.clip(shipFrom, shipTo, cell);
            }, target -> null);
            if (local == null) continue;
            Vec3 localHit = pose.transformPosition(local.getLocation());
            // A sub-level hit wins when the world ray missed or its world-space point is nearer to
            // from by squared distance.
            if (nearest.getType() == HitResult.Type.MISS || from.distanceToSqr(localHit) < from.distanceToSqr(nearest.getLocation())) {
                nearest = PhasingShipGeometry.projectHit(local, pose::transformPosition, pose::transformNormal);
            }
        }
        return nearest;
    }

    @Override
    public SoulHomecomingSable.Destination destination(Vec3 world) {
        SoulHomecomingPoint raw = new SoulHomecomingPoint(player.level().dimension().location(), world.x, world.y, world.z,
                player.getYRot(), player.getXRot(), "");
        AABB source = player.getDimensions(Pose.STANDING).makeBoundingBox(world).deflate(1.0e-5);
        // Thin feet slab under the standing box, from 0.08 below to 0.001 above the target y; for
        // y 64 it spans 63.92 to 64.001.
        AABB feet = new AABB(source.minX, world.y - 0.08, source.minZ,
                source.maxX, world.y + 0.001, source.maxZ);
        List<Cell> overlap = cells(feet);
        // The first collision part touching the slab ties the destination to that part's sub-level
        // with the target in ship-local coordinates; no support, or an unreadable scan, gives a
        // null id and local position.
        if (overlap != null) for (Cell cell : overlap) {
            for (PhasingShipGeometry.Box part : cell.parts) if (part.intersects(feet)) {
                return new SoulHomecomingSable.Destination(player.serverLevel(), raw, cell.ship.getUniqueId(),
                        cell.ship.logicalPose().transformPositionInverse(world));
            }
        }
        return new SoulHomecomingSable.Destination(player.serverLevel(), raw, null, null);
    }

    @Override
    public void beforeTeleport(SoulHomecomingSable.Destination destination) {
        // Fall distance is saved and put back around the shared hook, so the bridged move leaves
        // it as it was; afterTeleport does the same.
        float fallDistance = player.fallDistance;
        SoulHomecomingSable.beforeTeleport(player, destination);
        player.fallDistance = fallDistance;
    }

    @Override
    public void afterTeleport(SoulHomecomingSable.Destination destination) {
        float fallDistance = player.fallDistance;
        SoulHomecomingSable.afterTeleport(player, destination);
        player.fallDistance = fallDistance;
    }
}
