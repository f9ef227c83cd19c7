// Stand-in for Minecraft's WorldBorder: only the members this project calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * A fixed border centred on 0,0, while Minecraft's border can be moved and resized.
 */
public class WorldBorder {
    private final double size = 5.9999968E7;

    public double getMinX() {
        return -size / 2;
    }

    public double getMaxX() {
        return size / 2;
    }

    public double getMinZ() {
        return -size / 2;
    }

    public double getMaxZ() {
        return size / 2;
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    public boolean isWithinBounds(AABB box) {
        return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ();
    }
}
