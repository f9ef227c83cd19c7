package com.dalbenia.edenpower.impl.util;

import net.minecraft.nbt.CompoundTag;

/**
 * Recent-damage window for soul homecoming, kept in persistent data.
 */
public final class SoulHomecomingDamageWindow {
    public static final int SAFE_TICKS = 200;
    private static final String KEY = "eden_power:soul_homecoming_damage_until";

    private SoulHomecomingDamageWindow() {
    }

    /// Only loss of health or absorption counts as damage.
    public static boolean actualDamage(float healthDamage, float absorbedDamage) {
        return healthDamage > 0.0F || absorbedDamage > 0.0F;
    }

    public static void record(CompoundTag data, long now) {
        // Stores the tick at which the window ends. Each new hit overwrites it, so the 200-tick
        // window restarts.
        data.putLong(KEY, now + SAFE_TICKS);
    }

    public static long remaining(CompoundTag data, long now) {
        if (!data.contains(KEY)) {
            return 0L;
        }
        long until = data.getLong(KEY);
        long remaining = until - now;
        // An expired entry is removed when read, so it does not linger in the saved data.
        if (remaining <= 0L) {
            data.remove(KEY);
            return 0L;
        }
        // Far-future timestamps are capped to a single window.
        return Math.min(SAFE_TICKS, remaining);
    }

    /**
     * When the source has no entry, the target's existing entry is left untouched.
     */
    public static void copy(CompoundTag from, CompoundTag to) {
        if (from.contains(KEY)) {
            to.putLong(KEY, from.getLong(KEY));
        }
    }
}
