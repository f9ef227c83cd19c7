/*
 * After Sable's holding chunk map moves a sub-level and saves it, rewrites the server's
 * tracking-point saved data. Each point inside that sub-level is pointed at the storage pointer
 * the method returned. Runs at RETURN, so the new pointer is already known, and the shadowed level
 * selects which dimension's data is loaded.
 */
package com.dalbenia.edenpower.mixin.compat.sable;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.tracking_points.SubLevelTrackingPointSavedData;
import dev.ryanhcode.sable.sublevel.tracking_points.TrackingPoint;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Moves tracking points inside the saved sub-level onto the storage pointer just returned,
 * keeping their local coordinates.
 */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap",
        remap = false)
public abstract class HomecomingStoragePointerMixin {
    /**
     * The holding map's server level, used by getOrLoad to reach this dimension's tracking-point
     * data.
     */
    @Shadow @Final private ServerLevel level;

    @Inject(method = "moveAndSaveSubLevel(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;Ldev/ryanhcode/sable/sublevel/storage/serialization/SubLevelData;Ldev/ryanhcode/sable/sublevel/storage/holding/GlobalSavedSubLevelPointer;Lnet/minecraft/world/level/ChunkPos;)Ldev/ryanhcode/sable/sublevel/storage/holding/GlobalSavedSubLevelPointer;",
            at = @At("RETURN"))
    private void edenPower$syncPointer(ServerSubLevel sub, SubLevelData saved,
                                       GlobalSavedSubLevelPointer old, ChunkPos chunk,
                                       CallbackInfoReturnable<GlobalSavedSubLevelPointer> cir) {
        GlobalSavedSubLevelPointer pointer = cir.getReturnValue();
        // A null result leaves every tracking point unchanged.
        if (pointer == null) return;
        SubLevelTrackingPointSavedData points =
                SubLevelTrackingPointSavedData.getOrLoad(level);
        for (Map.Entry<UUID, TrackingPoint> entry : points.getAllTrackingPoints()) {
            TrackingPoint point = entry.getValue();
            // A point is rewritten only if it is in a sub-level, that sub-level's ID equals the
            // saved data's UUID, and its recorded pointer differs from the new one. Points already
            // on the new pointer are not written again.
            if (point.inSubLevel() && saved.uuid().equals(point.subLevelID())
                    && !pointer.equals(point.lastSavedSubLevelPointer())) {
                // The replacement keeps the sub-level ID and the local point, sets the
                // in-sub-level flag to true, stores the new pointer, and passes null for the last
                // component, so that component's previous value is not carried over.
                points.setTrackingPoint(entry.getKey(), new TrackingPoint(
                        true, point.subLevelID(), pointer, point.point(), null));
            }
        }
    }
}
