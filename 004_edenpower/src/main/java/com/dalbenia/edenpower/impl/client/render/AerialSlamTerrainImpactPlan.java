/*
 * Caches one prediction keyed by game time and pose; predict recomputes and stores an immutable
 * copy whenever either value changes.
 */
package com.dalbenia.edenpower.impl.client.render;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** 同一时刻且同一位置时复用上次的预测结果。 */
final class AerialSlamTerrainImpactPlan {
    private long tick = Long.MIN_VALUE;
    private Vec3 center;
    private Map<Long, BlockState> prediction = Map.of();

    Map<Long, BlockState> predict(long gameTime, Vec3 pose,
            Supplier<Map<Long, BlockState>> calculate) {
        // After clear, center is null, so the next call always recomputes.
        if (tick != gameTime || !pose.equals(center)) {
            prediction = Map.copyOf(calculate.get());
            tick = gameTime;
            center = pose;
        }
        return prediction;
    }

    void clear() {
        tick = Long.MIN_VALUE;
        center = null;
        prediction = Map.of();
    }
}
