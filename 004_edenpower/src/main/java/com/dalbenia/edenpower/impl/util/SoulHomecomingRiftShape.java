/*
 * Holds the rift's shared geometry: a rectangular contour of 192 points, 48 per side, in units
 * that callers scale by width() and height() at a given opening. center places the rift in front
 * of the feet for yaw, or behind them for an arrival. radius gives the rectangle's extent along an
 * angle. The numbers must match the shape RiftEntry uses for entry tests.
 */
package com.dalbenia.edenpower.impl.util;

import net.minecraft.world.phys.Vec3;

/// Shared numeric geometry for the return rift, usable on both server and client.
public final class SoulHomecomingRiftShape {
    public static final int CONTOUR_STEPS = 192;
    public static final double FORWARD_OFFSET = 2.5;
    public static final double CENTER_HEIGHT = 1.35;
    public static final float WIDTH = 2.0F;
    public static final float HEIGHT = 3.0F;
    public static final float HALF_DEPTH = 0.018F;
    public static final int LIFETIME_TICKS = 600;

    /**
     * width(1) is 4.0, so HALF_WIDTH is 0.25. When scaled back by width(1), a half-width of 1.0
     * gives the full 2-block WIDTH. HEIGHT works the same way with height(1) = 2.14.
     */
    public static final float HALF_WIDTH = WIDTH / (2.0F * width(1.0F));
    public static final float HALF_HEIGHT = HEIGHT / (2.0F * height(1.0F));
    private record Edge(float x, float y) {}
    private static final Edge[] CONTOUR = sampleContour();

    /// Distance from the centre to the rectangular contour along the given angle.
    public static float radius(float angle) {
        double x = Math.abs(Math.cos(angle)), y = Math.abs(Math.sin(angle));
        // The nearer of the vertical and horizontal edges sets the radius. Example: angle 0 gives
        // HALF_WIDTH. The 1e-12 floor stops division by zero on the axes.
        return (float) Math.min(HALF_WIDTH / Math.max(x, 1.0E-12), HALF_HEIGHT / Math.max(y, 1.0E-12));
    }

    private static Edge[] sampleContour() {
        Edge[] edges = new Edge[CONTOUR_STEPS];
        // u runs from 0 to 47/48, so each side stops before its end corner, which is the next
        // side's first point. The sides go right, top, left, bottom, counter-clockwise.
        int perEdge = CONTOUR_STEPS / 4;
        for (int index = 0; index < edges.length; index++) {
            float u = (float) (index % perEdge) / perEdge;
            edges[index] = switch (index / perEdge) {
                case 0 -> new Edge(HALF_WIDTH, HALF_HEIGHT * (2.0F * u - 1.0F));
                case 1 -> new Edge(HALF_WIDTH * (1.0F - 2.0F * u), HALF_HEIGHT);
                case 2 -> new Edge(-HALF_WIDTH, HALF_HEIGHT * (1.0F - 2.0F * u));
                default -> new Edge(HALF_WIDTH * (2.0F * u - 1.0F), -HALF_HEIGHT);
            };
        }
        return edges;
    }

    /**
     * floorMod wraps negative indices and indices past the end back into the contour.
     */
    public static float contourX(int index) { return CONTOUR[Math.floorMod(index, CONTOUR_STEPS)].x; }
    public static float contourY(int index) { return CONTOUR[Math.floorMod(index, CONTOUR_STEPS)].y; }

    public static Vec3 center(Vec3 feet, float yaw, boolean arrival) {
        // An arrival rift sits 1.45 blocks behind the feet. Otherwise it sits 2.5 ahead, along the
        // direction (-sin, cos) of yaw.
        double radians = Math.toRadians(yaw), distance = arrival ? -1.45 : FORWARD_OFFSET;
        return feet.add(-Math.sin(radians) * distance, CENTER_HEIGHT, Math.cos(radians) * distance);
    }

    public static float width(float opening) { return 3.4F + opening * 0.6F; }
    public static float height(float opening) { return 1.78F + opening * 0.36F; }
    public static float lift(float opening) { return 0.14999998F * opening; }
    private SoulHomecomingRiftShape() {}
}
