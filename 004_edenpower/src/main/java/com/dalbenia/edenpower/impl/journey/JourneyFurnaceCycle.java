/*
 * Tracks whether an output was earned through an extra tick. tick credits an owner, binding and
 * epoch when an extra tick advances progress. The credit lasts only while progress continues
 * unbroken with the same input. The method returns true on the call in which an output appears
 * while a credit is held.
 */
package com.dalbenia.edenpower.impl.journey;

/**
 * 熔炉学习只在额外刻推进了同一绑定的进度后记功。
 *
 * <p>产物出现时还必须证明同一绑定在前一刻已有连续进度。</p>
 */
public final class JourneyFurnaceCycle {
    private Object creditedOwner;
    private Object binding;
    private int modeEpoch;
    private int lastProgress;

    /**
     * Owner and binding are compared by identity, so an equal but distinct object breaks the
     * chain. progressBefore must match the last stored progressAfter: 40 stored means the next
     * call must pass 40, or the credit is dropped.
     */
    public boolean tick(Object owner, Object currentBinding, int currentEpoch, boolean extra,
                        int progressBefore, int progressAfter, boolean sameInput, boolean produced) {
        if (owner == null || currentBinding == null || currentEpoch < 0
                || owner != creditedOwner || currentBinding != binding || currentEpoch != modeEpoch
                || progressBefore <= 0 || progressBefore != lastProgress || !sameInput) {
            clear();
        }
        if (owner != null && currentBinding != null && currentEpoch >= 0 && extra
                && (progressAfter > progressBefore || produced)) {
            creditedOwner = owner;
            binding = currentBinding;
            modeEpoch = currentEpoch;
        }
        boolean earned = produced && creditedOwner != null;
        // An output or a progress of zero or less clears the credit. modeEpoch survives clear but
        // is compared only while an owner is credited.
        if (produced || progressAfter <= 0) clear();
        else lastProgress = progressAfter;
        return earned;
    }

    public boolean pending() {
        return creditedOwner != null;
    }

    public void clear() {
        creditedOwner = null;
        binding = null;
        lastProgress = 0;
    }
}
