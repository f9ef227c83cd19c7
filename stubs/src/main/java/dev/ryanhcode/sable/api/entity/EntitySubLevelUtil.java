// Stand-in for Sable's EntitySubLevelUtil: only the members this project calls.
package dev.ryanhcode.sable.api.entity;

import net.minecraft.world.entity.Entity;

public final class EntitySubLevelUtil {
    private EntitySubLevelUtil() {
    }

    /** Makes the entity's last position its current one, so its jump reads as no movement. */
    public static void setOldPosNoMovement(Entity entity) {
        entity.xo = entity.xOld = entity.getX();
        entity.yo = entity.yOld = entity.getY();
        entity.zo = entity.zOld = entity.getZ();
    }
}
