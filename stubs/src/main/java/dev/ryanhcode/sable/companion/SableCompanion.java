// Stand-in for Sable's SableCompanion: only the members this project calls.
package dev.ryanhcode.sable.companion;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class SableCompanion {
    public static final SableCompanion INSTANCE = new SableCompanion();

    private SableCompanion() {
    }

    /** The sub-level whose plot holds this position, if any. */
    public SubLevelAccess getContaining(Level level, Vec3 position) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return null;
        ChunkPos chunk = new ChunkPos(BlockPos.containing(position));
        for (SubLevel sub : container.getAllSubLevels()) {
            if (sub.getPlot().contains(chunk)) return sub;
        }
        return null;
    }

    /** Sub-levels whose plot, placed in the world by their pose, overlaps the box. */
    public Iterable<SubLevelAccess> getAllIntersecting(Level level, BoundingBox3d box) {
        List<SubLevelAccess> result = new ArrayList<>();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return result;
        for (SubLevel sub : container.getAllSubLevels()) {
            LevelPlot plot = sub.getPlot();
            double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
            double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (int corner = 0; corner < 8; corner++) {
                Vector3d p = sub.logicalPose().transformPosition(new Vector3d(
                        (corner & 1) == 0 ? plot.getChunkMin().getMinBlockX() : plot.getChunkMax().getMaxBlockX() + 1,
                        (corner & 2) == 0 ? level.getMinBuildHeight() : level.getMaxBuildHeight(),
                        (corner & 4) == 0 ? plot.getChunkMin().getMinBlockZ() : plot.getChunkMax().getMaxBlockZ() + 1));
                min[0] = Math.min(min[0], p.x); min[1] = Math.min(min[1], p.y); min[2] = Math.min(min[2], p.z);
                max[0] = Math.max(max[0], p.x); max[1] = Math.max(max[1], p.y); max[2] = Math.max(max[2], p.z);
            }
            if (min[0] <= box.maxX && max[0] >= box.minX && min[1] <= box.maxY && max[1] >= box.minY
                    && min[2] <= box.maxZ && max[2] >= box.minZ) result.add(sub);
        }
        return result;
    }

    /** Entities ride sub-levels only through Sable's entity mixins, which are not here. */
    public SubLevelAccess getTrackingSubLevel(Entity entity) {
        return null;
    }
}
