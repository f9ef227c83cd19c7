/*
 * Static helpers that place a homecoming rift in the world and compute points on it for rendering,
 * with the outline itself delegated to SoulHomecomingRiftShape. pose builds a model-view matrix
 * from the camera-relative center, the yaw and the aperture and opacity scales. The point
 * functions (rim, cutting tip, lightning arcs, their forks, sparks) then yield local-space
 * positions under that matrix. Each writes into a caller-supplied Vector3f and returns it. Per-arc
 * randomness comes from the seeded hash random, so a given arc and seed keep the same shape every
 * frame while time animates it.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.util.SoulHomecomingRiftShape;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class SoulHomecomingRiftGeometry {
    public static final double FORWARD_OFFSET = 2.5;
    public static final double CENTER_HEIGHT = 1.35;
    public static final int CONTOUR_STEPS = 192;
    public static final float HALF_DEPTH = 0.018F;
    public static final float CUT_REACH = 1.12F;
    public static final float CUT_SPOT_SCALE = 0.55F;
    public static final int SPARK_COUNT = 72;
    public static final int ARC_COUNT = 112;
    public static final int ARC_SEGMENTS = 6;
    public static final int FORK_SEGMENTS = 3;

    public static float radius(float angle) { return SoulHomecomingRiftShape.radius(angle); }
    public static float contourX(int index) { return SoulHomecomingRiftShape.contourX(index); }
    public static float contourY(int index) { return SoulHomecomingRiftShape.contourY(index); }
    public static Vec3 center(Vec3 feet, float yaw, boolean arrival) { return SoulHomecomingRiftShape.center(feet, yaw, arrival); }
    public static Matrix4f pose(Matrix4f view, Vec3 center, Vec3 camera, float yaw, float aperture) { return pose(view, center, camera, yaw, aperture, 1F); }

    /**
     * Both factors are clamped to [0, 1]: aperture stretches the width and opacity shrinks the
     * height and sets the lift. Translating by center minus camera keeps the matrix
     * camera-relative, and rotating by -yaw turns the rift to face its stored yaw.
     */
    public static Matrix4f pose(Matrix4f view, Vec3 center, Vec3 camera, float yaw, float aperture, float opacity) {
        Vec3 relative = center.subtract(camera);
        float expansion = Math.clamp(aperture, 0F, 1F);
        float fade = Math.clamp(opacity, 0F, 1F);
        return new Matrix4f(view).translate((float) relative.x, (float) relative.y + lift(fade), (float) relative.z)
                .rotateY((float) Math.toRadians(-yaw))
                .scale(SoulHomecomingRiftShape.width(expansion), SoulHomecomingRiftShape.height(fade), 1F);
    }

    /**
     * Maps a head position in [-CUT_REACH, CUT_REACH] linearly onto [-HALF_HEIGHT, HALF_HEIGHT].
     */
    public static float cutY(float along) { return along * SoulHomecomingRiftShape.HALF_HEIGHT / CUT_REACH; }

    /**
     * side picks the face: +1 puts the point HALF_DEPTH in front and -1 behind. The depth is
     * multiplied by opening, so a closed rift is flat.
     */
    public static Vector3f rimPoint(int index, float side, float opening, float verticalScale, Vector3f out) {
        return out.set(opening * contourX(index), verticalScale * contourY(index), opening * side * HALF_DEPTH);
    }

    public static float lift(float aperture) { return SoulHomecomingRiftShape.lift(aperture); }
    /**
     * Progress 0 gives 1.12, 0.5 gives 0 and 1 gives -1.12, so the tip sweeps the full height
     * once.
     */
    public static float cutHead(float progress) { return CUT_REACH * (1F - 2F * Math.clamp(progress, 0F, 1F)); }

    public static Vector3f drawingTip(Matrix4f local, float progress, Vector3f out) {
        return local.transformPosition(0F, cutY(cutHead(progress)), 0F, out);
    }

    /**
     * Ramps up over the first 4% of progress, because progress*25 reaches 1 at 0.04. Fades out
     * from 0.95 to 1, and is zero at or outside the ends.
     */
    public static float laserAlpha(float progress) {
        if (progress <= 0F || progress >= 1F) return 0F;
        return SoulHomecomingRiftTimeline.smooth(progress * 25F) * (1F - SoulHomecomingRiftTimeline.smooth((progress - 0.95F) / 0.05F));
    }

    /**
     * Before closing, the value falls from 1 to 0 as the aperture opens. While closing, a Gaussian
     * flash peaks at closing 0.84 (0.1 away it is exp(-0.81), about 0.44) and is damped from 0.94
     * onward, e.g. at 1.0 by smooth(0.33) to about 0.74.
     */
    public static float crossVisibility(float aperture, float closing) {
        if (closing <= 0F) return 1F - SoulHomecomingRiftTimeline.smooth(aperture);
        float flash = (float) Math.exp(-81D * (closing - 0.84D) * (closing - 0.84D));
        return flash * (1F - SoulHomecomingRiftTimeline.smooth((closing - 0.94F) / 0.18F));
    }

    public static Vector3f arcPoint(int arc, int node, float time, float opening, float seed, Vector3f out) {
        return arcPoint(arc, node, time, opening, opening, seed, out);
    }

    /**
     * node runs from 0 to ARC_SEGMENTS, so t covers [0, 1]. wave = sin(t*pi) is zero at both ends,
     * so endpoints sit just inside the rim (radius minus 0.009) and bend most midway. Arcs are
     * spread over ARC_COUNT slots with up to 0.85 slot of jitter. Even arcs sweep one way and odd
     * arcs the other, and every fourth arc reaches about three times farther. Hash indices
     * arc*17+0 to +6 keep one arc's draws distinct from another's.
     */
    public static Vector3f arcPoint(int arc, int node, float time, float opening, float verticalScale, float seed, Vector3f out) {
        float t = (float) node / ARC_SEGMENTS;
        float angle0 = (float) (Math.PI * 2D * (arc + random(arc * 17, seed) * 0.85D) / ARC_COUNT);
        float phase = random(arc * 17 + 1, seed) * 6.283185F;
        float span = (0.08F + random(arc * 17 + 2, seed) * 0.18F) * ((arc % 2 == 0) ? 1F : -1F);
        float wave = (float) Math.sin(t * Math.PI);
        float angle = angle0 + span * t + wave * 0.021F * (float) Math.sin(node * 3.7 + time * 5F + phase);
        float reach = (arc % 4 == 0 ? 0.15F : 0.048F) * (0.65F + random(arc * 17 + 3, seed));
        float bend = wave * (reach + 0.023F * (float) Math.sin(node * 4.8 - time * 7F + phase));
        float r = radius(angle) + bend - 0.009F;
        float z = opening * ((arc % 2 == 0 ? 0.035F : -0.035F)
                + wave * (0.12F + random(arc * 17 + 4, seed) * 0.4F) * (float) Math.sin(phase + time * 1.8 + t * 2F));
        return out.set((float) Math.cos(angle) * r * opening, (float) Math.sin(angle) * r * verticalScale, z);
    }

    public static Vector3f forkPoint(int arc, int node, float time, float opening, float seed, Vector3f out) {
        return forkPoint(arc, node, time, opening, opening, seed, out);
    }

    /**
     * The base is arc node ARC_SEGMENTS-FORK_SEGMENTS (3 of 6), computed at unit scale so atan2
     * sees the unscaled direction. The fork grows radially by reach, kinks perpendicular to that
     * direction, drifts in z, and only then is scaled by opening and verticalScale.
     */
    public static Vector3f forkPoint(int arc, int node, float time, float opening, float verticalScale, float seed, Vector3f out) {
        arcPoint(arc, ARC_SEGMENTS - FORK_SEGMENTS, time, 1F, 1F, seed, out);
        float t = (float) node / FORK_SEGMENTS;
        float angle = (float) Math.atan2(out.y, out.x);
        float phase = random(arc * 17 + 5, seed) * 6.283185F;
        float reach = t * (0.045F + random(arc * 17 + 6, seed) * 0.11F);
        float kink = (float) Math.sin(t * Math.PI) * 0.035F * (float) Math.sin(phase + time * 6F + node * 4F);
        return out.add((float) Math.cos(angle) * reach - (float) Math.sin(angle) * kink,
                (float) Math.sin(angle) * reach + (float) Math.cos(angle) * kink,
                t * 0.24F * (float) Math.cos(phase + time * 2F))
                .mul(opening, verticalScale, opening);
    }

    public static Vector3f sparkPoint(float angle, float life, float opening, float verticalScale, float depth, Vector3f out) {
        float r = radius(angle);
        // Outward drift grows with life squared (0.46 at life 1), and the point also rises
        // 0.065*life.
        float drift = life * life * 0.46F;
        return out.set((float) Math.cos(angle) * (opening * r + drift),
                (float) Math.sin(angle) * (verticalScale * r + drift) + 0.065F * life, depth);
    }

    // Deterministic integer hash mapped to [0, 1).
    public static float random(int index, float seed) {
        // Only the low 24 bits are kept, divided by 2^24, so every result fits a float mantissa
        // exactly and stays below 1.
        int bits = index * 0x9E3779B9 ^ Float.floatToIntBits(seed);
        bits ^= bits >>> 16;
        bits *= 0x7FEB352D;
        bits ^= bits >>> 15;
        bits *= 0x846CA68B;
        bits ^= bits >>> 16;
        return (bits & 0x00FFFFFF) / (float) 0x01000000;
    }

    private SoulHomecomingRiftGeometry() {}
}
