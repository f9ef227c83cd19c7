/*
 * Precomputes icon positions and divider strips for a wheel of 1 to 12 slots, rebuilding only when
 * update sees a new count. Icons sit at radius 66 around RadialMenuLayout's slice-centre angles.
 * Each divider is 60 one-unit quads from radius 40 to 100, stored as 8 floats per quad, with one
 * per-segment alpha table shared by all slots. Callers call update before reading icon, segment,
 * alpha or coordinate values.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.client.tools.RadialMenuLayout;

/**
 * Caches icon positions and divider geometry for the current slot count.
 */
public final class SpellWheelGeometry {
    /**
     * -1 guarantees that the first update rebuilds.
     */
    private int slots = -1;

    private int[] iconX = new int[0];
    private int[] iconY = new int[0];
    private float[][] dividerVertices = new float[0][];
    private float[] dividerAlpha = new float[0];

    /** @return true when a slot-count rebuild occurred. */
    public boolean update(int count) {
        if (slots == count) {
            return false;
        }
        // Checked only after the equality test. An invalid count throws before any field is
        // changed.
        if (count < 1 || count > 12) {
            throw new IllegalArgumentException("轮盘槽数越界");
        }
        slots = count;
        this.iconX = new int[count];
        this.iconY = new int[count];
        // 60 segments of one unit each span radii 40 to 100.
        int segments = (int) Math.ceil(60.0);
        this.dividerVertices = new float[count][segments * 8];
        this.dividerAlpha = new float[segments];
        for (int slot = 0; slot < count; slot++) {
            // 图标中心位于等分弧的正中央，故复用 RadialMenuLayout 的角度公式。
            double angle = Math.toRadians(RadialMenuLayout.iconAngleDegrees(slot, count));
            // Icon position is the point at radius 66, minus 8 on each axis, rounded to whole
            // pixels.
            iconX[slot] = Math.round((float) (Math.cos(angle) * 66.0) - 8.0F);
            iconY[slot] = Math.round((float) (Math.sin(angle) * 66.0) - 8.0F);

            // 分隔线位于切片起始角，沿半径 40 到 100 分段绘制。
            float boundary = RadialMenuLayout.wrapDegrees(RadialMenuLayout.sliceStartDegrees(slot, count));
            for (int segment = 0; segment < segments; segment++) {
                float from = 40.0F + segment;
                // Since from is at most 99, the cap at 100 never shortens a segment.
                float to = Math.min(100.0F, from + 1.0F);
                // 透明度沿半径在四分之一处达到峰值，再平滑衰减。
                float outward = ((from + to) * 0.5F - 40.0F) / 60.0F;
                float triangle = outward <= 0.25F ? outward / 0.25F : (1.0F - outward) / 0.75F;
                dividerAlpha[segment] = 0.75F * triangle * triangle * (3.0F - 2.0F * triangle);
                // 按半径换算半宽角度，使分隔线宽度保持恒定。
                float innerHalf = (float) Math.toDegrees(0.175F / Math.max(0.001F, from));
                float outerHalf = (float) Math.toDegrees(0.175F / Math.max(0.001F, to));
                // Corners go outer-left, inner-left, inner-right, outer-right, with each vertex
                // stored as an x,y pair.
                vertex(slot, segment * 8, to, boundary - outerHalf);
                vertex(slot, segment * 8 + 2, from, boundary - innerHalf);
                vertex(slot, segment * 8 + 4, from, boundary + innerHalf);
                vertex(slot, segment * 8 + 6, to, boundary + outerHalf);
            }
        }
        return true;
    }

    private void vertex(int slot, int offset, float radius, float degrees) {
        double angle = Math.toRadians(degrees);
        dividerVertices[slot][offset] = (float) (Math.cos(angle) * radius);
        dividerVertices[slot][offset + 1] = (float) (Math.sin(angle) * radius);
    }

    public int iconX(int slot) {
        return iconX[slot];
    }

    public int iconY(int slot) {
        return iconY[slot];
    }

    public int segments() {
        return dividerAlpha.length;
    }

    public float alpha(int segment) {
        return dividerAlpha[segment];
    }

    /**
     * Offsets are segment × 8 plus corner × 2, with x at even offsets and y at odd ones.
     */
    public float coordinate(int slot, int offset) {
        return dividerVertices[slot][offset];
    }
}
