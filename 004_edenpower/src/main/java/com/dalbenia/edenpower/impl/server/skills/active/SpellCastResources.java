/*
 * Guards against a player running spells re-entrantly and holds the mana paid for one cast. enter
 * and leave keep a per-runtime set of executing players compared by identity. reserve checks mana,
 * deducts it at once and advances a CastTransaction to its execute stage. The caller then reports
 * effectAccepted and authorityCommitted and settles exactly once with commit or reject; a second
 * settlement throws. close settles a still-open cast as uncertain and keeps the mana deducted, so
 * try-with-resources covers exits that settle nothing.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.spell.SpellExecutionEnvironment;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.spell.CastTransaction;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/**
 * 单次施法的重入状态、法力预留与事务结算。
 */
public final class SpellCastResources implements AutoCloseable {
    /**
     * Identity-based set so players are matched by object; cleared when the runtime scope resets.
     */
    private static final RuntimeScope.Key<Set<ServerPlayer>> EXECUTING =
            new RuntimeScope.Key<>(() -> Collections.newSetFromMap(new IdentityHashMap<>()),
                    Set::clear);

    private final ServerPlayer player;
    private final SpellExecutionEnvironment.Mana mana;
    private final CastTransaction transaction;
    private final float reserved;
    private boolean settled;

    /** 施法开始前检查并登记当前法术执行。 */
    public static boolean enter(ServerPlayer player) {
        // add returns false if the player is already in the set, so a nested enter for the same
        // player is refused.
        return player != null && SpellRuntime.get(player, EXECUTING).add(player);
    }

    /** 对应一次成功的 {@link #enter(ServerPlayer)}。 */
    public static void leave(ServerPlayer player) {
        if (player == null) return;
        Set<ServerPlayer> executing = SpellRuntime.peek(player, EXECUTING);
        if (executing != null) executing.remove(player);
    }

    /** 预扣法力并把事务推进到执行阶段。 */
    private SpellCastResources(ServerPlayer player, float amount, float current,
                               SpellExecutionEnvironment.Mana mana) {
        this.player = player;
        this.mana = mana;
        this.transaction = new CastTransaction(amount);
        this.transaction.reserve();
        // With the tolerance in reserve, current can sit slightly below amount; e.g. current
        // 9.99995 and amount 10 records 9.99995 as paid and sets mana to 0.
        this.reserved = Math.min(current, amount);
        mana.set(player, Math.max(0.0F, current - amount));
        transaction.execute();
    }

    /**
     * 法力足够时创建预留；返回 null 表示不应进入执行。
     */
    public static SpellCastResources reserve(ServerPlayer player, float amount) {
        if (player == null || !Float.isFinite(amount) || amount < 0.0F) return null;
        SpellExecutionEnvironment.Mana mana = SpellExecutionEnvironment.mana();
        float current = mana.current(player);
        // Allows a shortfall of up to 0.0001 to absorb float rounding.
        if (!Float.isFinite(current) || current + 0.0001F < amount) return null;
        return new SpellCastResources(player, amount, current, mana);
    }

    public float paid() {
        return reserved;
    }

    /** 效果被接受后推进事务状态。 */
    public void effectAccepted() {
        requireOpen();
        transaction.effectAccepted();
    }

    /** 权威变更完成后推进事务状态。 */
    public void authorityCommitted() {
        requireOpen();
        transaction.authorityCommitted();
    }

    /** 成功提交后确认已扣除的法力。 */
    public void commit() {
        requireOpen();
        transaction.commit(reserved);
        settled = true;
        mana.committed(player, reserved);
    }

    /** 拒绝或失败时归还预留的法力。 */
    public void reject() {
        requireOpen();
        transaction.reject();
        settled = true;
        // The refund is capped at the maximum; e.g. maximum 100, current 95 and reserved 10 gives
        // 100.
        mana.set(player, Math.min(mana.maximum(player), mana.current(player) + reserved));
    }

    private void requireOpen() {
        if (settled) throw new IllegalStateException("施法资源不能重复结算");
    }

    /** 未结算时将事务标记为不确定，并按已扣除处理预留。 */
    @Override
    public void close() {
        // Does nothing after commit or reject.
        if (settled) return;
        transaction.uncertain();
        settled = true;
        mana.committed(player, reserved);
    }
}
