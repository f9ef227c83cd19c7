/*
 * Operations on one registered damage channel. Only remainingTicks and the two-argument
 * recordShieldHit must be implemented. Of the defaults, isBlocked derives from remainingTicks,
 * windowTicks fixes 200 and supportsClearAll returns false. The remaining defaults throw
 * UnsupportedOperationException: id, clear, clearOnline, clearAll and the source-taking
 * recordShieldHit.
 */
package com.dalbenia.edenlib.api.damage;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

/** 已注册伤害通道的查询、护盾记录和清除句柄。 */
public interface RecentDamageHandle {
    default ResourceLocation id() {
        throw unsupported();
    }

    default int windowTicks() {
        return 200;
    }

    long remainingTicks(ServerPlayer player);

    /**
     * Blocked only while remaining ticks are above zero.
     */
    default boolean isBlocked(ServerPlayer player) {
        return remainingTicks(player) > 0L;
    }

    default void clear(ServerPlayer player) {
        throw unsupported();
    }

    default int clearOnline(MinecraftServer server) {
        throw unsupported();
    }

    default boolean supportsClearAll() {
        return false;
    }

    default void clearAll(MinecraftServer server) {
        throw unsupported();
    }

    void recordShieldHit(ServerPlayer player, float absorbedAmount);

    default void recordShieldHit(ServerPlayer player, DamageSource source, float absorbedAmount) {
        throw unsupported();
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("此旧句柄实现不支持新增能力，请使用 RecentDamage 返回的句柄");
    }
}
