/*
 * Writes flat glow-and-core quads for a cloud group's flash segments into a vertex consumer,
 * treating coordinates as relative to a camera at the origin. Alpha is the product of flash
 * strength, the group envelope and each segment's reveal.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class MinghaiCloudLightningRenderer {
    private static final float CORE_WIDTH = 0.075f;
    private static final float GLOW_WIDTH = 0.30f;

    static void emit(VertexConsumer buffer, MinghaiStormRenderer.Cloud group) {
        MinghaiCloudVisuals.Flash flash = group.flash();
        List<MinghaiCloudVisuals.Segment> segments = group.segments();
        // Nothing is drawn when there is no flash, when strength or envelope is not positive, or
        // when there are no segments.
        if (flash == null || flash.strength() <= 0f || group.envelope() <= 0f || segments.isEmpty()) return;
        Vec3 origin = group.origin(), side = group.cameraRight();
        // First pass draws the wide glow, second the thin core.
        for (int pass = 0; pass < 2; pass++) for (MinghaiCloudVisuals.Segment segment : segments) {
            // Segments light up one after another by index over 1.5 units of flash age: with 10
            // segments at age 0.75, indices 0 to 4 are fully shown and index 5 is not shown yet.
            float reveal = Math.clamp(flash.age() / 1.5f * segment.count() - segment.index(), 0f, 1f);
            if (reveal <= 0f) continue;
            Vec3 start = new Vec3(segment.start().x(), segment.start().y(), segment.start().z()).add(origin);
            Vec3 end = new Vec3(segment.end().x(), segment.end().y(), segment.end().z()).add(origin);
            float width = (pass == 0 ? GLOW_WIDTH : CORE_WIDTH) * (segment.branch() ? 0.6f : 1f);
            // The colours are blue-white. The fixed alpha factors come to 0.105 for the glow pass
            // and 0.301 for the core pass.
            emitStrip(buffer, start, end, side, width, pass == 0 ? 0.18f : 0.62f,
                    pass == 0 ? 0.42f : 0.76f, 1f, flash.strength() * group.envelope() * reveal
                            * 0.35f * (pass == 0 ? 0.30f : 0.86f));
        }
    }

    // Camera-facing quad along the segment; falls back to the camera's right vector when the view is parallel.
    private static void emitStrip(VertexConsumer buffer, Vec3 start, Vec3 end, Vec3 right,
            float width, float red, float green, float blue, float alpha) {
        // The camera is at the origin, so the negated midpoint points from the segment toward the
        // camera.
        Vec3 axis = end.subtract(start).normalize(), toCamera = start.add(end).scale(-0.5);
        // The cross product is perpendicular to both the segment and the view, so the quad lies
        // edge-on to the segment and faces the camera.
        Vec3 normal = axis.cross(toCamera);
        if (normal.lengthSqr() < 1.0e-8) normal = right;
        // The offset is applied to both sides, so the strip is twice width across.
        Vec3 offset = normal.normalize().scale(width);
        // The corners go start-, start+, end+, end-, which walks the quad's edge in order.
        buffer.addVertex((float) (start.x - offset.x), (float) (start.y - offset.y), (float) (start.z - offset.z)).setColor(red, green, blue, alpha);
        buffer.addVertex((float) (start.x + offset.x), (float) (start.y + offset.y), (float) (start.z + offset.z)).setColor(red, green, blue, alpha);
        buffer.addVertex((float) (end.x + offset.x), (float) (end.y + offset.y), (float) (end.z + offset.z)).setColor(red, green, blue, alpha);
        buffer.addVertex((float) (end.x - offset.x), (float) (end.y - offset.y), (float) (end.z - offset.z)).setColor(red, green, blue, alpha);
    }

    private MinghaiCloudLightningRenderer() {}
}
