/*
 * Builds a lightning bolt whose shape is fixed by its seed, plus timing curves that map a bolt's
 * age in ticks to reveal, brightness, impact flash and cloud light. The trunk runs from (0,
 * height, 0) down to the origin as 64 segments, and five branches add 8 segments each, for 104 in
 * all.
 */
package com.dalbenia.edenpower.impl.spellport;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class MinghaiBoltVisuals {
    public static final int LIFETIME = 16;

    public record Point(double x, double y, double z) {}
    public record Segment(Point start, Point end, float from, float to, float width, boolean branch) {}

    /**
     * java.util.Random with the same seed gives the same sequence, so the same seed and height
     * always give the same bolt.
     */
    public static List<Segment> segments(long seed, double height) {
        Random random = new Random(seed);
        List<Point> main = new ArrayList<>();
        Point root = new Point(0, height, 0), impact = new Point(0, 0, 0);
        main.add(root);
        // Depth 6 gives 64 segments over 65 points. The jitter is capped at 4.0, so a height of 20
        // starts with a jitter of 2.0.
        subdivide(main, root, impact, 6, Math.min(4.0, height * 0.1), random);
        List<Segment> result = new ArrayList<>(104);
        // from and to mark the segment's share of the trunk for reveal. The width tapers from 1 at
        // the top to about 0.75 at the last segment.
        for (int index = 0; index < 64; index++) result.add(new Segment(main.get(index), main.get(index + 1),
                index / 64f, (index + 1) / 64f, 1f - 0.25f * index / 64f, false));
        for (int bend : new int[]{12, 22, 33, 43, 51}) {
            Point branchStart = main.get(bend);
            double angle = random.nextDouble() * Math.PI * 2.0, length = 2.5 + random.nextDouble() * 3.0;
            // Each branch end drops 9 to 17 percent of the height below its start but never goes
            // below 6 percent of the height.
            Point end = new Point(branchStart.x() + Math.cos(angle) * length,
                    Math.max(height * 0.06, branchStart.y() - height * (0.09 + random.nextDouble() * 0.08)),
                    branchStart.z() + Math.sin(angle) * length);
            List<Point> branch = new ArrayList<>();
            branch.add(branchStart);
            // Depth 3 gives the 8 branch segments read below.
            subdivide(branch, branchStart, end, 3, 0.9, random);
            // A branch covers at most 0.17 of the timeline, capped at 0.97: bend 51 gives from
            // about 0.797 and to about 0.967.
            float from = bend / 64f, to = Math.min(0.97f, from + 0.17f);
            for (int index = 0; index < 8; index++) result.add(new Segment(branch.get(index), branch.get(index + 1),
                    from + (to - from) * index / 8f, from + (to - from) * (index + 1) / 8f,
                    0.46f * (1f - index / 8f), true));
        }
        return List.copyOf(result);
    }

    // Midpoint displacement: appends 2^depth points ending at end, jittering x/z by a shrinking offset.
    private static void subdivide(List<Point> points, Point start, Point end, int depth,
            double offset, Random random) {
        // At depth 0 only the end point is added. The start is already in the list, which keeps
        // points from being duplicated.
        if (depth == 0) { points.add(end); return; }
        Point middle = new Point((start.x() + end.x()) * 0.5 + (random.nextDouble() * 2.0 - 1.0) * offset,
                (start.y() + end.y()) * 0.5,
                (start.z() + end.z()) * 0.5 + (random.nextDouble() * 2.0 - 1.0) * offset);
        // The first half is recursed before the second so points are added in path order. The
        // jitter shrinks by 0.52 at each level.
        subdivide(points, start, middle, depth - 1, offset * 0.52, random);
        subdivide(points, middle, end, depth - 1, offset * 0.52, random);
    }

    public static float elapsed(long gameTime, long createdAt, float partialTick) {
        // The tick difference is clamped before the partial tick is added, so a bolt 100 ticks old
        // reads as 16 plus the partial tick.
        return Math.clamp(gameTime - createdAt, -LIFETIME, LIFETIME) + partialTick;
    }

    public static float reveal(Segment segment, float age) {
        // The head sweeps the whole bolt in 4 ticks. At age 2 the head is 0.5, so a segment
        // spanning 0.5 to 0.515 is not shown yet.
        float head = Math.clamp(age / 4f, 0f, 1f);
        return Math.clamp((head - segment.from()) / (segment.to() - segment.from()), 0f, 1f);
    }

    public static float brightness(float age) {
        if (age <= 0f || age >= LIFETIME) return 0f;
        // Brightness stays at a flat 0.52 while the bolt grows.
        if (age < 4f) return 0.52f;
        float fall = age - 4f;
        // A fast decay plus a bell-shaped second pulse centred at fall 3, which is age 7. At fall
        // 0 the pulse is about 1.0.
        double pulse = 0.18 + 0.82 * Math.exp(-fall * 0.85)
                + 0.48 * Math.exp(-Math.pow((fall - 3.0) / 0.7, 2.0));
        // The fade reaches 0 at fall 12, which is age 16 and matches LIFETIME.
        float fade = 1f - smooth(fall / 12f);
        return (float) (pulse * fade);
    }

    public static float impactFlash(float age) {
        float fall = age - 4f;
        // The flash drops from 1 at age 4 to 0 at age 9.
        return fall < 0f || fall >= 5f ? 0f : 1f - smooth(fall / 5f);
    }

    public static float cloudTransmission(double sampleY, double cloudY, double groundY) {
        // The diffusion band is 30 percent of the cloud depth, capped at 6 blocks: a depth of 10
        // gives 3.
        double cloudDepth = Math.max(0.1, cloudY - groundY);
        double diffusion = Math.min(6.0, cloudDepth * 0.3);
        float lit = (float) Math.clamp((cloudY - sampleY) / diffusion, 0.0, 1.0);
        // A sample at the cloud height gets 0.08, and one a full diffusion band below it gets 1.0.
        return 0.08f + 0.92f * smooth(lit);
    }

    /**
     * Smoothstep: 0, 0.5 and 1 map to themselves, with zero slope at both ends.
     */
    private static float smooth(float t) { return t * t * (3f - 2f * t); }
    private MinghaiBoltVisuals() {}
}
