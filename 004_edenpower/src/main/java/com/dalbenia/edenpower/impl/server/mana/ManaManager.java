/*
 * Server-side mana rules. It reads the maximum and the regeneration rate from the attribute
 * environment, fills a never-set pool to full, deducts spends with a small float tolerance, and
 * regenerates each tick as a percentage of the maximum. After deducting a spend it pushes the
 * values to the client, and it reports spends and regeneration to the fact sink. Every public
 * method that touches the pool first requires the server thread. Sink and sync failures after a
 * committed change are logged, not thrown.
 */
package com.dalbenia.edenpower.impl.server.mana;

import com.dalbenia.edenpower.impl.ability.ManaEnvironment;
import com.dalbenia.edenpower.impl.ability.ManaFacts;
import com.dalbenia.edenpower.impl.ability.ManaProjection;
import com.dalbenia.edenpower.impl.core.ServerThreadAccess;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

import org.slf4j.LoggerFactory;

public final class ManaManager {
    private static final float TICKS_PER_SECOND = 20.0f;
    /**
     * This tolerance lets a pool that rounding left just short still pay. For example, 9.99995
     * passes a cost of 10.
     */
    private static final float SPEND_EPSILON = 0.0001f;
    private static final ManaManager INSTANCE = new ManaManager();

    private ManaManager() {}
    /**
     * NaN, infinities and negatives all become 0.
     */
    private static float nonnegative(float value) { return Float.isFinite(value) ? Math.max(0, value) : 0; }

    public static ManaManager get() { return INSTANCE; }

    public float maxMana(ServerPlayer player) {
        return nonnegative(ManaEnvironment.attributes().maximum(player));
    }

    public float regenPerSecond(ServerPlayer player) {
        return nonnegative(ManaEnvironment.attributes().regeneration(player));
    }

    public float mana(ServerPlayer player) {
        ServerThreadAccess.require(player);
        ManaData state = player.getData(ManaData.DATA);
        float max = maxMana(player);
        if (!state.hasMana()) {
            state.setMana(max);
            return max;
        }
        // Clamp to the current maximum without overwriting the stored value.
        return Mth.clamp(state.getMana(), 0, max);
    }

    public boolean has(ServerPlayer player, float amount) {
        ServerThreadAccess.require(player);
        if (!Float.isFinite(amount)) return false;
        if (amount <= 0) return true;
        // The same tolerance as spend, so has and spend agree on every amount.
        return mana(player) + SPEND_EPSILON >= amount;
    }

    public boolean spend(ServerPlayer player, float amount) {
        ServerThreadAccess.require(player);
        if (!Float.isFinite(amount)) return false;
        if (amount <= 0) return true;
        float current = mana(player);
        if (current + SPEND_EPSILON < amount) return false;
        // Clamping at 0 covers the tolerance case. The reported payment is what was actually
        // removed: with 9.99995 held and 10 asked, the pool goes to 0 and 9.99995 is recorded.
        float updated = Math.max(0, current - amount);
        ManaData state = player.getData(ManaData.DATA);
        state.setMana(updated);
        recordReservedSpend(player, Math.min(current, amount));
        return true;
    }

    /** Notifies the client and the fact sink of a spend already removed from the pool. */
    public void recordReservedSpend(ServerPlayer player, float paid) {
        ServerThreadAccess.require(player);
        // A negative or non-finite payment throws before any notification is sent.
        if (!Float.isFinite(paid) || paid < 0) {
            throw new IllegalArgumentException("支付凭据非法");
        }
        // The spend is already committed; a failing notifier is logged rather
        // than propagated to the caller. Sync runs before the fact delivery.
        try {
            syncToPlayer(player);
        } catch (RuntimeException notification) {
            LoggerFactory.getLogger(ManaManager.class)
                    .error("法力已扣除但同步失败；玩家={}", player.getUUID(), notification);
        }
        try {
            ManaFacts.sink().spent(player, paid);
        } catch (RuntimeException notification) {
            LoggerFactory.getLogger(ManaManager.class)
                    .error("法力已扣除但事实投递失败；玩家={}", player.getUUID(), notification);
        }
    }

    public void tick(ServerPlayer player) {
        ServerThreadAccess.require(player);
        float max = maxMana(player);
        float regen = regenPerSecond(player);
        ManaData state = player.getData(ManaData.DATA);
        boolean initialized = state.hasMana();
        float storedMana = initialized ? state.getMana() : max;
        // Stored mana above a lowered maximum is capped before regeneration is added.
        float startingMana = Math.min(storedMana, max);
        float currentMana = startingMana;
        // Regeneration is a percentage of the maximum per second. With max 200 and regen 5, the
        // rate is 10 per second, or 0.5 per tick.
        float perTick = max * regen / 100.0f / TICKS_PER_SECOND;
        currentMana = Math.min(max, currentMana + perTick);
        // The value is written only on first use or when it changed. Unlike mana(), this
        // overwrites a stored overflow with the maximum.
        if (!initialized || currentMana != storedMana) state.setMana(currentMana);
        // Only mana actually restored this tick is reported.
        float regenerated = currentMana - startingMana;
        if (regenerated > 0) {
            try {
                ManaFacts.sink().regenerated(player, regenerated);
            } catch (RuntimeException notification) {
                // The mana regen is already applied above; a throwing
                // regeneration sink must not abort the per-player tick loop.
                LoggerFactory.getLogger(ManaManager.class)
                        .error("法力回复已提交但事实投递失败；玩家={}", player.getUUID(), notification);
            }
        }
        // Regeneration is predictable only at the normal, unfrozen, non-lagging tick rate.
        MinecraftServer server = player.serverLevel().getServer();
        // 50,000,000 ns is 50 ms, the length of one tick at 20 ticks per second.
        boolean predictableRegen = server.tickRateManager().tickrate() == TICKS_PER_SECOND
                && !server.tickRateManager().isFrozen()
                && server.getAverageTickTimeNanos() <= 50_000_000L;
        // The predictability flag is passed to the tracker as its continuous argument.
        if (state.needsManaSync(currentMana, max, regen, predictableRegen)) syncToPlayer(player);
    }

    public void syncToPlayer(ServerPlayer player) {
        ServerThreadAccess.require(player);
        // The refresh runs before the maximum and regeneration are read, so the sent values follow
        // it.
        ManaEnvironment.attributes().refresh(player);
        float max = maxMana(player);
        float regen = regenPerSecond(player);
        float current = mana(player);
        // Writes back the clamped value, so a stored amount above the maximum is trimmed when
        // syncing.
        player.getData(ManaData.DATA).setMana(current);
        ManaProjection.sink().send(player, current, max, regen);
        // This is recorded only after the send returns, so a throwing send leaves the tracker
        // unchanged.
        player.getData(ManaData.DATA).noteManaSynced(current, max, regen);
    }
}
