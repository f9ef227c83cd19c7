package com.dalbenia.edenpower.impl.client.animation;

import com.dalbenia.edenpower.impl.server.skills.active.MountainStompLogic;

/**
 * 重压峰岳施法动作：复用炼狱雷劫的抬脚踏地姿态，整段压缩到蓄力时长内，使落脚与冲击波同时发生。
 */
public final class MountainStompCastMotion {
    private MountainStompCastMotion() {
    }

    public static JointPose sample(float elapsedTicks) {
        // The earth-shock stomp lands at its 10th tick; the wave starts at the 8th, so time runs
        // 10 / 8 = 1.25 times faster.
        return EarthShockCastMotion.sample(
                elapsedTicks * EarthShockCastMotion.DURATION_TICKS / MountainStompLogic.WINDUP_TICKS);
    }
}
