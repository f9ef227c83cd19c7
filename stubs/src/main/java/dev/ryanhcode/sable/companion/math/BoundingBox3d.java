// Stand-in for Sable's BoundingBox3d: only the members this project calls.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.AABB;

public class BoundingBox3d {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox3d(AABB box) {
        minX = box.minX;
        minY = box.minY;
        minZ = box.minZ;
        maxX = box.maxX;
        maxY = box.maxY;
        maxZ = box.maxZ;
    }
}
