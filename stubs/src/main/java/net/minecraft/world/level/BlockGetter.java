// Stand-in for Minecraft's BlockGetter: only the members this project calls.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    default int getLightEmission(BlockPos pos) {
        return getBlockState(pos).getLightEmission();
    }

    /** Ends at the first block of the context's kind, taken as a full cube, on the way from its start to its end. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        Vec3 back = from.subtract(to);
        Direction facing = Direction.getNearest(back.x, back.y, back.z);
        return traverseBlocks(from, to, context, (ctx, pos) -> {
            // A hit here stops the ray in the whole cell, fluids included, while Minecraft clips
            // against the block's real shape and the fluid's own shape and keeps the nearer hit.
            if (!ctx.hits(getBlockState(pos))) return null;
            AABB cell = new AABB(pos);
            if (cell.contains(from)) return new BlockHitResult(from, facing, pos, true);
            Vec3 at = cell.clip(from, to).orElse(from);
            // The face is the one nearest the hit point rather than the one crossed, so at an edge
            // or corner it can differ from Minecraft's.
            return new BlockHitResult(at, face(at, pos), pos, false);
        }, ctx -> BlockHitResult.miss(to, facing, BlockPos.containing(to)));
    }

    /** Visits the cells the segment passes through, in order, until the tester answers non-null. */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> tester, Function<C, T> onFail) {
        if (from.equals(to)) return onFail.apply(context);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double stepX = sx == 0 ? Double.MAX_VALUE : sx / dx, stepY = sy == 0 ? Double.MAX_VALUE : sy / dy,
                stepZ = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = stepX * (sx > 0 ? 1 - (from.x - x) : from.x - x);
        double ty = stepY * (sy > 0 ? 1 - (from.y - y) : from.y - y);
        double tz = stepZ * (sz > 0 ? 1 - (from.z - z) : from.z - z);
        T result = tester.apply(context, new BlockPos(x, y, z));
        while (result == null && (tx <= 1 || ty <= 1 || tz <= 1)) {
            if (tx < ty && tx < tz) {
                x += sx;
                tx += stepX;
            } else if (ty < tz) {
                y += sy;
                ty += stepY;
            } else {
                z += sz;
                tz += stepZ;
            }
            result = tester.apply(context, new BlockPos(x, y, z));
        }
        return result != null ? result : onFail.apply(context);
    }

    /** The face of the cell at pos nearest to a point on its surface. */
    private static Direction face(Vec3 at, BlockPos pos) {
        double[] d = {at.x - pos.getX(), pos.getX() + 1 - at.x, at.y - pos.getY(), pos.getY() + 1 - at.y, at.z - pos.getZ(), pos.getZ() + 1 - at.z};
        Direction[] faces = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
        int best = 0;
        for (int i = 1; i < 6; i++) if (Math.abs(d[i]) < Math.abs(d[best])) best = i;
        return faces[best];
    }
}
