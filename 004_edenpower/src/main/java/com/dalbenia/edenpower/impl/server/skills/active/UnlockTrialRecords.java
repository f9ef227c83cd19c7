/*
 * Holds the bookkeeping for skill unlock trials. A piercing-shot trial is stored in a persistent
 * CompoundTag under one namespaced key, so it outlives a single hit. A night test reduces world
 * day time to a single day. The nested Sweep class collects one sweep's hits in memory and is
 * evaluated once through finish.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class UnlockTrialRecords {
    private static final String PIERCE_KEY = "eden_power:unlock_pierce_trial";

    private UnlockTrialRecords() {}

    /** 记录穿透试炼命中；同一射手命中两个不同目标后完成。 */
    public static boolean piercingHit(CompoundTag persistent, UUID shooter, UUID target,
                                      float healthDamage) {
        return piercingHit(persistent, shooter, target, healthDamage, () -> {});
    }

    /** 先执行持久奖励，再写入完成记录；完成时返回 true。 */
    public static boolean piercingHit(CompoundTag persistent, UUID shooter, UUID target,
                                      float healthDamage, Runnable durableAward) {
        // Null ids and damage that is NaN, infinite, zero or negative never count toward the
        // trial.
        if (shooter == null || target == null || !Float.isFinite(healthDamage) || healthDamage <= 0.0F) {
            return false;
        }
        // The sub-tag is written back with put after each change, so a tag that did not exist yet
        // is still stored.
        CompoundTag trial = persistent.getCompound(PIERCE_KEY);
        if (trial.getBoolean("done")) {
            return false;
        }
        // Once a shooter is recorded, hits from any other shooter are ignored.
        if (trial.hasUUID("shooter") && !trial.getUUID("shooter").equals(shooter)) {
            return false;
        }
        if (!trial.hasUUID("first")) {
            trial.putUUID("shooter", shooter);
            trial.putUUID("first", target);
            persistent.put(PIERCE_KEY, trial);
            return false;
        }
        // Hitting the first target again does not finish the trial. It needs a second, different
        // target.
        if (trial.getUUID("first").equals(target)) {
            return false;
        }
        // The award runs before "done" is written. If it throws, the trial is not marked done and
        // can complete later.
        durableAward.run();
        trial.putBoolean("done", true);
        persistent.put(PIERCE_KEY, trial);
        return true;
    }

    /** 主世界天数时间 13000 至 22999 视为夜晚。 */
    public static boolean nightWindow(boolean overworld, long dayTime) {
        // floorMod keeps negative times in range. For example, -1000 maps to 23000, which is not
        // night, and 37000 maps to 13000, which is night.
        long time = Math.floorMod(dayTime, 24_000L);
        return overworld && time >= 13_000L && time < 23_000L;
    }

    /** 一次横扫至少命中 5 个不同敌对目标且出现次级命中时完成。 */
    public static final class Sweep {
        private final Set<UUID> targets = new HashSet<>();
        private boolean secondaryHit;
        private boolean finished;

        public void hit(UUID target, boolean hostile, float healthDamage, boolean secondary) {
            if (finished || target == null || !hostile || !Float.isFinite(healthDamage)
                    || healthDamage <= 0.0F) {
                return;
            }
            // Targets are held in a set, so repeat hits on one UUID count once toward the five.
            targets.add(target);
            secondaryHit |= secondary;
        }

        /**
         * The first call evaluates the sweep and later calls return false. After finishing, hit
         * ignores new input.
         */
        public boolean finish() {
            if (finished) {
                return false;
            }
            finished = true;
            return secondaryHit && targets.size() >= 5;
        }
    }
}
