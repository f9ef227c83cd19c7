/*
 * Keeps a client-side running estimate of current mana. set() validates and stores mana, maximum
 * and regeneration percent, and tick() raises mana each tick until it reaches the maximum. tick()
 * calls clear() to reset everything once no player is present, and until set() runs the getters
 * return zeros.
 */
package com.dalbenia.edenpower.ability;

/** 仅对当前法力做连续预测。 */
public final class ManaPrediction {
    private float mana;
    private float maximum;
    private float regeneration;
    private boolean initialized;

    public static void validate(float mana, float maximum, float regeneration) {
        if (!Float.isFinite(mana) || !Float.isFinite(maximum) || !Float.isFinite(regeneration)
                || mana < 0 || maximum < 0 || regeneration < 0 || mana > maximum) {
            throw new IllegalArgumentException("法力投影非法");
        }
    }

    public void set(float mana, float maximum, float regeneration) {
        validate(mana, maximum, regeneration);
        this.mana = mana;
        this.maximum = maximum;
        this.regeneration = regeneration;
        initialized = true;
    }

    public void tick(boolean playerPresent, boolean paused) {
        if (!playerPresent) {
            clear();
            return;
        }
        // 每秒恢复上限的 regeneration%，按每秒 20 tick 摊分
        if (!paused && initialized && mana < maximum) {
            // Example: maximum 200 with regeneration 5 adds 200*5/100/20 = 0.5 per tick, which is
            // 10 per second, and the result never passes the maximum.
            mana = Math.min(maximum, mana + maximum * regeneration / 100.0f / 20.0f);
        }
    }

    public void clear() {
        mana = maximum = regeneration = 0.0f;
        initialized = false;
    }

    public boolean initialized() {return initialized;}
    public float mana() {return mana;}
    public float maximum() {return maximum;}
    /**
     * A zero maximum returns 0 directly instead of dividing by zero.
     */
    public float fraction() {return maximum <= 0.0f ? 0.0f : Math.clamp(mana / maximum, 0.0f, 1.0f);}
}
