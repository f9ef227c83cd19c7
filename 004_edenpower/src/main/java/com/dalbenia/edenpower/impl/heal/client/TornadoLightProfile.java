package com.dalbenia.edenpower.impl.heal.client;

/// Smooths three packed light samples (lower, middle, upper band) taken along the tornado and
/// interpolates them by height and partial tick.
public final class TornadoLightProfile {
    /**
     * Relative heights of the lower, middle and upper bands; at() interpolates between
     * neighbouring bands.
     */
    private static final float[] HEIGHTS = {0.15f, 0.5f, 0.9f};

    private final float[] block = new float[3];
    private final float[] sky = new float[3];
    private final float[] previousBlock = new float[3];
    private final float[] previousSky = new float[3];
    /**
     * False until the first update; until then the previous arrays hold zeros.
     */
    private boolean ready;

    /// Y at which the light for the given band is sampled, at least 1.1 blocks above the base.
    public static double sampleY(double entityY, double groundY, float height, int band) {
        return Math.max(entityY, groundY) + Math.max(1.1, height * HEIGHTS[band]);
    }

    /**
     * Samples are packed with block light in the low 16 bits and sky light in the high 16 bits; a
     * negative sample means none. Each update moves 32% toward a valid sample, and a missing
     * sample keeps the old value.
     */
    public void update(int lower, int middle, int upper) {
        int[] samples = {lower, middle, upper};
        for (int band = 0; band < 3; band++) {
            int sample = samples[band];
            // On the first update a missing sample borrows the first valid one, so every band
            // starts from a real value instead of darkness.
            if (!ready && sample < 0) {
                for (int candidate : samples) {
                    if (candidate >= 0) {
                        sample = candidate;
                        break;
                    }
                }
            }
            if (!ready) {
                block[band] = sample < 0 ? 0.0f : sample & 0xFFFF;
                sky[band] = sample < 0 ? 0.0f : sample >>> 16 & 0xFFFF;
            }
            // The previous value is kept so at() can interpolate by partial tick.
            previousBlock[band] = block[band];
            previousSky[band] = sky[band];
            if (sample >= 0) {
                block[band] += ((sample & 0xFFFF) - block[band]) * 0.32f;
                sky[band] += ((sample >>> 16 & 0xFFFF) - sky[band]) * 0.32f;
            }
        }
        ready = true;
    }

    public int at(float height, float partial) {
        // Heights below 0.5 blend the lower and middle bands, others the middle and upper. For
        // example, 0.325 is halfway between 0.15 and 0.5 before smoothing.
        int lower = height < HEIGHTS[1] ? 0 : 1;
        int upper = lower + 1;
        float vertical = TornadoVisuals.smooth((height - HEIGHTS[lower]) / (HEIGHTS[upper] - HEIGHTS[lower]));
        float alpha = TornadoVisuals.clamp(partial);
        float blockLower = lerp(previousBlock[lower], block[lower], alpha);
        float blockUpper = lerp(previousBlock[upper], block[upper], alpha);
        float skyLower = lerp(previousSky[lower], sky[lower], alpha);
        float skyUpper = lerp(previousSky[upper], sky[upper], alpha);
        // Each result is clamped to 0..240 and repacked in the same layout.
        int blockValue = Math.clamp(Math.round(lerp(blockLower, blockUpper, vertical)), 0, 240);
        int skyValue = Math.clamp(Math.round(lerp(skyLower, skyUpper, vertical)), 0, 240);
        return blockValue | skyValue << 16;
    }

    private static float lerp(float from, float to, float alpha) {
        return from + (to - from) * alpha;
    }
}
