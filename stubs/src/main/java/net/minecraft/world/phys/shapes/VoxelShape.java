// Stand-in for Minecraft's VoxelShape: only the members this project calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape as the list of its boxes; Shapes makes them. */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = boxes;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public VoxelShape move(double x, double y, double z) {
        return new VoxelShape(boxes.stream().map(b -> b.move(x, y, z)).toList());
    }

    public double max(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) max = Math.max(max, axis == Direction.Axis.X ? b.maxX : axis == Direction.Axis.Y ? b.maxY : b.maxZ);
        return max;
    }

    /** Where the segment first meets this shape placed at pos, or null. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (AABB local : boxes) {
            AABB b = local.move(pos);
            // Minecraft tests and reports the inside hit at a point a thousandth of the way along
            // the segment, and returns null when the segment's squared length is under 1.0E-7.
            if (b.contains(from)) return new BlockHitResult(from, Direction.getNearest(to.x - from.x, to.y - from.y, to.z - from.z).getOpposite(), pos, true);
            Vec3 p = b.clip(from, to).orElse(null);
            if (p == null || from.distanceToSqr(p) >= bestDistance) continue;
            bestDistance = from.distanceToSqr(p);
            Direction face = p.x <= b.minX + 1.0E-7 ? Direction.WEST : p.x >= b.maxX - 1.0E-7 ? Direction.EAST
                    : p.y <= b.minY + 1.0E-7 ? Direction.DOWN : p.y >= b.maxY - 1.0E-7 ? Direction.UP
                    : p.z <= b.minZ + 1.0E-7 ? Direction.NORTH : Direction.SOUTH;
            best = new BlockHitResult(p, face, pos, false);
        }
        return best;
    }
}
