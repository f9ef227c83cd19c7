/*
 * Holds the textures, colours and sizes for the sword HUD and computes where each sword is placed.
 * swordPose fans five slots from −30 to +30 degrees. SwordPose maps a texture coordinate to the
 * HUD by rotating it around the pommel texel, scaling it and moving it to a fixed pivot. starX and
 * starY look up fixed star offsets.
 */
package com.dalbenia.edenpower.impl.client.render;

/** 飞剑HUD的贴图、颜色与布局常量，以及剑槽位姿计算。 */
public final class CelestialHudStyle {
    public static final String SWORD_TEXTURE = "textures/gui/hud/celestial_sword.png";
    public static final String STAR_TEXTURE = "textures/gui/hud/celestial_star.png";
    public static final int SWORD_SLOTS = 5;
    public static final int HUD_SIZE = 32;
    public static final int HUD_BOTTOM_GAP = 53;
    public static final int SWORD_TEXTURE_SIZE = 32;
    public static final int STAR_TEXTURE_SIZE = 16;
    public static final int STAR_SIZE = 7;
    public static final int DORMANT_COLOR = 0xFF687B9E;
    public static final int MANA_COLOR = 0xFF58AFFF;
    public static final int LIT_COLOR = 0xEBFFFFFF;
    public static final int SWORD_LIT_COLOR = 0xB8FFFFFF;
    public static final float POMMEL_U = 15.5F;
    public static final float POMMEL_V = 30.5F;

    /**
     * Six star offsets, indexed directly by starX and starY without a range check.
     */
    private static final int[][] STARS = {{-18, -6}, {-15, 3}, {-9, 11}, {9, 11}, {15, 3}, {18, -6}};

    private CelestialHudStyle() {}

    public static SwordPose swordPose(int slot) {
        if (slot < 0 || slot >= SWORD_SLOTS) throw new IllegalArgumentException("飞剑槽位越界：" + slot);
        // Slot 0 is at −30 degrees and slot 4 at +30, in 15-degree steps, all around pivot (16,
        // 26) at scale 0.875.
        return new SwordPose(-30.0F + slot * 15.0F, 16.0F, 26.0F, 0.875F);
    }

    public record SwordPose(float angle, float pivotX, float pivotY, float scale) {
        public float projectX(float u, float v) {
            double radians = Math.toRadians(angle);
            // The pommel texel (15.5, 30.5) always maps to the pivot. At angle 0, texel (15.5,
            // 0.5) maps to x = 16 and y = 26 + 0.875 × −30 = −0.25.
            return pivotX + scale * (float) ((u - POMMEL_U) * Math.cos(radians) - (v - POMMEL_V) * Math.sin(radians));
        }

        public float projectY(float u, float v) {
            double radians = Math.toRadians(angle);
            return pivotY + scale * (float) ((u - POMMEL_U) * Math.sin(radians) + (v - POMMEL_V) * Math.cos(radians));
        }
    }

    public static int starX(int slot) { return STARS[slot][0]; }

    public static int starY(int slot) { return STARS[slot][1]; }
}
