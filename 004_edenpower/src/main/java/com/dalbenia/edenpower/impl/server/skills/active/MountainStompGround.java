/*
 * Terrain queries used around the stomp: finding the upward collision face in a block column near
 * a reference height, collecting the plant blocks resting on that face, checking that the column
 * above holds nothing else, and testing an unobstructed line between two points. The tracker uses
 * surface to decide whether a caster is grounded and where a target's feet stand, and visible to
 * require sight from the impact point. clearAbove takes a surface and the list that plants
 * returned for it, because it matches the blocks above, bottom first, against that list.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Server-side terrain checks for {@link MountainStompLogic}. */
public final class MountainStompGround {
    /**
     * top is the world Y where the downward ray met the upward face inside pos, so for a partial
     * shape such as a slab it sits below the block's upper edge.
     */
    public record Surface(BlockPos pos, BlockState state, double top) {}

    /** Upward-facing collision surface found by a vertical ray of 1.3 above and
     * below the reference height, or null (fluid in the column, no surface, or
     * a surface more than 1.25 away from the reference height). */
    public static @Nullable Surface surface(Level level, double x, double z, double referenceY) {
        // Only the X and Z of this position are used below; each scanned block takes its Y from
        // the loop.
        BlockPos column = BlockPos.containing(x, referenceY, z);
        if (!level.hasChunkAt(column)) return null;
        // Scans top-down so the highest face wins, e.g. referenceY 64.5 visits Y 65, 64, 63 and
        // 62.
        for (int y = (int) Math.floor(referenceY + 1.0);
                y >= (int) Math.floor(referenceY - 2.0); y--) {
            BlockPos pos = new BlockPos(column.getX(), y, column.getZ());
            // Positions above or below the world's build limits are skipped.
            if (!level.isInWorldBounds(pos)) continue;
            BlockState state = level.getBlockState(pos);
            // A fluid met before any solid face rejects the whole column; fluid below the first
            // face is never reached.
            if (!state.getFluidState().isEmpty()) return null;
            VoxelShape shape = state.getCollisionShape(level, pos);
            // Blocks without collision, such as air or grass, are passed through.
            if (shape.isEmpty()) continue;
            BlockHitResult hit = shape.clip(new Vec3(x, referenceY + 1.3, z),
                    new Vec3(x, referenceY - 1.3, z), pos);
            // Side or bottom faces, or a miss, keep the scan going downward.
            if (hit == null || hit.getDirection() != Direction.UP) continue;
            double top = hit.getLocation().y;
            // The first upward face decides: if it is too far from the reference, the result is
            // null without looking lower, e.g. reference 64.0 with a face at 64.5 is accepted.
            return Math.abs(top - referenceY) <= 1.25 ? new Surface(pos, state, top) : null;
        }
        return null;
    }

    public record Plant(BlockPos pos, BlockState state) {}

    /** Bushes directly above the surface, keeping double-plant pairs together;
     * empty when the plant cannot be taken whole. */
    public static List<Plant> plants(BlockGetter level, BlockPos ground) {
        // Only the block directly on the surface is examined.
        BlockPos pos = ground.above();
        BlockState state = level.getBlockState(pos);
        if (!isPlant(level, pos, state)) return List.of();
        List<Plant> result = new ArrayList<>();
        if (state.getBlock() instanceof DoublePlantBlock) {
            // An upper half standing alone at this spot yields nothing.
            if (state.getValue(DoublePlantBlock.HALF) != DoubleBlockHalf.LOWER) return List.of();
            BlockPos above = pos.above();
            BlockState upper = level.getBlockState(above);
            // Both halves must be the same block, in the right halves, and each pass isPlant, so
            // half a plant is never returned.
            if (!upper.is(state.getBlock())
                    || upper.getValue(DoublePlantBlock.HALF) != DoubleBlockHalf.UPPER
                    || !isPlant(level, above, upper)) return List.of();
            // Bottom first, and at most two entries; clearAbove depends on this order.
            result.add(new Plant(pos, state));
            result.add(new Plant(above, upper));
        } else result.add(new Plant(pos, state));
        return List.copyOf(result);
    }

    /**
     * Accepts a bush with no block entity, a plain model, no fluid (so waterlogged plants fail)
     * and no collision shape.
     */
    private static boolean isPlant(BlockGetter level, BlockPos pos, BlockState state) {
        return state.getBlock() instanceof BushBlock && !state.hasBlockEntity()
                && state.getRenderShape() == RenderShape.MODEL
                && state.getFluidState().isEmpty()
                && state.getCollisionShape(level, pos).isEmpty();
    }

    /** Nothing but the captured plants may sit above the column up to the
     * tile's apex height. */
    public static boolean clearAbove(BlockGetter level, Surface surface,
            List<Plant> plants, float peak) {
        // Counts plants, the peak and a 0.4 margin, e.g. peak 2.0 with one plant gives ceil(3.4) =
        // 4 blocks: block 1 must equal the plant, blocks 2 to 4 must be air.
        int height = (int) Math.ceil(peak + plants.size() + 0.4);
        for (int i = 1; i <= height; i++) {
            BlockState state = level.getBlockState(surface.pos().above(i));
            if (i <= plants.size()) {
                // Exact state equality, so a plant that changed state since it was captured fails.
                if (!state.equals(plants.get(i - 1).state())) return false;
            } else if (!state.isAir()) {
                return false;
            }
        }
        return true;
    }

    /** True when every chunk along the segment is loaded and no block
     * collider blocks the line between the two points. */
    public static boolean visible(Level level, Vec3 from, Vec3 to,
            @Nullable Entity entity) {
        // Samples every half block, at least once: a 3.2-block segment gives 7 steps and 8 samples
        // including both ends.
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) * 2.0));
        for (int i = 0; i <= steps; i++) {
            Vec3 sample = from.lerp(to, (double) i / steps);
            if (!level.hasChunkAt(BlockPos.containing(sample))) return false;
        }
        // Only collision shapes stop the ray, fluids are ignored, and MISS means nothing was hit.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, entity)).getType() == HitResult.Type.MISS;
    }

    private MountainStompGround() {}
}
