// Stand-in for Sable's Pose3dc: only the members this project calls.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** A read-only pose: sub-level-local space to world space is turn by orientation, then move by position. */
public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    default Vector3d transformPosition(Vector3d local) {
        return orientation().transform(local).add(position());
    }

    default Vector3d transformPositionInverse(Vector3d world) {
        return orientation().transformInverse(world.sub(position()));
    }

    default Vec3 transformPosition(Vec3 local) {
        return vec(transformPosition(new Vector3d(local.x, local.y, local.z)));
    }

    default Vec3 transformPositionInverse(Vec3 world) {
        return vec(transformPositionInverse(new Vector3d(world.x, world.y, world.z)));
    }

    default Vec3 transformNormal(Vec3 local) {
        return vec(orientation().transform(new Vector3d(local.x, local.y, local.z)));
    }

    default Vec3 transformNormalInverse(Vec3 world) {
        return vec(orientation().transformInverse(new Vector3d(world.x, world.y, world.z)));
    }

    private static Vec3 vec(Vector3d v) {
        return new Vec3(v.x, v.y, v.z);
    }
}
