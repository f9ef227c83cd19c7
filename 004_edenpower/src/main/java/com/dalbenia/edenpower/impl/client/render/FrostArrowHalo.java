package com.dalbenia.edenpower.impl.client.render;

/**
 * Stretches the fireball halo along the arrow's projected axis,
 * with red and blue swapped.
 */
public final class FrostArrowHalo {
    /** Aligned with the model origin 13 px behind the arrow tip. */
    public static final float CENTER_BEHIND_TIP = 13.0F / 16.0F;

    public static void emit(float age, float axisX, float axisY, FireballHalo.VertexSink sink) {
        float length = (float) Math.hypot(axisX, axisY);
        // A non-finite axis is zeroed so no NaN reaches the vertices; the direction then falls
        // back to (1, 0).
        if (!Float.isFinite(length)) {
            axisX = 0.0F;
            axisY = 0.0F;
            length = 0.0F;
        }
        float ux = length > 0.000001F ? axisX / length : 1.0F;
        float uy = length > 0.000001F ? axisY / length : 0.0F;
        // Stretch runs from 1 to 2.5. A length of 0.4 gives 1.6, and any length of 1 or more gives
        // 2.5.
        float stretch = 1.0F + 1.5F * Math.min(1.0F, length);
        FireballHalo.emit(age, (x, y, red, green, blue, intensity) -> {
            float along = x * stretch;
            // Rotates the stretched x onto the axis and passes red and blue swapped.
            sink.vertex(
                    ux * along - uy * y,
                    uy * along + ux * y,
                    blue, green, red, intensity
            );
        });
    }

    private FrostArrowHalo() {
    }
}
