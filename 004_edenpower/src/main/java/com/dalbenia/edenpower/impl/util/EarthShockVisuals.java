/*
 * Holds tuning numbers and pure helpers for earth-shock particles. previewPixel recolours one
 * authored texture pixel into a final ARGB colour, ambientCount picks how many particles a release
 * radius spawns, and atlasTile with the four tile methods turn a particle's age into a
 * sprite-sheet cell and its UV rectangle. No state is kept; every method depends only on its
 * arguments and the constants.
 */
package com.dalbenia.edenpower.impl.util;

/** 地震冲击粒子的生成与贴图选择规则。 */
public final class EarthShockVisuals {
    public static final int SPAWN_INTERVAL = 3;
    public static final int ROWS = 3;
    public static final int FRAMES_PER_ROW = 8;
    public static final int MIN_LIFETIME = 5;
    public static final int LIFETIME_VARIANTS = 5;
    public static final float BASE_SIZE = 0.33F;
    public static final float SIZE_RANGE = 0.33F;
    public static final float ALPHA = 0.80F;

    /** 粒子主体的深蓝紫基色，以及不透明内部过渡到的核心颜色。 */
    public static final float RED = 0.16F;
    public static final float RED_VARIATION = 0.04F;
    public static final float GREEN = 0.12F;
    public static final float BLUE = 0.36F;
    public static final float CORE_RED = 0.44F;
    public static final float CORE_GREEN = 0.36F;
    public static final float CORE_BLUE = 0.70F;
    public static final float CORE_START = 0.50F;
    public static final float CORE_END = 0.94F;

    /** 外圈柔光的颜色与强度。 */
    public static final float HALO_RED = 0.29F;
    public static final float HALO_GREEN = 0.22F;
    public static final float HALO_BLUE = 0.52F;
    public static final float HALO_STRENGTH = 0.22F;

    /** 光照较暗时保留足够明度，避免强调部分被染成黑色。 */
    public static final float ACCENT_LIGHT_FLOOR = 0.38F;

    /** 运行时着色的确定性 CPU 预览，返回最终 ARGB 颜色。 */
    public static int previewPixel(int authoredArgb, float redVariation, float lightMultiplier) {
        // Authored alpha drives the rest of the method; a fully transparent texel returns 0 at
        // once.
        float authoredAlpha = (authoredArgb >>> 24) / 255.0F;
        if (authoredAlpha == 0.0F) {
            return 0;
        }

        float authoredRed = (authoredArgb >>> 16 & 255) / 255.0F;
        float authoredGreen = (authoredArgb >>> 8 & 255) / 255.0F;
        float authoredBlue = (authoredArgb & 255) / 255.0F;
        // Alpha between CORE_START and CORE_END is remapped to 0..1 and smoothstepped. Texels
        // below 0.5 alpha keep the pure base colour, and for alpha 1 the value (1 - 0.5) / 0.44
        // exceeds 1 and is clamped, so the texel is fully core.
        float coreAmount = Math.clamp((authoredAlpha - CORE_START) / (CORE_END - CORE_START), 0.0F, 1.0F);
        coreAmount = coreAmount * coreAmount * (3.0F - 2.0F * coreAmount);
        // The floor applies only to the core and halo terms; the base colour still scales by the
        // raw light multiplier.
        float accentLight = Math.max(ACCENT_LIGHT_FLOOR, lightMultiplier);

        float shapedAlpha = authoredAlpha * ALPHA;
        // The halo uses sqrt(alpha), so faint texels get proportionally more glow, and totalAlpha
        // composites the shaped layer over it. For alpha 1: shaped 0.8, soft 0.176, total 0.8 +
        // 0.176 * 0.2 = 0.8352, stored as 213.
        float softAlpha = (float) Math.sqrt(authoredAlpha) * HALO_STRENGTH * ALPHA;
        float totalAlpha = shapedAlpha + softAlpha * (1.0F - shapedAlpha);
        float[] base = {
                authoredRed * (RED + redVariation) * lightMultiplier,
                authoredGreen * GREEN * lightMultiplier,
                authoredBlue * BLUE * lightMultiplier
        };
        float[] core = {CORE_RED, CORE_GREEN, CORE_BLUE};
        float[] halo = {HALO_RED, HALO_GREEN, HALO_BLUE};

        int pixel = Math.round(totalAlpha * 255.0F) << 24;
        for (int channel = 0; channel < 3; channel++) {
            float interiorAndCore = base[channel] * (1.0F - coreAmount) + core[channel] * accentLight * coreAmount;
            float shaped = interiorAndCore * shapedAlpha + halo[channel] * accentLight * softAlpha * (1.0F - shapedAlpha);
            // The channel sums are weighted by their layer alphas, so dividing by totalAlpha
            // yields straight colour for the ARGB result.
            int value = Math.round(shaped / totalAlpha * 255.0F);
            pixel |= value << 16 - channel * 8;
        }
        return pixel;
    }

    /** 范围变大时粒子数量随之增加，并设上限。 */
    public static int ambientCount(float releaseRadius) {
        if (!Float.isFinite(releaseRadius)) {
            return 3;
        }
        // The count grows with area. Radius 5 gives ceil(5.0) = 5, radius 8 gives ceil(12.8) = 13,
        // and radius 9 gives 17, which is capped to 14. Small radii stay at 3.
        return Math.max(3, Math.min(14, (int) Math.ceil(releaseRadius * releaseRadius * 0.20D)));
    }

    /** 从起始帧开始，按生命进度均匀推进至多 8 帧。 */
    public static int atlasTile(int startFrame, int age, int maxAge) {
        // Progress age/maxAge maps onto frames 0..7 and is capped at 7. Age 5 of 10 gives (int)
        // 3.5 = 3, so the tile is startFrame + 3.
        int frame = Math.min(FRAMES_PER_ROW - 1,
                (int) ((float) age / maxAge * (FRAMES_PER_ROW - 1)));
        return startFrame + frame;
    }

    public static float tileU0(int tile) {
        // Tile 11 sits in column 11 % 8 = 3, so U starts at 0.375.
        return (tile % FRAMES_PER_ROW) / (float) FRAMES_PER_ROW;
    }

    /** 右边界略微内缩。 */
    public static float tileU1(int tile) {
        // The edge ends 0.000125 short of where the next column starts.
        return (tile % FRAMES_PER_ROW + 1) / (float) FRAMES_PER_ROW - 0.000125F;
    }

    public static float tileV0(int tile) {
        // The row is tile / FRAMES_PER_ROW; tile 11 is row 1, giving 0.125.
        return (tile / FRAMES_PER_ROW) / (float) FRAMES_PER_ROW;
    }

    public static float tileV1(int tile) {
        return (tile / FRAMES_PER_ROW + 1) / (float) FRAMES_PER_ROW - 0.000125F;
    }

    private EarthShockVisuals() {
    }
}
