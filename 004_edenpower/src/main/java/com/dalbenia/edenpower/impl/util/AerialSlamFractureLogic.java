/*
 * Pure timing and transform math for the slam fracture effect, with no shared mutable state.
 * shape() builds a per-tile Shape from a seed and tile coordinates, and scheduleReturn() can
 * replace its random return time with an evenly spaced one. block() turns a Shape and age into a
 * Motion, and transform() writes that Motion into a Matrix4f. Debris particles come from debris(),
 * are thinned by keepDebris() and debrisCount(), and have their upward speeds reassigned by
 * centerHighDebris(). Every random value comes from a SplittableRandom seeded only by the inputs,
 * so the same seed and tile reproduce the same result on each call.
 */
package com.dalbenia.edenpower.impl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.SplittableRandom;

import org.joml.Matrix4f;

/** 泰坦重击裂岩碎块的时间和变换公式，渲染代码只负责把它们写入矩阵。 */
public final class AerialSlamFractureLogic {
    /** 最早的还原时刻及其随机分布跨度。 */
    public static final int FIRST_RETURN_TICK = 107;
    public static final int RETURN_SPREAD_TICKS = 59;
    public static final int RETURN_TICKS = 6;
    public static final int FOOTPRINT_RADIUS = 2;
    public static final int MAX_TILES = 12;
    public static final int DEBRIS_PER_TILE = 9;

    /** 按原抽样顺序保留分布均匀的 80%，而不是裁掉数组尾部并制造成片空洞。 */
    public static int debrisCount(int originalCount) {
        // Rounds four fifths of the count to the nearest integer. For example, 9 gives (36+2)/5 =
        // 7. The long arithmetic avoids overflow, and a negative count yields 0.
        return (int)(((long)Math.max(0, originalCount) * 4L + 2L) / 5L);
    }

    /** 第 index 个碎块落入保留数量的桶边界时才显示，从而均匀跳过固定比例的源碎块。 */
    public static boolean keepDebris(int index, int originalCount) {
        // A count of 0 always fails this check, which also prevents the division by zero below.
        if (index < 0 || index >= originalCount) {
            return false;
        }
        int kept = debrisCount(originalCount);
        // Keeps an index when the rounded value of index*kept/count steps up between index and
        // index+1. That value goes from 0 to kept in steps of at most 1, so exactly kept indices
        // pass. For count 9 and kept 7 the values are 0,1,2,2,3,4,5,5,6,7, so indices 2 and 5 are
        // skipped.
        return ((long)(index + 1) * kept + originalCount / 2) / originalCount
                != ((long)index * kept + originalCount / 2) / originalCount;
    }

    /**
     * The first and last anchors equal FIRST_RETURN_TICK and
     * FIRST_RETURN_TICK+RETURN_SPREAD_TICKS. As a result, scheduled and random return times share
     * one window, and LIFE_TICKS is 166+6 = 172.
     */
    private static final int[] RETURN_ANCHORS = {
        107, 112, 119, 127, 132, 136, 145, 149, 166
    };
    public static final int LIFE_TICKS = RETURN_ANCHORS[RETURN_ANCHORS.length - 1]
            + RETURN_TICKS;

    public static final int MAX_VISUALS = 8;
    public static final int MAX_TOTAL_TILES = 384;
    public static final double MAX_RADIUS = 6.0;
    public static final int MAX_CONTACT_WAIT = 8;

    private AerialSlamFractureLogic() {
    }

    public record Shape(double delay, double peak, double restHeight, double pitch,
            double roll, double yaw, double spread, double returnAt) {
    }

    public record Motion(double rise, double pitch, double roll, double yaw, double outward) {
    }

    private static final Motion REST = new Motion(0, 0, 0, 0, 0);

    public static Shape shape(long seed, int x, int z, double distance, double radius) {
        // Multiplication binds tighter than ^, so the int coordinates are widened and scaled
        // before mixing. Each tile therefore gets its own repeatable stream.
        SplittableRandom random = new SplittableRandom(seed ^ x * -7046029254386353131L
                ^ z * -4658895280553007687L);
        // u is the distance as a fraction of the radius, with the radius floored at 0.5. broken
        // rises to 1 by u = 0.65 and then falls to 0.4 at the rim. The centre tile (u = 0) barely
        // moves, and a rim tile keeps 1*(1-0.6) = 0.4.
        double u = Math.clamp(distance / Math.max(0.5, radius), 0.0, 1.0);
        double broken = smooth(u / 0.65) * (1.0 - 0.6 * smooth((u - 0.7) / 0.3));
        // The order of the random draws fixes every value, so reordering them changes all tiles.
        // The delay grows to 0.75 ticks at the rim, and returnAt lies in [107, 166).
        return new Shape(u * 0.75, (0.04 + 0.36 * broken) * random.nextDouble(0.7, 1.1),
                0.008 + broken * random.nextDouble(0.035, 0.12),
                (2.0 + 23.0 * broken) * random.nextDouble(0.55, 1.05),
                random.nextDouble(-16.0, 16.0) * broken,
                random.nextDouble(-24.0, 24.0) * broken,
                0.008 + 0.027 * broken, FIRST_RETURN_TICK + random.nextDouble() * RETURN_SPREAD_TICKS);
    }

    /** 以嵌入中心为界；恰好半格距离归入较大的格。 */
    public static int footprintOrigin(double coordinate) {
        // Rounds half up, so 3.5 maps to 4, -0.5 maps to 0, and 3.49 maps to 3.
        return (int)Math.floor(coordinate + 0.5);
    }

    public static boolean inFootprint(int dx, int dz) {
        // Measures from each cell's centre to the grid corner at the origin. This makes the
        // footprint symmetric over offsets -2..1. For example, (-2, 0) gives 2.25 + 0.25 = 2.5 and
        // is inside, while (1, 1) gives 4.5 and is outside.
        double x = dx + 0.5;
        double z = dz + 0.5;
        return x * x + z * z <= FOOTPRINT_RADIUS * (double)FOOTPRINT_RADIUS;
    }

    public record Debris(double x, double z, double vx, double vy, double vz,
            float size, int lifetime) {
    }

    public static Debris debris(long seed, int x, int z, int index, double direction) {
        // The debris index enters the seed, so pieces in the same tile differ from one another but
        // still repeat across calls.
        SplittableRandom random = new SplittableRandom(seed ^ x * -7723592293110705685L
                ^ z * -4658895280553007687L ^ index * -7046029254386353131L);
        // Throws within ±0.85 rad of the direction, with sin on x and cos on z, matching
        // transform(). nextInt(50, 81) gives a lifetime from 50 to 80 ticks.
        double angle = direction + random.nextDouble(-0.85, 0.85);
        double speed = random.nextDouble(0.10, 0.24);
        return new Debris(random.nextDouble(0.08, 0.92), random.nextDouble(0.08, 0.92),
                Math.sin(angle) * speed, random.nextDouble(0.22, 0.38), Math.cos(angle) * speed,
                (float)random.nextDouble(0.035, 0.10), random.nextInt(50, 81));
    }

    public record DebrisLaunch(Debris debris, double distanceSquared) {
    }

    /**
     * 只调整抛掷高度：把全体上抛速度按距中心由近到远从大到小重新分配；水平速度和其余属性不变。
     */
    public static List<Debris> centerHighDebris(List<DebrisLaunch> launches) {
        Integer[] order = new Integer[launches.size()];
        double[] upward = new double[launches.size()];
        for (int i = 0; i < launches.size(); i++) {
            order[i] = i;
            upward[i] = launches.get(i).debris().vy();
        }
        // Sorts indices by distance. The sort for object arrays is stable, so equal distances keep
        // their list order.
        Arrays.sort(order, Comparator.comparingDouble(k -> launches.get(k).distanceSquared()));
        Arrays.sort(upward);
        ArrayList<Debris> result = new ArrayList<>(launches.size());
        for (DebrisLaunch launch : launches) {
            result.add(launch.debris());
        }
        for (int rank = 0; rank < order.length; rank++) {
            int index = order[rank];
            Debris original = launches.get(index).debris();
            // Pairs the rank-th nearest piece with the rank-th largest vy. For vy {0.25, 0.30,
            // 0.35} at squared distances {4, 1, 9}, index 1 gets 0.35, index 0 gets 0.30 and index
            // 2 gets 0.25. An empty list yields an empty list.
            result.set(index, new Debris(original.x(), original.z(), original.vx(),
                    upward[upward.length - 1 - rank], original.vz(), original.size(), original.lifetime()));
        }
        return List.copyOf(result);
    }

    /** 按序号在还原锚点之间插值，得到该碎块的归岩时刻。 */
    public static Shape scheduleReturn(Shape shape, int order, int count) {
        if (count < 1 || order < 0 || order >= count) {
            throw new IllegalArgumentException("还原序号越界");
        }
        // Spreads the order numbers evenly across the anchors and interpolates between neighbours.
        // With count 5, position is order*2, giving 107, 119, 132, 145 and 166. With count 4,
        // order 1 lands at 2.667, which gives 119 + 8*0.667 ≈ 124.3. A count of 1 always uses 107.
        double position = count == 1 ? 0.0
                : order * (RETURN_ANCHORS.length - 1.0) / (count - 1);
        int lower = (int)position;
        int upper = Math.min(lower + 1, RETURN_ANCHORS.length - 1);
        double returnAt = RETURN_ANCHORS[lower]
                + (RETURN_ANCHORS[upper] - RETURN_ANCHORS[lower]) * (position - lower);
        return new Shape(shape.delay(), shape.peak(), shape.restHeight(), shape.pitch(),
                shape.roll(), shape.yaw(), shape.spread(), returnAt);
    }

    /** 强冲击音效应对准实际地面，而不是另一组可能被裁剪的上升局部时钟。 */
    public static boolean contactReady(boolean validTarget, double renderY, double groundY,
            double waited) {
        // Fires at once with no valid target. Otherwise it fires within 0.16 blocks of the ground,
        // or after waiting 8.
        return !validTarget || renderY <= groundY + 0.16 || waited >= MAX_CONTACT_WAIT;
    }

    public static boolean restored(Shape shape, double age) {
        return age >= shape.returnAt() + RETURN_TICKS;
    }

    public static Motion block(Shape shape, double age) {
        double t = age - shape.delay();
        // Returns the shared REST instance, which transform() detects by reference.
        if (t <= 0.0 || restored(shape, age)) {
            return REST;
        }
        // opening reaches 1 after 0.9 ticks. pulse peaks at t = 1.4 and decays to 0 by t = 8.
        // recovery falls from 1 to 0 over the 6 ticks after returnAt. The tile therefore jumps to
        // restHeight+peak, settles at restHeight, and then sinks back.
        double opening = smooth(t / 0.9);
        double pulse = t < 1.4 ? smooth(t / 1.4) : 1.0 - smooth((t - 1.4) / 6.6);
        double recovery = 1.0 - smooth((age - shape.returnAt()) / RETURN_TICKS);
        double pose = opening * recovery;
        return new Motion((shape.restHeight() * opening + shape.peak() * pulse) * recovery,
                shape.pitch() * pose * (1.0 + 0.12 * pulse), shape.roll() * pose,
                shape.yaw() * pose, shape.spread() * pose);
    }

    /** 以碎块中心为原点旋转，并沿冲击方向向外平移和抬升。 */
    public static Matrix4f transform(Shape shape, double age, double direction,
            Matrix4f result) {
        Motion motion = block(shape, age);
        if (motion == REST) {
            return result.identity();
        }
        // Moves the tile outward and up first, then rotates about its centre. Aligning with the
        // direction lets pitch tilt along the impact line, and the last rotateY undoes that
        // alignment while adding the yaw.
        return result.identity()
                .translate((float)(Math.sin(direction) * motion.outward()),
                        (float)motion.rise(), (float)(Math.cos(direction) * motion.outward()))
                .translate(0.5f, 0.5f, 0.5f)
                .rotateY((float)direction)
                .rotateX((float)Math.toRadians(-motion.pitch()))
                .rotateZ((float)Math.toRadians(motion.roll()))
                .rotateY((float)(-direction + Math.toRadians(motion.yaw())))
                .translate(-0.5f, -0.5f, -0.5f);
    }

    private static double smooth(double value) {
        // Smoothstep after clamping: 0.5 maps to 0.5 and 0.25 maps to 0.15625, and inputs outside
        // 0..1 stick to the ends.
        double t = Math.clamp(value, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }
}
