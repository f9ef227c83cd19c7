/*
 * Rules for six scattered snowflakes. launch spreads them evenly around a square just outside the
 * given width, with staggered speeds, and halfSize recovers each flake's size tier from its
 * horizontal speed. progress, alpha and size shape the fade and shrink over a lifetime.
 */
package com.dalbenia.edenpower.impl.util;

/** 散开雪花的运动与外观规则。 */
public final class FrostArrowSnowflakeMotion {
    public static final int COUNT = 6;
    public static final float FRICTION = 0.86F;
    public static final float GRAVITY = 0.025F;
    public static final int MIN_LIFETIME = 11;
    public static final int LIFETIME_VARIANTS = 4;

    private FrostArrowSnowflakeMotion() {
    }

    /** 六向对称发射，生成点落在包围宽度外的方形外框上。 */
    public static Launch launch(int index, double width, double height, double phase) {
        double angle = phase + index * Math.PI * 2.0D / COUNT;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double safeRadius = Math.max(0.12D, width * 0.5D) + 0.12D;
        // Dividing by the larger of |cos| and |sin| puts the point on a square of half-side
        // safeRadius. A width of 0.6 gives 0.42 at 0° and about 0.59 at 45°.
        double spawnDistance = safeRadius / Math.max(Math.abs(cos), Math.abs(sin));
        double verticalBand = Math.min(0.65D, Math.max(0.08D, height * 0.28D));
        // Index modulo 3 picks a speed of 0.09, 0.12 or 0.15. Even indices rise and odd ones sink.
        double speed = 0.09D + (index % 3) * 0.03D;
        double verticalVelocity = index % 2 == 0 ? 0.055D : -0.015D;
        return new Launch(cos * spawnDistance,
                Math.sin(angle * 2.0D + 0.6D) * verticalBand,
                sin * spawnDistance,
                cos * speed,
                verticalVelocity,
                sin * speed);
    }

    /** 水平速度越快，雪花越大。 */
    public static float halfSize(double vx, double vz) {
        double speed = Math.hypot(vx, vz);
        // Inverts the launch speeds: 0.09, 0.12 and 0.15 map to tiers 0, 1 and 2, which give half
        // sizes 0.18, 0.255 and 0.33.
        int tier = (int) Math.round((speed - 0.09D) / 0.03D);
        return 0.18F + 0.075F * Math.clamp(tier, 0, 2);
    }

    public static float progress(float age, int maxAge) {
        // A maxAge below 1 is treated as 1, so there is no division by zero.
        return Math.clamp(age / Math.max(1, maxAge), 0.0F, 1.0F);
    }

    /** 先保持清晰，再平滑淡出。 */
    public static float alpha(float age, int maxAge) {
        // Alpha holds at 0.98 until 22% of life, then smoothsteps to 0 at the end.
        float fade = Math.clamp((progress(age, maxAge) - 0.22F) / 0.78F, 0.0F, 1.0F);
        return 0.98F * (1.0F - fade * fade * (3.0F - 2.0F * fade));
    }

    /** 随生命进度最多缩小 12%。 */
    public static float size(float halfSize, float age, int maxAge) {
        return halfSize * (1.0F - 0.12F * progress(age, maxAge));
    }

    public record Launch(double x, double y, double z, double vx, double vy, double vz) {
    }
}
