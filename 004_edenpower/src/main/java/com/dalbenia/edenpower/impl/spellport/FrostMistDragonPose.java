package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.impl.spellport.FrostMistDragonTrail.Point;

import java.util.HashMap;
import java.util.Map;

/**
 * Lays the dragon's spine along the head trail. Every bone follows the trail at its rest distance
 * behind the head and turns with the trail's direction there, so a straight trail gives the rest
 * pose. Poses are in model pixels, the space of the mesh and the bone pivots.
 */
public final class FrostMistDragonPose {
    /** Head anchor in model pixels; the renderer puts this point on the entity position. */
    public static final Point HEAD = new Point(0.0, 27.1, -73.4);
    /** The posed bones, head first; the same names and order as the mesh bones. */
    public static final String[] SPINE = FrostDragonMesh.BONES.toArray(String[]::new);
    /** Model pixels to world blocks at the render scale 0.7: 0.7 / 16. */
    private static final double BLOCKS_PER_PIXEL = 0.04375;
    /** Half the arc length, in blocks, over which the trail direction is measured. */
    private static final double TANGENT_STEP = 0.25;
    private static final double[][] IDENTITY = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};

    /** A bone as the model declares it: its parent's name ("" for none) and its rest pivot. */
    public record Joint(String name, String parent, Point pivot) {}

    /**
     * rotation and translation map a rest point to its posed point in model space
     * (p -> rotation * p + translation); offset and angles are the same pose relative to the
     * parent bone as a bone takes it (pixels, and radians applied Z, then Y, then X, about the
     * pivot); trailLag is the bone's distance behind the head along the trail, in blocks.
     */
    public record Pose(double[][] rotation, Point translation, Point offset, Point angles, double trailLag) {}

    private FrostMistDragonPose() {}

    public static Point apply(double[][] m, Point p) {
        return new Point(m[0][0] * p.x() + m[0][1] * p.y() + m[0][2] * p.z(),
                m[1][0] * p.x() + m[1][1] * p.y() + m[1][2] * p.z(),
                m[2][0] * p.x() + m[2][1] * p.y() + m[2][2] * p.z());
    }

    /**
     * {@code head} is the rendered head position in the world and {@code yaw}/{@code pitch} the
     * rendered rotation in degrees. An empty trail leaves every bone at rest.
     */
    public static Map<String, Pose> solve(Joint[] joints, FrostMistDragonTrail trail, Point head, float yaw, float pitch) {
        // Model to world is Y(180 - yaw) then X(-pitch), as the renderer turns the model; its
        // transpose takes world offsets back into the model.
        double[][] toModel = transpose(multiply(rotation(1, 180.0F - yaw), rotation(0, -pitch)));
        double cursor = trail.cursor(head);
        Map<String, double[][]> rotations = new HashMap<>();
        Map<String, Point> translations = new HashMap<>();
        Map<String, Double> lags = new HashMap<>();
        for (Joint joint : joints) {
            Point pivot = joint.pivot();
            double lag = Math.abs(pivot.z() - HEAD.z()) * BLOCKS_PER_PIXEL;
            double[][] r = IDENTITY;
            Point t = new Point(0, 0, 0);
            if (!trail.isEmpty()) {
                Point base = model(trail.sample(cursor - lag), head, toModel);
                Point back = model(trail.sample(cursor - lag - TANGENT_STEP), head, toModel)
                        .sub(model(trail.sample(cursor - lag + TANGENT_STEP), head, toModel)).unit();
                // At rest the spine runs along +z from the head; the bone turns from +z to the
                // trail's backward direction, and its rest offset from the spine line turns with it.
                r = fromZ(back);
                Point target = base.add(apply(r, new Point(pivot.x() - HEAD.x(), pivot.y() - HEAD.y(), 0)));
                t = target.sub(apply(r, pivot));
            }
            rotations.put(joint.name(), r);
            translations.put(joint.name(), t);
            lags.put(joint.name(), lag);
        }
        Map<String, Pose> result = new HashMap<>();
        for (Joint joint : joints) {
            double[][] r = rotations.get(joint.name());
            Point t = translations.get(joint.name());
            // A bone inherits its parent's pose, so its own part is the parent's inverse times its
            // model-space pose: q = Rp^T * R and u = Rp^T * (t - tp).
            double[][] q = r;
            Point u = t;
            double[][] parent = rotations.get(joint.parent());
            if (parent != null) {
                q = multiply(transpose(parent), r);
                u = apply(transpose(parent), t.sub(translations.get(joint.parent())));
            }
            // Turning about the pivot: q * p + u = q * (p - pivot) + pivot + offset.
            Point offset = apply(q, joint.pivot()).add(u).sub(joint.pivot());
            Point angles = new Point(Math.atan2(q[2][1], q[2][2]),
                    Math.asin(Math.max(-1.0, Math.min(1.0, -q[2][0]))),
                    Math.atan2(q[1][0], q[0][0]));
            result.put(joint.name(), new Pose(r, t, offset, angles, lags.get(joint.name())));
        }
        return result;
    }

    /** A world position in model pixels, with the head at {@link #HEAD}. */
    private static Point model(Point world, Point head, double[][] toModel) {
        return HEAD.add(apply(toModel, world.sub(head)).scale(1.0 / BLOCKS_PER_PIXEL));
    }

    /** The shortest rotation taking +z to the unit vector {@code b}; opposite +z turns about y. */
    private static double[][] fromZ(Point b) {
        double c = b.z();
        if (c < -0.999999) return new double[][] {{-1, 0, 0}, {0, 1, 0}, {0, 0, -1}};
        // Rodrigues with v = z x b = (-b.y, b.x, 0): R = I + [v] + [v]^2 / (1 + c).
        double vx = -b.y();
        double vy = b.x();
        double k = 1.0 / (1.0 + c);
        return new double[][] {
                {1 - vy * vy * k, vx * vy * k, vy},
                {vx * vy * k, 1 - vx * vx * k, -vx},
                {-vy, vx, 1 - (vx * vx + vy * vy) * k}};
    }

    /** Rotation by {@code degrees} about the x (axis 0) or y (axis 1) axis. */
    private static double[][] rotation(int axis, float degrees) {
        double s = Math.sin(Math.toRadians(degrees));
        double c = Math.cos(Math.toRadians(degrees));
        return axis == 0
                ? new double[][] {{1, 0, 0}, {0, c, -s}, {0, s, c}}
                : new double[][] {{c, 0, s}, {0, 1, 0}, {-s, 0, c}};
    }

    private static double[][] multiply(double[][] a, double[][] b) {
        double[][] m = new double[3][3];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                m[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j];
        return m;
    }

    private static double[][] transpose(double[][] a) {
        return new double[][] {{a[0][0], a[1][0], a[2][0]}, {a[0][1], a[1][1], a[2][1]}, {a[0][2], a[1][2], a[2][2]}};
    }
}
