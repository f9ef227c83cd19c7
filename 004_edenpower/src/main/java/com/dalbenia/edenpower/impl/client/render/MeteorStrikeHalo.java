package com.dalbenia.edenpower.impl.client.render;

/** Meteor-sized version of the fireball halo, scaled and faded. */
public final class MeteorStrikeHalo {
    private MeteorStrikeHalo() {}

    public static final float METEOR_SIZE = 0.7F;
    public static final float SIZE_RATIO = 2.8F;
    /** Half extent used when culling the halo. */
    public static final double CULL_HALF_EXTENT = 1.3D;

    /** Emits the fireball halo scaled by {@code sizeScale} and faded by {@code alpha}, both clamped to 0..1. */
    public static void emit(float age, float sizeScale, float alpha, FireballHalo.VertexSink sink) {
        // For example, sizeScale 0.5 gives scale 1.4 and sizeScale 1.0 gives the full 2.8.
        float scale = SIZE_RATIO * Math.clamp(sizeScale, 0.0F, 1.0F);
        float opacity = Math.clamp(alpha, 0.0F, 1.0F);
        // Brightness is multiplied by the clamped alpha and rounded, so alpha 0.5 turns brightness
        // 200 into 100.
        FireballHalo.emit(age, (x, y, red, green, blue, brightness) ->
                sink.vertex(x * scale, y * scale, red, green, blue, Math.round(brightness * opacity)));
    }

}
