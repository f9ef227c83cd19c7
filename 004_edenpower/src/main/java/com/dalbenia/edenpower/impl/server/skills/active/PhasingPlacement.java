/*
 * Finds where a player can land when phasing along a look direction, checking both world blocks
 * and ship geometry through PhasingSable. The constructor records the player's position and
 * standing box once, and every later sample moves that box by its offset from the recorded origin,
 * so one instance serves a single attempt from a single spot. find first asks PhasingWallSearch
 * for an exit past a wall, passing sample, collisionBoxes and accepts as callbacks; only when that
 * returns null does it run the reverse-ray search through PhasingTeleport and mark the result as a
 * fallback. queryable and loaded gate world reads on build height, world border, loaded chunks and
 * ship readiness.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.compat.PhasingSable;
import com.dalbenia.edenpower.impl.server.skills.active.PhasingPath.Sample;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Finds landing positions for the phasing skill in the world and on Sable ships. */
public final class PhasingPlacement {
    /**
     * Any block with this tag inside the body's block footprint makes a sample a BARRIER, which
     * ends the path scan at that point.
     */
    public static final TagKey<Block> BLOCKED = TagKey.create(
            Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("eden_power", "phasing_blocked"));

    /**
     * Checked down to 0.05 below the feet, so standing on a block with this tag also makes the
     * sample UNSAFE.
     */
    public static final TagKey<Block> UNSAFE = TagKey.create(
            Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("eden_power", "phasing_unsafe_landing"));

    private final ServerPlayer player;

    private final ServerLevel world;

    private final Vec3 origin;

    private final AABB body;

    private final PhasingSable ships;

    public PhasingSable ships() {
        return this.ships;
    }

    public void refresh() {
        this.ships.refresh();
    }

    public PhasingPlacement(final ServerPlayer player) {
        this.player = player;
        this.world = player.serverLevel();
        this.origin = player.position();
        // The box is shrunk by a tiny margin on every side, so samples test a body marginally
        // smaller than the player's real one.
        this.body = player.getDimensions(Pose.STANDING).makeBoundingBox(this.origin).deflate(1.0E-5);
        this.ships = PhasingSable.create(player);
    }

    /**
     * fallback is true when the position came from the reverse-ray teleport search rather than
     * from wall traversal.
     */
    public record Landing(Vec3 position, boolean fallback) {}

    public Landing find(final Vec3 direction, final double requestedRange) {
        // A zero-length or non-finite direction cannot be normalized, so no landing is returned.
        if (!finite(direction) || direction.lengthSqr() < 1.0E-8) return null;
        double range = PhasingPath.safeRange(requestedRange);
        // safeRange turns NaN or infinite ranges into 0, so those, like any range under half a
        // block, return null here.
        if (range < .5) return null;
        final Vec3 look = direction.normalize();
        // Prefer ordinary wall traversal. Use the reverse-ray teleport search only when no wall
        // exit is found within range.
        Vec3 exit = PhasingWallSearch.find(
                this.origin, this.player.getEyePosition(), look, range, this.body, PhasingPath.Mode.FARTHEST,
                this::sample, this::collisionBoxes, point -> this.accepts(point, range));
        if (exit != null) return new Landing(exit, false);
        final Vec3 fallback = this.findTeleport(look, range);
        return fallback == null ? null : new Landing(fallback, true);
    }

    /**
     * Returning null makes PhasingWallSearch keep the sample as a WALL instead of trying to fit
     * the body around it.
     */
    private List<AABB> collisionBoxes(final AABB search) {
        // The vertical extent is clamped to build height first, so a search box poking above or
        // below the world is trimmed rather than rejected outright.
        final AABB bounded = search.setMinY(Math.max(search.minY, this.world.getMinBuildHeight()))
                .setMaxY(Math.min(search.maxY, this.world.getMaxBuildHeight()));
        if (!this.queryable(bounded) || !this.loaded(bounded.inflate(1))) return null;
        final ArrayList<AABB> boxes = new ArrayList<>();
        for (final VoxelShape shape : this.world.getBlockCollisions(this.player, bounded)) boxes.addAll(shape.toAabbs());
        // Ship boxes are queried with the body's height; a null from the ship side also aborts the
        // whole list.
        final List<AABB> shipBoxes = this.ships.collisionBoxes(bounded, this.body.getYsize());
        if (shipBoxes == null) return null;
        boxes.addAll(shipBoxes);
        return boxes;
    }

    /**
     * Walks from the eye along look in 0.125 steps while the box from the eye to each point, grown
     * by one block, stays queryable; safeEnd is the last such point. A range of 10 gives 80 steps.
     * An end under half a block away (squared distance below 0.25) returns null; otherwise the
     * first collider hit up to it seeds PhasingTeleport.solve.
     */
    private Vec3 findTeleport(final Vec3 look, final double range) {
        Vec3 eye = this.player.getEyePosition();
        Vec3 safeEnd = eye;
        final int steps = (int) Math.ceil(range / .125);
        for (int i = 1; i <= steps; i++) {
            final Vec3 point = eye.add(look.scale(Math.min(range, i * .125)));
            if (!this.queryable(new AABB(eye, point).inflate(1))) break;
            safeEnd = point;
        }
        if (safeEnd.distanceToSqr(eye) < .25) return null;
        final BlockHitResult hit = this.clip(eye, safeEnd);
        if (hit == null) return null;
        return PhasingTeleport.solve(eye, look, range, this.body.getXsize(), this.body.getYsize(), hit, this::clip,
                point -> this.accepts(point, range));
    }

    /**
     * Non-finite or unqueryable endpoints give null, which PhasingTeleport treats as an obstructed
     * ray; queryable rays go through the ship layer's clip, with collider shapes and fluids
     * ignored.
     */
    private BlockHitResult clip(final Vec3 from, final Vec3 to) {
        if (!finite(from) || !finite(to) || !this.queryable(new AABB(from, to).inflate(.01))) return null;
        return this.ships.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this.player));
    }

    /**
     * Unlike loaded alone, this also demands that the box stays within build height and the world
     * border.
     */
    private boolean queryable(final AABB box) {
        return box.minY >= this.world.getMinBuildHeight() && box.maxY <= this.world.getMaxBuildHeight()
                && insideBorder(box, this.world.getWorldBorder().getMinX(), this.world.getWorldBorder().getMaxX(),
                this.world.getWorldBorder().getMinZ(), this.world.getWorldBorder().getMaxZ())
                && this.loaded(box);
    }

    /**
     * Checks run in priority order, so BARRIER outranks WALL, WALL outranks UNSAFE and UNSAFE
     * outranks CLEAR.
     */
    public Sample sample(final Vec3 position) {
        if (!finite(position)) return Sample.BARRIER;
        final AABB box = this.body.move(position.subtract(this.origin));
        if (box.minY < this.world.getMinBuildHeight() || box.maxY > this.world.getMaxBuildHeight()
                || !insideBorder(box, this.world.getWorldBorder().getMinX(), this.world.getWorldBorder().getMaxX(),
                this.world.getWorldBorder().getMinZ(), this.world.getWorldBorder().getMaxZ())
                || !this.loaded(box.inflate(1)))
            return Sample.BARRIER;
        for (final BlockPos pos : BlockPos.betweenClosed(
                Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ)))
            if (this.world.getBlockState(pos).is(BLOCKED)) return Sample.BARRIER;
        final Sample shipSample = this.ships.sample(box);
        if (shipSample == Sample.BARRIER) return shipSample;
        // Block collision or a ship wall counts as WALL; a collision that noCollision finds but
        // noBlockCollision does not only makes the spot UNSAFE.
        if (!this.world.noBlockCollision(this.player, box) || shipSample == Sample.WALL) return Sample.WALL;
        if (!this.world.noCollision(this.player, box) || shipSample == Sample.UNSAFE) return Sample.UNSAFE;
        for (final BlockPos pos : BlockPos.betweenClosed(
                Mth.floor(box.minX), Mth.floor(box.minY - .05), Mth.floor(box.minZ),
                Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ))) {
            final BlockState state = this.world.getBlockState(pos);
            if (state.is(UNSAFE)) return Sample.UNSAFE;
        }
        return Sample.CLEAR;
    }

    /**
     * The destination must be in range and CLEAR, and each point on the straight line from the
     * origin, spaced at most 0.125 apart, must not be a BARRIER; WALL and UNSAFE points in between
     * are allowed. A 3-block move checks 24 points.
     */
    public boolean accepts(final Vec3 destination, final double range) {
        if (!withinRange(this.origin, destination, range) || this.sample(destination) != Sample.CLEAR) return false;
        final Vec3 offset = destination.subtract(this.origin);
        final int steps = Math.max(1, (int) Math.ceil(offset.length() / .125));
        for (int i = 1; i <= steps; i++)
            if (this.sample(this.origin.add(offset.scale(i / (double) steps))) == Sample.BARRIER) return false;
        return true;
    }

    /**
     * Block coordinates shifted right by 4 give chunk coordinates, so a box from x -1 to 17 checks
     * chunk columns -1, 0 and 1.
     */
    private boolean loaded(final AABB box) {
        if (!this.ships.queryable(box)) return false;
        for (int x = Mth.floor(box.minX) >> 4; x <= Mth.floor(box.maxX) >> 4; x++)
            for (int z = Mth.floor(box.minZ) >> 4; z <= Mth.floor(box.maxZ) >> 4; z++)
                if (!this.world.hasChunk(x, z)) return false;
        return true;
    }

    /** Whether the box lies fully inside the given horizontal bounds. */
    static boolean insideBorder(final AABB box, final double minX, final double maxX,
                                final double minZ, final double maxZ) {
        return box.minX >= minX && box.maxX <= maxX && box.minZ >= minZ && box.maxZ <= maxZ;
    }

    /** Rejects non-finite endpoints, moves shorter than half a block and moves beyond the range. */
    static boolean withinRange(final Vec3 origin, final Vec3 destination, final double range) {
        if (!finite(origin) || !finite(destination)) return false;
        final double squared = origin.distanceToSqr(destination);
        final double maximum = PhasingPath.safeRange(range);
        // A squared distance of at least 0.25 means a move of at least half a block; the 1.0E-5
        // slack lets a point at exactly the range pass despite rounding.
        return squared >= .25 && squared <= maximum * maximum + 1.0E-5;
    }

    private static boolean finite(final Vec3 v) {
        return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }
}
