package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.util.ShockArcTiming;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * 一道闪电弧：由种子决定的分形折线，从起点向终点逐段传播，之后按寿命渐灭。
 * <p>
 * 年龄从 {@code -(int)(长度 * 3)} 开始，每 tick 增加 {@link #increment}；年龄为 0 时弧到达终点，
 * 再经过 {@link #particleMaxAge} 消失。折线上每个点在年龄到达其传播时刻后才会绘制。
 */
public final class LegacyBolt {
    /** 分段不再细分的长度（格）。 */
    private static final double MIN_SEGMENT = 0.4D;
    private static final int MAX_PASSES = 6;

    /** Style id the caller tags the bolt with; kept for it, not read here. */
    public int type;
    public Vec3 start;
    public Vec3 end;
    public float particleAge;
    public int increment;
    public int particleMaxAge;

    private final long seed;
    private final float multiplier;
    private List<Vec3> rest = new ArrayList<>();
    /** 每个点沿折线的比例位置 0..1，finalizeBolt 之后有效。 */
    private double[] fraction = new double[0];
    private Vec3[] points = new Vec3[0];
    private ChainLightningMotion motion;

    public LegacyBolt(Vec3 from, Vec3 to, long seed, int duration, float multiplier, int speed) {
        this.start = from;
        this.end = to;
        this.seed = seed;
        this.multiplier = multiplier;
        this.particleMaxAge = duration;
        this.increment = speed;
        // A 10-block arc starts at age -30 and, at 8 per tick, reaches its end after 4 ticks, the
        // same count ShockArcTiming.impactDelayTicks gives.
        this.particleAge = -(int) ((float) from.distanceTo(to) * ShockArcTiming.PROPAGATION_SPEED);
        this.rest.add(from);
        this.rest.add(to);
    }

    /** Splits every segment at its midpoint, pushed sideways by a seeded amount, until short enough. */
    public void defaultFractal() {
        Random random = new Random(seed);
        double length = start.distanceTo(end);
        double spread = multiplier * 0.5D;
        for (int pass = 0; pass < MAX_PASSES && length > MIN_SEGMENT; pass++) {
            List<Vec3> next = new ArrayList<>(rest.size() * 2);
            for (int i = 0; i < rest.size() - 1; i++) {
                Vec3 a = rest.get(i);
                Vec3 b = rest.get(i + 1);
                next.add(a);
                next.add(a.lerp(b, 0.5D).add(perpendicular(b.subtract(a), random).scale(length * spread * (random.nextDouble() * 2.0D - 1.0D))));
            }
            next.add(rest.getLast());
            rest = next;
            length *= 0.5D;
            // Each pass halves the sideways push, so the shape keeps its large bends.
            spread *= 0.5D;
        }
    }

    private static Vec3 perpendicular(Vec3 direction, Random random) {
        Vec3 axis = direction.normalize();
        Vec3 reference = Math.abs(axis.y) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 side = axis.cross(reference).normalize();
        Vec3 up = axis.cross(side).normalize();
        double angle = random.nextDouble() * Math.PI * 2.0D;
        return side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
    }

    /** Fixes the shape: records where along the arc each point lies. */
    public void finalizeBolt() {
        int n = rest.size();
        fraction = new double[n];
        double total = 0.0D;
        for (int i = 1; i < n; i++) {
            total += rest.get(i).distanceTo(rest.get(i - 1));
            fraction[i] = total;
        }
        for (int i = 1; i < n; i++) fraction[i] = total <= 0.0D ? 1.0D : fraction[i] / total;
        points = rest.toArray(new Vec3[0]);
    }

    /** Chain arcs keep both ends fixed and let the middle sway. */
    public void enableChainMotion() {
        motion = new ChainLightningMotion(start, end, seed);
    }

    public void animateChain(double elapsedTicks) {
        if (motion == null) return;
        for (int i = 0; i < points.length; i++) {
            Vec3 base = rest.get(i);
            points[i] = base.add(motion.offset(base, elapsedTicks));
        }
    }

    /** The age at which the point at this fraction of the arc is reached. */
    private float reachedAt(double f) {
        return (float) (particleAge * (1.0D - f));
    }

    /**
     * Emits one camera-facing quad per segment reached by the age; the segment being reached is
     * cut where the front is. A sharp bolt narrows to a point at both ends. Returns false when
     * nothing was emitted.
     */
    public boolean renderSegments(Sink sink, float age, float partialTick, Vec3 camera, Vec3 view, float width,
                                  Rgb color, float alpha, boolean sharp) {
        float r = color.r(), g = color.g(), b = color.b();
        boolean emitted = false;
        for (int i = 0; i < points.length - 1; i++) {
            float from = reachedAt(fraction[i]);
            if (from > age) break;
            float to = reachedAt(fraction[i + 1]);
            Vec3 a = points[i];
            Vec3 c = points[i + 1];
            double f1 = fraction[i + 1];
            if (to > age && to > from) {
                // The front lies inside this segment.
                double t = (age - from) / (to - from);
                c = a.lerp(c, t);
                f1 = fraction[i] + (fraction[i + 1] - fraction[i]) * t;
            }
            Vec3 along = c.subtract(a);
            Vec3 toCamera = a.lerp(c, 0.5D).subtract(camera);
            Vec3 side = along.cross(toCamera);
            if (side.lengthSqr() < 1.0E-12D) side = along.cross(view);
            if (side.lengthSqr() < 1.0E-12D) continue;
            side = side.normalize();
            Vec3 sa = side.scale(halfWidth(width, fraction[i], sharp));
            Vec3 sc = side.scale(halfWidth(width, f1, sharp));
            sink.vertex(a.subtract(sa), 0.0F, 0.0F, r, g, b, alpha);
            sink.vertex(a.add(sa), 1.0F, 0.0F, r, g, b, alpha);
            sink.vertex(c.add(sc), 1.0F, 1.0F, r, g, b, alpha);
            sink.vertex(c.subtract(sc), 0.0F, 1.0F, r, g, b, alpha);
            emitted = true;
        }
        return emitted;
    }

    private static double halfWidth(float width, double f, boolean sharp) {
        // Sharp bolts reach full width a fifth of the way in from either end.
        double taper = sharp ? Math.min(1.0D, 5.0D * Math.min(f, 1.0D - f)) : 1.0D;
        return width * 0.5D * taper;
    }

    public record Rgb(float r, float g, float b) {}

    @FunctionalInterface
    public interface Sink {
        void vertex(Vec3 pos, float u, float v, float r, float g, float b, float a);
    }
}
