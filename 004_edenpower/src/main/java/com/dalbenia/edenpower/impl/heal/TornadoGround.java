/*
 * Finds where a tornado can stand and move, using block collision shapes and fluid surfaces.
 * Heights come from ground(), which scans a vertical band around the current height and takes the
 * highest block top or fluid surface in it. It fails if any box in the band rises above the band's
 * top. clearCore() checks that the 0.28-radius, 1.8-high core fits at a point, and sweep() checks
 * the space between two points. start(), step() and descend() chain these checks to choose a spawn
 * point, walk sideways and drop down. Each collision or ray check first requires the chunks it
 * touches to be loaded and inside the world border.
 */
package com.dalbenia.edenpower.impl.heal;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * 旋风在方块网格上的平滑高度采样。支撑面允许同列连续穿过至一格高，
 * 但行走核心在整段和终点必须完整净空；普通高侧墙始终阻断。
 */
public final class TornadoGround {

    /**
     * Slack that lifts core boxes off floors, lowers them from ceilings and widens the support
     * band, so a surface lying exactly on a boundary neither blocks nor is missed.
     */
    private static final double EPS = 0.002;
    /**
     * Largest rise one ground search may climb; also the extra margin for chunk checks and the
     * height of the raised sweep in start().
     */
    private static final double STEP_HEIGHT = 1.0;
    /**
     * Half-width and height of the box that must stay free of block collisions wherever the
     * tornado stands.
     */
    private static final double CORE_RADIUS = 0.28;
    private static final double CORE_HEIGHT = 1.8;

    private TornadoGround() {
    }

    /**
     * A resolved position; supported is false when no surface was found in the band and the height
     * simply fell to the band's bottom.
     */
    public record Placement(Vec3 point, boolean supported) {
    }

    /**
     * Horizontal unit vector the caster faces, with pitch ignored: yaw 0 gives (0, 0, 1) and yaw
     * 90 gives (-1, 0, 0).
     */
    public static Vec3 direction(Entity caster) {
        double yaw = Math.toRadians(caster.getYRot());
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /**
     * Pads the box by one block on each horizontal side before mapping it to chunk columns, e.g.
     * minX 15.5 and maxX 16.2 cover chunks 0 through 1. All of those chunks must be present, and
     * the unpadded box must lie inside the world border.
     */
    public static boolean loaded(Level level, AABB box) {
        int minChunkX = Mth.floor(box.minX - 1) >> 4;
        int maxChunkX = Mth.floor(box.maxX + 1) >> 4;
        int minChunkZ = Mth.floor(box.minZ - 1) >> 4;
        int maxChunkZ = Mth.floor(box.maxZ + 1) >> 4;
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                if (!level.hasChunk(x, z)) {
                    return false;
                }
            }
        }
        return level.getWorldBorder().isWithinBounds(box);
    }

    public static AABB bounds(Vec3 point, double radius, double height) {
        return new AABB(point.x - radius, point.y, point.z - radius,
                point.x + radius, point.y + height, point.z + radius);
    }

    /**
     * Picks the spawn point two blocks ahead of the caster at feet height. If the core does not
     * fit there, the ground up to one block above the feet is tried, and that point must itself
     * fit. The caster must then be able to sweep to the point, first level at feet height and
     * otherwise one block higher to pass a low obstacle. Either way the returned point keeps its
     * resolved height. Null means no usable point.
     */
    @Nullable
    public static Vec3 start(Level level, Entity caster, Vec3 forward) {
        Vec3 origin = caster.position();
        Vec3 point = origin.add(forward.scale(2.0));
        if (!stationary(level, caster, point)) {
            Placement safe = ground(level, caster, point.x, point.z, origin.y, 0, STEP_HEIGHT);
            if (safe == null || !stationary(level, caster, safe.point())) {
                return null;
            }
            point = safe.point();
        }
        if (sweep(level, caster, origin, point)) {
            return point;
        }
        Vec3 elevated = origin.add(0, STEP_HEIGHT, 0);
        Vec3 elevatedPoint = new Vec3(point.x, elevated.y, point.z);
        return sweep(level, caster, elevated, elevatedPoint) ? point : null;
    }

    /**
     * Only checks that the core fits at the point; no ground is required beneath it.
     */
    public static boolean stationary(Level level, Entity entity, Vec3 point) {
        return clearCore(level, entity, point);
    }

    /**
     * Walks toward (x, z) in substeps of at most 0.15 blocks, e.g. 0.5 blocks gives ceil(3.33) = 4
     * substeps of 0.125. Each substep resolves ground from the last accepted height, may rise up
     * to one block but never drops, and must keep the core clear and the sweep open. The first
     * failing substep ends the walk, so the result is the farthest reachable point, possibly from
     * itself. Supported is true if any accepted substep stood on a surface.
     */
    public static Placement step(Level level, Entity entity, Vec3 from, double x, double z) {
        double distance = Math.hypot(x - from.x, z - from.z);
        int steps = Math.max(1, (int) Math.ceil(distance / 0.15));
        Vec3 current = from;
        boolean supported = false;
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            Placement next = ground(level, entity, Mth.lerp(t, from.x, x), Mth.lerp(t, from.z, z),
                    current.y, 0, STEP_HEIGHT);
            if (next == null || !clearCore(level, entity, next.point())
                    || !sweep(level, entity, current, next.point())) {
                break;
            }
            current = next.point();
            supported |= next.supported();
        }
        return new Placement(current, supported);
    }

    /**
     * Drops straight down by up to distance blocks onto the highest surface in that range, or the
     * full distance if there is none. Returns null when the landing core is blocked, or when the
     * height changed and the column between is blocked.
     */
    @Nullable
    public static Placement descend(Level level, Entity entity, Vec3 from, double distance) {
        Placement next = ground(level, entity, from.x, from.z, from.y, distance, 0);
        if (next == null || !clearCore(level, entity, next.point())) {
            return null;
        }
        // A point that did not move needs no sweep; equals compares exact coordinates.
        if (!next.point().equals(from) && !sweep(level, entity, from, next.point())) {
            return null;
        }
        return next;
    }

    /**
     * Resolves the surface height at (x, z) within the band from y - descent to y + ascent. Any
     * collision box in the band whose top rises above the band counts as a wall and returns null.
     * Otherwise the highest block top or fluid surface in the band wins. Example: at y 64 with
     * ascent 1, a slab top at 64.5 gives 64.5, while a block reaching 66 fails.
     */
    @Nullable
    private static Placement ground(Level level, Entity entity, double x, double z, double y,
                                    double descent, double ascent) {
        // The chunk check covers one extra block below the band, plus the full core and one block
        // above it.
        AABB search = new AABB(x - CORE_RADIUS, y - descent - STEP_HEIGHT, z - CORE_RADIUS,
                x + CORE_RADIUS, y + ascent + CORE_HEIGHT + STEP_HEIGHT, z + CORE_RADIUS);
        if (!loaded(level, search)) {
            return null;
        }
        AABB support = new AABB(x - CORE_RADIUS, y - descent - EPS, z - CORE_RADIUS,
                x + CORE_RADIUS, y + ascent + EPS, z + CORE_RADIUS);
        double target = Double.NEGATIVE_INFINITY;
        for (VoxelShape shape : level.getBlockCollisions(entity, support)) {
            for (AABB box : shape.toAabbs()) {
                if (!box.intersects(support)) {
                    continue;
                }
                if (box.maxY > y + ascent + EPS) {
                    return null;
                }
                // A small tolerance keeps a top lying exactly at the band bottom despite rounding.
                if (box.maxY >= y - descent - 1.0e-9) {
                    target = Math.max(target, box.maxY);
                }
            }
        }
        // Block positions touched by the band; EPS is taken off max X and Z so a band ending on a
        // block boundary does not pull in the next block.
        for (BlockPos pos : BlockPos.betweenClosed(
                Mth.floor(support.minX), Mth.floor(support.minY), Mth.floor(support.minZ),
                Mth.floor(support.maxX - EPS), Mth.floor(support.maxY), Mth.floor(support.maxZ - EPS))) {
            FluidState fluid = level.getFluidState(pos);
            if (fluid.isEmpty()) {
                continue;
            }
            // World height of the fluid surface; fluids only supply candidates and never cause a
            // null, unlike collision boxes above the band.
            double surface = pos.getY() + fluid.getHeight(level, pos);
            if (surface >= y - descent - 1.0e-9 && surface <= y + ascent + EPS) {
                target = Math.max(target, surface);
            }
        }
        // With no candidate the target stays negative infinity, and the height falls to the band
        // bottom, unsupported; the result is then clamped to the lowest buildable height.
        boolean supported = Double.isFinite(target);
        double resolved = supported ? target : y - descent;
        return new Placement(new Vec3(x, Math.max(level.getMinBuildHeight(), resolved), z), supported);
    }

    /**
     * Rejects points whose core would leave the buildable height range or touch unloaded chunks.
     * The tested box is shortened by EPS at both ends, so resting exactly on a floor or under a
     * ceiling is allowed.
     */
    private static boolean clearCore(Level level, Entity entity, Vec3 p) {
        if (p.y < level.getMinBuildHeight() || p.y + CORE_HEIGHT >= level.getMaxBuildHeight()
                || !loaded(level, bounds(p, CORE_RADIUS, CORE_HEIGHT))) {
            return false;
        }
        AABB core = new AABB(p.x - CORE_RADIUS, p.y + EPS, p.z - CORE_RADIUS,
                p.x + CORE_RADIUS, p.y + CORE_HEIGHT - EPS, p.z + CORE_RADIUS);
        return level.noBlockCollision(entity, core);
    }

    /**
     * Tests the path between two core positions with boxes rather than a ray. The horizontal box
     * spans both footprints at the higher of the two heights. The climb box is a column at the
     * lower end (a when rising, b when falling) and tops out at the higher core's top. It starts
     * from the landing floor when falling and from the raised height when rising. Level moves test
     * only the horizontal box, purely vertical moves only the column, and other moves both.
     */
    private static boolean sweep(Level level, Entity entity, Vec3 a, Vec3 b) {
        double bodyY = Math.max(a.y, b.y);
        if (!loaded(level, bounds(a, CORE_RADIUS, CORE_HEIGHT).minmax(bounds(b, CORE_RADIUS, CORE_HEIGHT)))) {
            return false;
        }
        AABB horizontal = new AABB(
                Math.min(a.x, b.x) - CORE_RADIUS, bodyY + EPS,
                Math.min(a.z, b.z) - CORE_RADIUS, Math.max(a.x, b.x) + CORE_RADIUS,
                bodyY + CORE_HEIGHT - EPS, Math.max(a.z, b.z) + CORE_RADIUS);
        Vec3 vertical = b.y > a.y ? a : b;
        double bottom = b.y > a.y ? bodyY + EPS : b.y + EPS;
        AABB climb = new AABB(vertical.x - CORE_RADIUS, bottom, vertical.z - CORE_RADIUS,
                vertical.x + CORE_RADIUS, bodyY + CORE_HEIGHT - EPS, vertical.z + CORE_RADIUS);
        if (a.y == b.y) {
            return level.noBlockCollision(entity, horizontal);
        }
        if (a.x == b.x && a.z == b.z) {
            return level.noBlockCollision(entity, climb);
        }
        return level.noBlockCollision(entity, horizontal) && level.noBlockCollision(entity, climb);
    }

    /**
     * True when a block-collision ray between the points hits nothing; fluids are ignored, and
     * unloaded or out-of-border spans count as not visible.
     */
    public static boolean visible(Level level, Entity context, Vec3 from, Vec3 to) {
        if (!loaded(level, new AABB(from, to))) {
            return false;
        }
        BlockHitResult hit = level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, context));
        return hit.getType() == HitResult.Type.MISS;
    }
}
