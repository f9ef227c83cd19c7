/*
 * Keeps the UI scale as an index into a fixed table of multipliers, loaded lazily from config on
 * first use and written back after each change. Every public method loads it first through
 * ensureLoaded, directly or through getMultiplier. shrinkToVisibleStep uses smallerVisibleIndex to
 * skip steps that a cap would render identically.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.dalbenia.edenpower.Config;

/**
 * 本 Mod 页面的缩放档位。
 * 档位为离散倍率(50%~200%);选定值通过 Config.UI_SCALE_MULTIPLIER 持久化。
 */
public final class UiScaleSettings {

    /** 离散缩放档位(倍率) */
    private static final double[] STEPS = {0.5, 0.75, 1.0, 1.25, 1.5, 1.75, 2.0};
    private static final int DEFAULT_INDEX = 2; // 1.0x

    private static int index = DEFAULT_INDEX;
    private static boolean loaded;

    private UiScaleSettings() {
    }

    /** 当前页面缩放倍率 */
    public static double getMultiplier() {
        ensureLoaded();
        return STEPS[index];
    }

    /** 当前档位百分比 */
    public static int getPercent() {
        return (int) Math.round(getMultiplier() * 100);
    }

    public static boolean canShrink() {
        ensureLoaded();
        return index > 0;
    }

    public static boolean canGrow() {
        ensureLoaded();
        return index < STEPS.length - 1;
    }

    public static boolean shrink() {
        ensureLoaded();
        if (index <= 0) {
            return false;
        }
        index--;
        save();
        return true;
    }

    /**
     * 缩小到在 maximumMultiplier 上限下外观确有变化的下一档;若当前档位已越过该上限,
     * 越过部分的档位会被一并跳过。
     */
    public static boolean shrinkToVisibleStep(double maximumMultiplier) {
        ensureLoaded();
        // At 1.75x with a cap of 1.2, steps 1.5 and 1.25 both render as 1.2, so the index drops
        // straight to 1.0.
        int next = smallerVisibleIndex(index, maximumMultiplier);
        if (next == index) {
            return false;
        }
        index = next;
        save();
        return true;
    }

    static int smallerVisibleIndex(int current, double maximumMultiplier) {
        // Clamping keeps an out-of-range current index inside the array bounds.
        int next = Math.clamp(current, 0, STEPS.length - 1);
        double effective = Math.min(STEPS[next], maximumMultiplier);
        while (next > 0) {
            next--;
            // The 1e-5 margin keeps floating-point rounding from counting equal effective scales
            // as smaller; if no step is smaller, the loop stops at index 0.
            if (Math.min(STEPS[next], maximumMultiplier) < effective - 1e-5) {
                break;
            }
        }
        return next;
    }

    public static boolean grow() {
        ensureLoaded();
        if (index >= STEPS.length - 1) {
            return false;
        }
        index++;
        save();
        return true;
    }

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        // Set before the read, so a failed read is not retried and the default step stays for the
        // rest of the session.
        loaded = true;
        try {
            // A stored 1.1 is 0.1 from 1.0 and 0.15 from 1.25, so index 2 is chosen; NaN is never
            // closer than anything, so it keeps the default.
            index = nearestIndex(Config.UI_SCALE_MULTIPLIER.get());
        } catch (RuntimeException ignored) {
            // 配置尚未就绪时退回默认档
            index = DEFAULT_INDEX;
        }
    }

    private static void save() {
        try {
            Config.UI_SCALE_MULTIPLIER.set(STEPS[index]);
            Config.UI_SCALE_MULTIPLIER.save();
        } catch (RuntimeException ignored) {
            // 配置写入失败仅丢失跨会话持久化，当前会话仍按新档位生效
        }
    }

    /** 将任意倍率规整到最近的离散档位。 */
    private static int nearestIndex(double multiplier) {
        int best = DEFAULT_INDEX;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < STEPS.length; i++) {
            double distance = Math.abs(STEPS[i] - multiplier);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }
}
