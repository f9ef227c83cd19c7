/*
 * Builds the domain collapse effect as vertices passed to sinks. Seven mirrors circle a core point
 * and shrink inward as a compression curve advances, glowing filaments reach toward the centre,
 * and a faceted core flashes near the end. compression, mirrorCenter and mirrorBasis supply the
 * shared timing and placement. drawMirrors applies them to a supplied mirror model, and draw emits
 * filaments and core, writing solid faces to the body sink and glowing edges to the glow sink.
 * Nothing is drawn unless age is finite and between 0 and 30, and mirrors and filaments also need
 * age below 24.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.server.skills.active.DomainCollapseLogic;

import net.minecraft.world.phys.Vec3;

public final class DomainCollapseGeometry {
    public static final int MIRROR_COUNT = 7;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final Vec3 CORE = new Vec3(0.0, 0.9, 0.0);
    private static final int BLUE = 0x85BAFF, CORE_SHADOW = 0x155D70,
            CORE_MID = 0x21798B, CORE_LIGHT = 0x40A4AF, CORE_EDGE = 0x2E91A0,
            CORE_HIGHLIGHT = 0x96E2E1, CORE_GLOW = 0x69C8CD;

    private DomainCollapseGeometry() {
    }

    /**
     * A slow term over the first 20 age units, weighted 0.10, is blended with a fast term over
     * ages 20 to 24, weighted 0.90, so most of the collapse falls in the last four units.
     */
    public static float compression(float age) {
        return 0.10F * RiftPierceGeometry.ease(age / 20.0F)
                + 0.90F * RiftPierceGeometry.ease((age - 20.0F) / 4.0F);
    }

    public static Vec3 mirrorCenter(int index, float radius, float age) {
        // Mirrors are spaced evenly by 2*pi/7 plus a fixed 0.21 rad; mirrorBasis uses the same
        // angle, so each mirror faces outward from its own position.
        final double angle = index * Math.PI * 2.0 / MIRROR_COUNT + 0.21;
        final double remaining = 1.0F - compression(age);
        // Distance from the core starts at 94 percent of the safe radius and shrinks with the
        // share left after compression.
        final double range = DomainCollapseLogic.safeRadius(radius) * 0.94 * remaining;
        return new Vec3(Math.cos(angle) * range, CORE.y, Math.sin(angle) * range);
    }

    public static RiftPierceGeometry.Basis mirrorBasis(int index, float radius) {
        final double angle = index * Math.PI * 2.0 / MIRROR_COUNT + 0.21;
        final Vec3 outward = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
        // Side is UP cross outward, the horizontal tangent to the circle, so local x runs along
        // the ring, y points up and z points outward.
        return new RiftPierceGeometry.Basis(UP.cross(outward), UP, outward);
    }

    public static Vec3 orient(RiftPierceGeometry.Basis basis, Vec3 vector) {
        return basis.side().scale(vector.x).add(basis.up().scale(vector.y))
                .add(basis.forward().scale(vector.z));
    }

    public static void drawMirrors(DomainCollapseMirrorModel model, DomainCollapseMirrorModel.Sink sink,
                                   float radius, float age) {
        if (model == null || !Float.isFinite(age) || age <= 0.0F || age >= 24.0F) return;
        final float appear = RiftPierceGeometry.ease(age / 3.0F);
        final float remaining = 1.0F - compression(age);
        // Size grows from 30 percent as the mirror appears and shrinks to 15 percent of that as
        // compression completes; alpha uses the same two factors.
        final double scale = (0.30 + 0.70 * appear) * (0.15 + 0.85 * remaining);
        final float alpha = appear * remaining;
        for (int i = 0; i < MIRROR_COUNT; i++) {
            final Vec3 center = mirrorCenter(i, radius, age);
            final RiftPierceGeometry.Basis basis = mirrorBasis(i, radius);
            for (DomainCollapseMirrorModel.Face face : model.faces()) {
                // Normals are oriented but not scaled or translated, since only their direction
                // matters.
                final Vec3 normal = orient(basis, face.normal());
                for (DomainCollapseMirrorModel.Vertex vertex : face.vertices()) {
                    sink.vertex(center.add(orient(basis, vertex.position()).scale(scale)),
                            vertex.u(), vertex.v(), normal, alpha);
                }
            }
        }
    }

    public static void drawBody(RiftPierceGeometry.Sink body, float radius, float age) {
        draw(body, null, radius, age);
    }

    public static void drawGlow(RiftPierceGeometry.Sink glow, float radius, float age) {
        draw(null, glow, radius, age);
    }

    /**
     * Either sink may be null; drawBody and drawGlow each pass only one, so body and glow geometry
     * can be emitted in separate passes.
     */
    public static void draw(RiftPierceGeometry.Sink body, RiftPierceGeometry.Sink glow, float radius, float age) {
        if (!Float.isFinite(age) || age <= 0.0F || age >= 30.0F) return;
        final float appear = RiftPierceGeometry.ease(age / 3.0F);
        final float compression = compression(age);
        final float remaining = 1.0F - compression;
        if (glow != null && age < 24.0F) {
            for (int i = 0; i < 3; i++) {
                // Filaments come from mirrors 0, 2 and 4; each starts 18 percent of the way to the
                // core, ends 84 percent of the way from that start to the core, and arches upward
                // by 0.22 times the remaining share.
                final Vec3 start = mirrorCenter(i * 2, radius, age).lerp(CORE, 0.18);
                final Vec3 end = start.lerp(CORE, 0.84);
                final Vec3 control = start.lerp(end, 0.5).add(0.0, 0.22 * remaining, 0.0);
                filament(glow, start, control, end, 0.05 * remaining,
                        0.18F * appear * remaining, age, i);
            }
        }
        // Core brightness is a rising ease from age 21 over 3 units times one minus a falling ease
        // from age 24 over 6 units.
        final float coreFlash = RiftPierceGeometry.ease((age - 21.0F) / 3.0F)
                * (1.0F - RiftPierceGeometry.ease((age - 24.0F) / 6.0F));
        if (coreFlash > 0.0F) {
            final double coreScale = (0.16 + 0.45 * RiftPierceGeometry.ease((age - 23.0F) / 2.0F))
                    * (1.0F - RiftPierceGeometry.ease((age - 26.0F) / 4.0F));
            core(body, glow, coreScale, coreFlash, age);
        }
    }

    private static void filament(RiftPierceGeometry.Sink out, Vec3 start, Vec3 control, Vec3 end,
                                 double width, float alpha, float age, int index) {
        final int segments = 24;
        // Each segment's alpha goes to zero at both ends through sin(t*pi) and flickers between 60
        // and 100 percent through a cosine whose phase moves with age and the filament index.
        for (int i = 0; i < segments; i++) {
            final double a = (double) i / segments;
            final double b = (i + 1.0) / segments;
            final Vec3 left = curve(start, control, end, a);
            final Vec3 right = curve(start, control, end, b);
            final float leftAlpha = (float) (alpha * Math.sin(a * Math.PI)
                    * (0.6 + 0.4 * Math.cos(a * 5.0 + age * 0.3 + index)));
            final float rightAlpha = (float) (alpha * Math.sin(b * Math.PI)
                    * (0.6 + 0.4 * Math.cos(b * 5.0 + age * 0.3 + index)));
            // Using UP as the side vector makes each filament a vertical ribbon.
            softStrip(out, left, right, UP, width, leftAlpha, rightAlpha, BLUE);
        }
    }

    private static Vec3 curve(Vec3 start, Vec3 control, Vec3 end, double t) {
        // Quadratic Bezier point at t.
        return start.scale((1.0 - t) * (1.0 - t))
                .add(control.scale(2.0 * t * (1.0 - t)))
                .add(end.scale(t * t));
    }

    private static void core(RiftPierceGeometry.Sink body, RiftPierceGeometry.Sink glow,
                             double scale, float alpha, float age) {
        final Vec3 top = CORE.add(0.08 * scale, 1.15 * scale, 0.0);
        final Vec3 bottom = CORE.add(-0.12 * scale, -0.95 * scale, 0.08 * scale);
        // Five ring points rotate slowly with age and shift vertically by 0.14*scale*sin(i*2.1),
        // forming an uneven double pyramid between the top and bottom apexes.
        final Vec3[] ring = new Vec3[5];
        for (int i = 0; i < ring.length; i++) {
            final double angle = i * Math.PI * 2.0 / ring.length + 0.30 + age * 0.025;
            ring[i] = CORE.add(Math.cos(angle) * scale, 0.14 * scale * Math.sin(i * 2.1),
                    Math.sin(angle) * scale);
        }
        for (int i = 0; i < ring.length; i++) {
            final Vec3 a = ring[i];
            final Vec3 b = ring[(i + 1) % ring.length];
            if (body != null) {
                triangle(body, top, a, b, i % 2 == 0 ? CORE_MID : CORE_LIGHT, alpha * 0.72F);
                // Lower faces list b before a, which reverses their winding relative to the upper
                // faces.
                triangle(body, bottom, b, a, CORE_SHADOW, alpha * 0.80F);
            }
            if (glow != null) {
                edge(glow, top, a, 0.05, alpha * 0.70F);
                edge(glow, bottom, a, 0.04, alpha * 0.50F);
                edge(glow, a, b, 0.05, alpha * 0.80F);
            }
        }
    }

    private static void triangle(RiftPierceGeometry.Sink out, Vec3 a, Vec3 b, Vec3 c, int color, float alpha) {
        out.vertex(a, color, alpha);
        out.vertex(b, color, alpha);
        out.vertex(c, color, alpha);
        // The last vertex is repeated so each triangle fills a four-vertex group, the same size
        // softStrip emits per column.
        out.vertex(c, color, alpha);
    }

    private static void edge(RiftPierceGeometry.Sink out, Vec3 a, Vec3 b, double radius, float alpha) {
        final Vec3 forward = b.subtract(a).normalize();
        // A horizontal side perpendicular to the edge; when the edge is within about 6 degrees of
        // vertical the cross product is too short, so the x axis is used instead.
        Vec3 side = forward.cross(UP);
        if (side.lengthSqr() < 0.01) side = new Vec3(1.0, 0.0, 0.0);
        side = side.normalize();
        // A wide dim strip and a narrow bright strip share one plane, and a third strip lies in
        // the perpendicular plane, so the edge has width in two directions.
        softStrip(out, a, b, side, radius, alpha * 0.45F, alpha * 0.45F, CORE_EDGE);
        softStrip(out, a, b, side, radius * 0.30, alpha, alpha, CORE_HIGHLIGHT);
        softStrip(out, a, b, forward.cross(side).normalize(), radius * 0.40,
                alpha * 0.45F, alpha * 0.45F, CORE_GLOW);
    }

    private static void softStrip(RiftPierceGeometry.Sink out, Vec3 start, Vec3 end, Vec3 side,
                                  double width, float leftAlpha, float rightAlpha, int color) {
        // Four columns span -1 to 1 in steps of 0.5, and alpha is scaled by (1-u^2)^2: 1 at the
        // centre, 0.5625 at plus or minus 0.5 and 0 at both edges.
        for (int column = 0; column < 4; column++) {
            final double lower = -1.0 + column * 0.5;
            final double upper = lower + 0.5;
            final float lowerFade = (float) Math.pow(1.0 - lower * lower, 2.0);
            final float upperFade = (float) Math.pow(1.0 - upper * upper, 2.0);
            out.vertex(start.add(side.scale(lower * width)), color, leftAlpha * lowerFade);
            out.vertex(end.add(side.scale(lower * width)), color, rightAlpha * lowerFade);
            out.vertex(end.add(side.scale(upper * width)), color, rightAlpha * upperFade);
            out.vertex(start.add(side.scale(upper * width)), color, leftAlpha * upperFade);
        }
    }
}
