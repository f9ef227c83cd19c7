/*
 * Caches vertex positions for one wheel slice and rebuilds them only when slot count, slot index
 * or hover growth changes. The slice is one solid band from radius 40 to 28 units inside the outer
 * edge, then about 2-unit bands whose alpha falls off by smoothstep; emit writes the quads with
 * the given colour and alpha times each band's alpha.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.tools.RadialMenuLayout;

import org.joml.Matrix4f;

/** 魔法扇块网格缓存：按槽位与悬停外扩生成带外缘渐隐的顶点，参数未变时复用。 */
public final class SpellWheelSectorMesh {
    private static final float FADE_SPAN = 28.0f;
    private static final float FADE_STEP = 2.0f;
    /**
     * -1 and NaN starts never match real arguments (NaN equals nothing), so the first update
     * always rebuilds.
     */
    private int slots = -1;
    private int slot = -1;
    private float grow = Float.NaN;
    private int steps;
    private float[] coordinates = new float[0];
    private float[] bandAlpha = new float[0];

    /**
     * Returns false on a cache hit and true after a rebuild; throws for slot counts outside 1..12,
     * an index outside the count, or growth that is not finite or outside 0..10. E.g. 8 slots and
     * growth 4: 38 steps, outer 104, fade base 76, 14 fade bands, 15 bands and 4560 floats.
     */
    boolean update(int nextSlots, int nextSlot, float nextGrow) {
        if (slots == nextSlots && slot == nextSlot && grow == nextGrow) {
            return false;
        }
        if (nextSlots < 1 || nextSlots > 12 || nextSlot < 0 || nextSlot >= nextSlots
                || !Float.isFinite(nextGrow) || nextGrow < 0.0f || nextGrow > 10.0f) {
            throw new IllegalArgumentException("轮盘几何参数越界");
        }
        slots = nextSlots;
        slot = nextSlot;
        grow = nextGrow;

        float sweep = 360.0f / slots;
        steps = Math.max(1, Math.round(300.0f * sweep / 360.0f));
        float inner = 40.0f;
        float outer = 100.0f + grow;
        float fadeBase = outer - FADE_SPAN;
        // Always FADE_SPAN, so fade = round(28 / 2) = 14.
        float depth = outer - fadeBase;
        int fade = Math.max(1, Math.round(depth / FADE_STEP));
        int bands = 1 + fade;
        // Arrays are reallocated only when their size changes, so repeat hovers at the same slot
        // count reuse them.
        if (bandAlpha.length != bands) {
            bandAlpha = new float[bands];
        }
        if (coordinates.length != bands * steps * 8) {
            coordinates = new float[bands * steps * 8];
        }

        ArcSamples arc = ArcSamples.get(
                RadialMenuLayout.sliceStartDegrees(slot, slots),
                sweep,
                steps
        );
        band(arc, 0, inner, fadeBase, 1.0f);
        for (int ring = 0; ring < fade; ring++) {
            float first = fadeBase + depth * ring / fade;
            float second = fadeBase + depth * (ring + 1) / fade;
            // Smoothstep of the band midpoint: the first band (progress 1/28) keeps alpha about
            // 0.996, the last (27/28) about 0.004.
            float progress = ((first + second) * 0.5f - fadeBase) / depth;
            float alpha = 1.0f - progress * progress * (3.0f - 2.0f * progress);
            band(arc, ring + 1, first, second, alpha);
        }
        return true;
    }

    /**
     * Stores 8 floats per step as outer(step), inner(step), inner(step+1), outer(step+1), one quad
     * each; band r starts at r * steps * 8.
     */
    private void band(ArcSamples arc, int ring, float inner, float outer, float alpha) {
        bandAlpha[ring] = alpha;
        int output = ring * steps * 8;
        for (int step = 0; step < steps; step++) {
            coordinates[output++] = arc.x(step, outer);
            coordinates[output++] = arc.y(step, outer);
            coordinates[output++] = arc.x(step, inner);
            coordinates[output++] = arc.y(step, inner);
            coordinates[output++] = arc.x(step + 1, inner);
            coordinates[output++] = arc.y(step + 1, inner);
            coordinates[output++] = arc.x(step + 1, outer);
            coordinates[output++] = arc.y(step + 1, outer);
        }
    }

    void emit(VertexConsumer buffer, Matrix4f pose, float red, float green, float blue,
              float alpha) {
        for (int ring = 0; ring < bandAlpha.length; ring++) {
            float effective = alpha * bandAlpha[ring];
            // Band 0 is always emitted; outer bands at or below 0.002 are skipped, e.g. the last
            // band at fade 0.35 gives about 0.0013.
            if (ring > 0 && effective <= 0.002f) {
                continue;
            }
            int end = (ring + 1) * steps * 8;
            for (int index = ring * steps * 8; index < end; index += 2) {
                buffer.addVertex(pose, coordinates[index], coordinates[index + 1], 0.0f)
                        .setColor(red, green, blue, effective);
            }
        }
    }
}
