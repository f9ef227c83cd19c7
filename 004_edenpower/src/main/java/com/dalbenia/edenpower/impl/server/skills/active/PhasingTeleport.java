package com.dalbenia.edenpower.impl.server.skills.active;

import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Finds a fallback standing spot from a ray hit along the look direction. */
public final class PhasingTeleport {
    private PhasingTeleport() {}

    /**
     * First tries the top of the hit block, then walks back from the face toward the eye in
     * 1/8-block steps, looking for a floor.
     */
    public static Vec3 solve(final Vec3 eye, final Vec3 look, final double range, final double width,
                             final double height, final BlockHitResult hit,
                             final BiFunction<Vec3, Vec3, BlockHitResult> clip,
                             final Predicate<Vec3> accepts) {
        Vec3 impact = hit.getLocation();
        final BlockPos block = hit.getBlockPos();
        Vec3 face = impact;
        // MISS is representable and must not be converted into an impossible Direction.
        if (hit.getType() == HitResult.Type.BLOCK) {
            final Vec3i normal = hit.getDirection().getNormal();
            // The side faces are offset by half the width plus 0.01 so the body clears them. A
            // bottom face drops the full height plus 0.01 so the head clears it; a top face lifts
            // only 0.001.
            face = face.add(normal.getX() * (width / 2 + .01),
                    normal.getY() > 0 ? .001 : normal.getY() * (height + .01),
                    normal.getZ() * (width / 2 + .01));
        }

        // Try standing on top of the hit block when a surface lies within three blocks above its base.
        final Vec3 center = Vec3.atBottomCenterOf(block);
        final BlockHitResult ledge = clip.apply(center.add(0, 3, 0), center);
        if (ledge != null && ledge.getType() == HitResult.Type.BLOCK) {
            final Vec3 top = center.add(0, ledge.getLocation().y - center.y + .001, 0);
            // The path from the face up to the top surface and across to it must be unobstructed.
            final Vec3 raisedFace = new Vec3(face.x, top.y + .05, face.z);
            // The top must lie within 3 blocks, plus tolerance, above the block's base.
            if (top.y - block.getY() <= 3.01 && clear(clip, face, raisedFace)
                    && clear(clip, raisedFace, top.add(0, .05, 0)) && accepts.test(top)) return top;
        }

        final int steps = (int) Math.ceil(PhasingPath.safeRange(range) / .125);
        for (int i = 0; i <= steps; i++) {
            final Vec3 probe = face.subtract(look.scale(Math.min(range, i * .125)));
            // Stop once the probe falls behind the eye.
            if (probe.subtract(eye).dot(look) < 0) break;
            // Skip probes the eye cannot see.
            if (!clear(clip, eye, probe)) continue;
            // Look down at most one body height; a null result skips this probe.
            final BlockHitResult floor = clip.apply(probe, probe.add(0, -height, 0));
            if (floor == null || floor.getType() != HitResult.Type.BLOCK) continue;
            final Vec3 feet = floor.getLocation().add(0, .001, 0);
            if (accepts.test(feet)) return feet;
        }
        return null;
    }

    private static boolean clear(final BiFunction<Vec3, Vec3, BlockHitResult> clip, final Vec3 from, final Vec3 to) {
        // Null counts as blocked.
        final BlockHitResult result = clip.apply(from, to);
        return result != null && result.getType() == HitResult.Type.MISS;
    }
}
