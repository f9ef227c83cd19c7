/*
 * Zeroes any player damage amount that is NaN, infinite or negative. Both the incoming-damage
 * event and the pre-damage event are checked twice: once at highest priority, before other
 * listeners run, and once at lowest priority, after them. A bad value written by a listener in
 * between is therefore also caught. Every repair goes through one static rate limiter that logs at
 * most one warning per 30 seconds and reports how many warnings it skipped.
 */
package com.dalbenia.edenpower.impl.server.events;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 伤害有效性防线。
 *
 * <p>在伤害事件的最早和最晚阶段检查玩家受到的伤害值，将 NaN、无穷或负数伤害置零，
 * 并限频记录警告。</p>
 */
public final class DamageSafetyEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger(DamageSafetyEvents.class);
    private static final long WARNING_INTERVAL_NANOS = 30_000_000_000L;

    private static boolean warned;
    private static long lastWarning;
    private static long suppressed;

    private DamageSafetyEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void incomingFirst(LivingIncomingDamageEvent event) {
        sanitizeIncoming(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void incomingLast(LivingIncomingDamageEvent event) {
        sanitizeIncoming(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preFirst(LivingDamageEvent.Pre event) {
        sanitizePre(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void preLast(LivingDamageEvent.Pre event) {
        sanitizePre(event);
    }

    private static void sanitizeIncoming(LivingIncomingDamageEvent event) {
        // Cancelled incoming damage is left alone, and entities that are not server players are
        // never modified.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        float amount = event.getAmount();
        if (valid(amount)) {
            return;
        }

        event.setAmount(0.0F);
        warn(player, event.getSource(), "Incoming", amount);
    }

    public static void sanitizePre(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        float amount = event.getNewDamage();
        if (valid(amount)) {
            return;
        }

        event.setNewDamage(0.0F);
        warn(player, event.getSource(), "Pre", amount);
    }

    /**
     * Float.isFinite rejects NaN and both infinities, and the sign check rejects negatives. For
     * example, 0.0 and 3.5 pass, while -0.5 and NaN are replaced by zero.
     */
    private static boolean valid(float amount) {
        return Float.isFinite(amount) && amount >= 0.0F;
    }

    /**
     * Synchronized because warned, lastWarning and suppressed are static state shared by every
     * caller. The first call always logs, since warned starts false. Later calls within 30 seconds
     * of the last logged warning only increment suppressed. The next logged warning reports that
     * count and resets it. Example: calls at 0 s, 5 s and 12 s, then 31 s; the 31 s call logs with
     * 2 suppressed, because 31 minus 0 is at least the interval.
     */
    private static synchronized void warn(ServerPlayer player, DamageSource source, String stage, float amount) {
        long now = System.nanoTime();
        if (warned && now - lastWarning < WARNING_INTERVAL_NANOS) {
            suppressed++;
            return;
        }

        warned = true;
        lastWarning = now;
        // The source is named by its damage type's registry key when the holder has one, otherwise
        // by its message id. A null source is logged as 未知.
        String sourceId = source == null ? "未知" : source.typeHolder().unwrapKey()
                .map(key -> key.location().toString())
                .orElseGet(source::getMsgId);
        LOGGER.warn("[伤害保护] 玩家={}，阶段={}，来源={}，异常值={}，已置零；此前限频省略 {} 次警告",
                player.getUUID(), stage, sourceId, amount, suppressed);
        suppressed = 0;
    }
}
