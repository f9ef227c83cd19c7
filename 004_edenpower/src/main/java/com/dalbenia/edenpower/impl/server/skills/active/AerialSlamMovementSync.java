/*
 * Decides whether a target's motion must be forcibly stopped. It returns false only when
 * ordinaryPlayer and initialSync are both true and velocity is exactly zero.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import net.minecraft.world.phys.Vec3;

/** 判断是否需要强制停止目标移动。 */
final class AerialSlamMovementSync {

    private AerialSlamMovementSync() {
    }

    static boolean forceStop(boolean ordinaryPlayer, boolean initialSync, Vec3 velocity) {
        return !ordinaryPlayer || !initialSync
                || velocity.x != 0.0D || velocity.y != 0.0D || velocity.z != 0.0D;
    }
}
