/*
 * Builds the solar torrent's vertex geometry and holds no state. Each shape is emitted as quads,
 * four vertices at a time, into Sink callbacks. draw validates its inputs and derives a side
 * vector facing the camera. It fills the beam sink with a banded ribbon and, when there is an
 * impact, fills the impact sink with a centre flash disc and a pulsing ring. Strength comes from
 * alpha times an age ramp and scales widths, radii and alphas, so a newly started beam is both
 * thinner and fainter.
 */
package com.dalbenia.edenpower.impl.client.render;

import net.minecraft.world.phys.Vec3;

/**
 * 日珥狂流光束与落点效果的几何生成：面向相机的光带，以及命中处的中心闪光与扩散光环。
 */
public final class SolarTorrentGeometry {

    public static final int SEGMENTS = 64;
    public static final int RIBBON_BANDS = 8;

    public static final int IMPACT_SEGMENTS = 48;

    public static final double GLOW_WIDTH = 0.32D;
    public static final double IMPACT_RING_SCALE = 3.0D;
    public static final double IMPACT_RING_WIDTH = 0.0905D;
    public static final double IMPACT_RADIUS = 0.9452499999999999D;
    public static final float CENTER_ALPHA = 0.62F;
    public static final double FLOW_SPEED = 0.28D;
    public static final double FLOW_WAVELENGTH = 2.8D;

    private static final int BEAM_COLOR = 0xFFE0A0;
    private static final int FLASH_CENTER_COLOR = 0xFFEBC2;
    private static final int FLASH_EDGE_COLOR = 0xE3AA50;
    private static final int RING_COLOR = 0xF1BC68;

    // smoothstep，输入先夹到 [0, 1]
    public static float ease(double value) {
        // Clamped smoothstep: 0 → 0, 0.5 → 0.5, 1 → 1, with zero slope at both ends.
        value = Math.clamp(value, 0.0D, 1.0D);
        return (float) (value * value * (3.0D - 2.0D * value));
    }

    // 截面强度：中心为 1，向两侧线性降到 0
    public static float radialStrength(double crossSection) {
        // Cross-section −1 or 1 gives 0, 0 gives 1, and 0.5 gives 0.5; values beyond ±1 stay at 0.
        return (float) Math.max(0.0D, 1.0D - Math.abs(crossSection));
    }

    // 沿光束向前流动的亮度波动
    public static float flowStrength(double along, double age) {
        // Brightness moves between 0.76 and 1.0. The wave slides forward as age grows, and one
        // 2.8-unit wavelength passes every 2.8 / 0.28 = 10 age units.
        return (float) (0.88D + 0.12D * Math.cos((along - age * FLOW_SPEED) * Math.PI * 2.0D / FLOW_WAVELENGTH));
    }

    public static void draw(Sink beam, Sink impact, Vec3 origin, Vec3 end, double age, float alpha, boolean hasImpact) {
        // 未给出相机位置时使用固定的观察点
        draw(beam, impact, origin, end, new Vec3(4.0D, 3.0D, -5.0D), age, alpha, hasImpact);
    }

    /** 以 eye 为观察点生成光束与（命中时）落点效果；过短、非有限或完全透明时不输出。 */
    public static void draw(
            Sink beam, Sink impact, Vec3 origin, Vec3 end, Vec3 eye, double age, float alpha, boolean hasImpact) {

        Vec3 a = end.subtract(origin);
        double length = a.length();
        // Beams shorter than 0.02, non-finite input, or alpha ≤ 0 produce no vertices at all,
        // including no impact.
        if (length < 0.02D || !Double.isFinite(length) || !Double.isFinite(age) || !Float.isFinite(alpha) || alpha <= 0.0F) {
            return;
        }
        Vec3 direction = a.scale(1.0D / length);

        // Crossing the beam direction with the direction to the eye gives a width axis square to
        // both, so the flat ribbon faces the viewer.
        Vec3 side = direction.cross(eye.subtract(origin.lerp(end, 0.5D)));
        // When the eye lies on the beam's line the cross product is near zero, so a fixed
        // perpendicular is used instead.
        if (side.lengthSqr() < 1.0E-8D) {
            side = perpendicular(direction);
        }
        side = side.normalize();

        // The age ramp runs from 0.2 to 1 over ages 0–2. At age 1, ease(0.5) = 0.5, giving 0.2 +
        // 0.4 = 0.6 times the clamped alpha.
        float strength = Math.clamp(alpha, 0.0F, 1.0F) * (0.20F + 0.80F * ease(age / 2.0D));
        if (beam != null) {
            ribbon(beam, origin, direction, side, length, strength, age);
        }
        if (impact == null || !hasImpact) {
            return;
        }
        Vec3 facing = eye.subtract(end).normalize();
        // An eye sitting exactly on the end point normalises to a zero vector; the flash then
        // faces back along the beam.
        if (facing.lengthSqr() < 1.0E-8D) {
            facing = direction.scale(-1.0D);
        }
        // ux and vy span the plane facing the camera (used for the flash); ringU and ringV span
        // the plane square to the beam (used for the ring).
        Vec3 ux = perpendicular(facing);
        Vec3 vy = facing.cross(ux).normalize();
        Vec3 ringU = perpendicular(direction);
        Vec3 ringV = direction.cross(ringU).normalize();
        // The impact centre is pulled 0.025 back toward the origin along the beam.
        contact(impact, end.subtract(direction.scale(0.025D)), ux, vy, ringU, ringV, age, strength);
    }

    private static Vec3 perpendicular(Vec3 direction) {
        // Near-vertical directions cross with the x axis instead of y, which avoids an almost-zero
        // cross product.
        Vec3 reference = Math.abs(direction.y) > 0.96D
                ? new Vec3(1.0D, 0.0D, 0.0D)
                : new Vec3(0.0D, 1.0D, 0.0D);
        return direction.cross(reference).normalize();
    }

    /**
     * 光带：沿轴分 SEGMENTS 段、横向分 RIBBON_BANDS 条，每格一个四边形；两端与两侧渐暗。
     */
    private static void ribbon(Sink sink, Vec3 origin, Vec3 dir, Vec3 side, double length, float strength, double age) {
        // Half the glow width scaled by strength; at strength 1 the ribbon spans ±0.16 around the
        // axis.
        double radius = GLOW_WIDTH * 0.5D * strength;
        for (int index = 0; index < SEGMENTS; ++index) {
            double startZ = length * index / SEGMENTS;
            double endZ = length * (index + 1) / SEGMENTS;
            Vec3 start = origin.add(dir.scale(startZ));
            Vec3 end = origin.add(dir.scale(endZ));
            // Alpha is recomputed at each segment end so edge fading and the flow wave blend along
            // the beam.
            float startAlpha = CENTER_ALPHA * strength * edge(startZ / length) * flowStrength(startZ, age);
            float endAlpha = CENTER_ALPHA * strength * edge(endZ / length) * flowStrength(endZ, age);
            for (int band = 0; band < RIBBON_BANDS; band++) {
                // The eight bands cover x from −1 to 1 in steps of 0.25. Band 0 runs from −1
                // (weight 0) to −0.75 (weight 0.25), so the ribbon fades out at both sides.
                double x0 = -1.0D + 2.0D * band / RIBBON_BANDS;
                double x1 = -1.0D + 2.0D * (band + 1) / RIBBON_BANDS;
                float w0 = radialStrength(x0);
                float w1 = radialStrength(x1);
                sink.vertex(start.add(side.scale(radius * x0)), BEAM_COLOR, startAlpha * w0);
                sink.vertex(start.add(side.scale(radius * x1)), BEAM_COLOR, startAlpha * w1);
                sink.vertex(end.add(side.scale(radius * x1)), BEAM_COLOR, endAlpha * w1);
                sink.vertex(end.add(side.scale(radius * x0)), BEAM_COLOR, endAlpha * w0);
            }
        }
    }

    private static float edge(double progress) {
        // Distance to the nearer end. At either end the factor is 0.45, and from 1/16 of the
        // length inward it is the full 1.0.
        double distance = Math.min(progress, 1.0D - progress);
        return 0.45F + 0.55F * ease(distance * 16.0D);
    }

    /** 落点：面向相机的中心闪光，加上垂直于光束、每 10 刻向外扩散一次的光环。 */
    private static void contact(Sink sink, Vec3 center, Vec3 sideU, Vec3 sideV, Vec3 ringA, Vec3 ringB, double age, float strength) {
        // The ring restarts every 10 age units; cycle runs from 0 to just under 1 within each
        // period.
        double cycle = (age % 10.0D) / 10.0D;
        // At strength 1 the radius grows from 0.27 to 0.9 over a cycle while ringPeak fades from
        // 0.38 to 0.
        double ringRadius = (0.09D + 0.21D * cycle) * IMPACT_RING_SCALE * strength;
        double halfWidth = IMPACT_RING_WIDTH * 0.5D * strength;
        float ringPeak = (float) (0.38D * (1.0D - cycle) * strength);
        // The flash alpha swings between 0.32 and 0.48 times strength over a 10-unit period.
        float flashAlpha = (0.40F + 0.08F * (float) Math.cos(age * Math.PI / 5.0D)) * strength;
        for (int i = 0; i < IMPACT_SEGMENTS; i++) {
            double angleA = Math.PI * 2.0D * i / IMPACT_SEGMENTS;
            double angleB = Math.PI * 2.0D * (i + 1) / IMPACT_SEGMENTS;
            Vec3 flashA = radial(sideU, sideV, angleA);
            Vec3 flashB = radial(sideU, sideV, angleB);
            // Each flash slice is a triangle sent as a quad whose first and last vertices are both
            // the centre; the rim vertices have alpha 0.
            sink.vertex(center, FLASH_CENTER_COLOR, flashAlpha);
            sink.vertex(center.add(flashA.scale(0.2D * strength)), FLASH_EDGE_COLOR, 0.0F);
            sink.vertex(center.add(flashB.scale(0.2D * strength)), FLASH_EDGE_COLOR, 0.0F);
            sink.vertex(center, FLASH_CENTER_COLOR, flashAlpha);

            Vec3 outerA = radial(ringA, ringB, angleA);
            Vec3 outerB = radial(ringA, ringB, angleB);
            // 光环分内外两条，亮度在环中线处最高
            for (int band = 0; band < 2; band++) {
                // Band 0 runs from ringRadius − halfWidth to ringRadius with alpha rising 0 →
                // peak; band 1 runs from ringRadius outward with alpha falling peak → 0. At
                // strength 1, halfWidth is 0.04525.
                double r0 = ringRadius + (band - 1) * halfWidth;
                double r1 = r0 + halfWidth;
                float a0 = band == 0 ? 0.0F : ringPeak;
                float a1 = band == 0 ? ringPeak : 0.0F;
                sink.vertex(center.add(outerA.scale(r0)), RING_COLOR, a0);
                sink.vertex(center.add(outerA.scale(r1)), RING_COLOR, a1);
                sink.vertex(center.add(outerB.scale(r1)), RING_COLOR, a1);
                sink.vertex(center.add(outerB.scale(r0)), RING_COLOR, a0);
            }
        }
    }

    private static Vec3 radial(Vec3 axisA, Vec3 axisB, double angle) {
        return axisA.scale(Math.cos(angle)).add(axisB.scale(Math.sin(angle)));
    }

    private SolarTorrentGeometry() {}

    @FunctionalInterface
    public interface Sink {
        void vertex(Vec3 position, int color, float alpha);
    }
}
