// Stand-in for Minecraft's Mth: only the members this project calls.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = PI / 180f;

    private Mth() {}

    /**
     * Minecraft's sin and cos read a precomputed lookup table, so their results can differ
     * slightly from these exact Math calls.
     */
    public static float sin(float v) { return (float) Math.sin(v); }
    public static float cos(float v) { return (float) Math.cos(v); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static int lerpInt(float t, int a, int b) { return a + floor(t * (b - a)); }
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
    public static double rotLerp(double t, double a, double b) { return a + t * wrapDegrees(b - a); }
    public static int wrapDegrees(int v) { int w = v % 360; if (w >= 180) w -= 360; if (w < -180) w += 360; return w; }
    public static float wrapDegrees(float v) { float w = v % 360f; if (w >= 180f) w -= 360f; if (w < -180f) w += 360f; return w; }
    public static double wrapDegrees(double v) { double w = v % 360.0; if (w >= 180.0) w -= 360.0; if (w < -180.0) w += 360.0; return w; }
}
