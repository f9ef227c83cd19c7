/*
 * Replaces negative, NaN or infinite damage amounts with 0 and logs a warning at most once every
 * 30 seconds. The warning reports how many warnings were suppressed since the last one.
 */
package com.dalbenia.edenlib.impl.damage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ExternalDamageAmounts {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalDamageAmounts.class);
    private static final long WARNING_INTERVAL_NANOS = 30_000_000_000L;

    /**
     * Shared static throttle state, guarded by synchronized warn.
     */
    private static boolean warned;
    private static long lastWarning;
    private static long suppressed;

    private ExternalDamageAmounts() {
    }

    static float sanitize(ServerPlayer player, DamageSource source, String stage, float amount) {
        if (Float.isFinite(amount) && amount >= 0.0F) {
            return amount;
        }
        warn(player, source, stage, amount);
        return 0.0F;
    }

    private static synchronized void warn(
            ServerPlayer player, DamageSource source, String stage, float amount) {
        long now = System.nanoTime();
        // Subtracting nanoTime values keeps the comparison correct even if the raw values wrap.
        if (warned && now - lastWarning < WARNING_INTERVAL_NANOS) {
            suppressed++;
            return;
        }
        warned = true;
        lastWarning = now;
        LOGGER.warn(
                "[伤害保护] 玩家={}，阶段={}，来源={}，异常值={}，该分量不计入受伤记录；"
                        + "此前限频省略 {} 次警告",
                player.getUUID(),
                stage,
                DamageChannel.sourceId(source),
                amount,
                suppressed
        );
        suppressed = 0L;
    }
}
