package com.dalbenia.edenpower.impl.client.animation;

import goblinbob.mobends.lib.math.Quaternion;
import goblinbob.mobends.lib.math.SmoothOrientation;

/**
 * 骨骼朝向的读取与混合：target 是 Mo' Bends 本帧为骨骼算出的目标朝向，blend 把骨骼
 * 设为两个朝向之间的球面插值。
 */
public final class PoseOrientation {
    private PoseOrientation() {
    }

    /** The orientation Mo' Bends animated the bone toward this frame; blend overwrites it. */
    public static Quaternion target(SmoothOrientation bone) {
        return bone.getEnd();
    }

    public static void blend(SmoothOrientation bone, Quaternion from, Quaternion to, float weight) {
        blend(bone, from, to, weight, 0.0F);
    }

    /**
     * Sets the bone, target and drawn alike, to the spherical interpolation from {@code from}
     * (weight 0) to {@code to} (weight 1), clamped. {@code to} is negated when the dot product
     * falls below {@code flipBelow}, so the turn takes the shorter way round.
     */
    public static void blend(SmoothOrientation bone, Quaternion from, Quaternion to, float weight, float flipBelow) {
        float t = Math.max(0.0F, Math.min(1.0F, weight));
        float tx = to.x, ty = to.y, tz = to.z, tw = to.w;
        float dot = from.x * tx + from.y * ty + from.z * tz + from.w * tw;
        if (dot < flipBelow) {
            tx = -tx;
            ty = -ty;
            tz = -tz;
            tw = -tw;
            dot = -dot;
        }
        float a, b;
        if (dot > 0.9995F) {
            // Nearly the same rotation: a plain lerp avoids dividing by a vanishing sine.
            a = 1.0F - t;
            b = t;
        } else {
            double theta = Math.acos(Math.min(1.0F, dot));
            double sin = Math.sin(theta);
            a = (float) (Math.sin((1.0F - t) * theta) / sin);
            b = (float) (Math.sin(t * theta) / sin);
        }
        float x = a * from.x + b * tx, y = a * from.y + b * ty, z = a * from.z + b * tz, w = a * from.w + b * tw;
        float length = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        if (length > 0.0F) {
            x /= length;
            y /= length;
            z /= length;
            w /= length;
        }
        bone.set(x, y, z, w).finish();
    }
}
