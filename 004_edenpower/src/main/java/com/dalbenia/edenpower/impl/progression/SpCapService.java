/*
 * Adds up per-source skill-point cap bonuses and forwards cap refresh requests to one consumer.
 * Bonus functions are kept in a BonusCapRegistry keyed by the source's id string, and a source
 * that throws is logged with that id. The refresh consumer can be bound only once and is read
 * without locking, so refresh may run before binding and simply does nothing then.
 */
package com.dalbenia.edenpower.impl.progression;

import com.dalbenia.edenpower.impl.core.ServerThreadAccess;
import com.dalbenia.edenpower.progression.BonusCapRegistry;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

public final class SpCapService {

    /**
     * The logger is fetched inside the callback, so it is looked up only when a bonus source
     * fails.
     */
    private static final BonusCapRegistry<ServerPlayer> BONUSES = new BonusCapRegistry<>((id, failure) -> LoggerFactory.getLogger(SpCapService.class)
                    .error("技能点上限来源异常，本次加成按零计算；来源={}", id, failure));
    /**
     * Volatile so refresh sees the consumer bound under bindRefresh's lock without taking that
     * lock itself.
     */
    private static volatile Consumer<ServerPlayer> refresher;

    private SpCapService() {
    }

    public static void register(ResourceLocation sourceId, ToIntFunction<ServerPlayer> bonus) {
        BONUSES.register(
                Objects.requireNonNull(sourceId, "上限来源标识不能为空").toString(),
                bonus);
    }

    public static boolean available() {
        return BONUSES.available();
    }

    public static int cap(ServerPlayer player) {
        // A null player gets Integer.MAX_VALUE, which callers comparing against the cap treat as
        // no limit.
        return player == null ? Integer.MAX_VALUE : BONUSES.cap(player);
    }

    /**
     * A second call throws, so exactly one consumer owns refreshes for the process.
     */
    public static synchronized void bindRefresh(Consumer<ServerPlayer> sink) {
        if (refresher != null)
            throw new IllegalStateException("上限刷新组合已装配");
        refresher = Objects.requireNonNull(sink);
    }

    public static void refresh(ServerPlayer player) {
        // Calls that fail the ServerThreadAccess check are dropped silently instead of reaching
        // the consumer.
        if (!ServerThreadAccess.available(player)) {
            return;
        }
        Consumer<ServerPlayer> sink = refresher;
        if (sink != null) {
            sink.accept(player);
        }
    }

}
