/*
 * Clips against sub-levels in the poses the player sees and converts block hits into world
 * coordinates. On a client with a valid partial, the clip runs with the interpolated render pose
 * of each sub-level pushed as a pose supplier.
 */
package com.dalbenia.edenpower.impl.compat;

import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.LevelPoseProviderExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class SpellRaycastSableBridge {
    private SpellRaycastSableBridge() {
    }

    static SpellRaycast.Contact clip(Level level, ClipContext context, float partial) {
        LevelPoseProviderExtension provider = level instanceof LevelPoseProviderExtension extension ? extension : null;
        // Render poses apply only client-side, with a finite partial of 0 or more. Larger values
        // are clamped to 1 below.
        boolean render = level.isClientSide() && provider != null && Float.isFinite(partial) && partial >= 0.0F;
        if (render) {
            provider.sable$pushPoseSupplier(sub -> sub instanceof ClientSubLevel client
                    ? client.renderPose(Math.min(1.0F, partial))
                    : sub.logicalPose());
        }
        // Popping in finally keeps the pose supplier stack balanced even if clip throws.
        try {
            var raw = level.clip(context);
            return new SpellRaycast.Contact(raw, worldLocation(level, raw));
        } finally {
            if (render) provider.sable$popPoseSupplier();
        }
    }

    /**
     * A block hit inside a sub-level that is not removed is transformed by that sub-level's pose.
     * Any other point is returned unchanged.
     */
    static Vec3 worldLocation(Level level, HitResult hit) {
        return SpellRaycast.blockLocation(hit, point -> {
            var container = SableCompanion.INSTANCE.getContaining(level, point);
            if (container instanceof SubLevel sub && !sub.isRemoved()) {
                // Asks the level's pose provider when there is one, so a call from clip still sees
                // the pushed supplier. Otherwise it uses the logical pose.
                var pose = level instanceof LevelPoseProviderExtension provider ? provider.sable$getPose(sub) : sub.logicalPose();
                return pose.transformPosition(point);
            }
            return point;
        });
    }
}
