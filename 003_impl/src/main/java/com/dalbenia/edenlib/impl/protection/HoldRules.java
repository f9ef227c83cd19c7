/*
 * Holds hold rules, registered by ID until a freeze publishes them as a sorted list that queries
 * walk. Registration, lookup and freezing lock on the instance, while the volatile snapshot lets
 * queries read without locking. blocks checks the frozen state, its arguments and the server
 * thread before delegating to evaluate.
 */
package com.dalbenia.edenlib.impl.protection;

import com.dalbenia.edenlib.api.protection.HoldRule;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * 留手规则注册表。
 *
 * 冻结前按 ID 登记，重复 ID 拒绝；冻结后按 ID 排序发布不可变快照。
 * 查询必须在攻击玩家所属服务器线程进行，任一规则保护目标即判定为留手；
 * 规则抛出的异常会带上规则 ID 重新抛出。未冻结即失败。
 */
public final class HoldRules {

    public static final HoldRules INSTANCE = new HoldRules();

    /**
     * Guarded by the instance lock; after freezing it is only read for checks and error messages.
     */
    private final Map<ResourceLocation, HoldRule> definitions = new HashMap<>();

    /**
     * Null until freeze; volatile so the published list is seen by threads that do not take the
     * lock.
     */
    private volatile List<Map.Entry<ResourceLocation, HoldRule>> snapshot;

    public synchronized void register(ResourceLocation id, HoldRule rule) {
        Objects.requireNonNull(id, "留手规则 ID");
        Objects.requireNonNull(rule, "留手规则 " + id);
        // Checked first, so nothing is added once frozen.
        if (snapshot != null) {
            throw new IllegalStateException("冻结后登记留手规则：" + id);
        }
        // putIfAbsent keeps the first rule for an ID and reports the duplicate.
        if (definitions.putIfAbsent(id, rule) != null) {
            throw new IllegalStateException("重复留手规则：" + id);
        }
    }

    public synchronized void requireRegistered(ResourceLocation id) {
        if (!definitions.containsKey(Objects.requireNonNull(id, "留手规则 ID"))) {
            throw new IllegalStateException("缺少留手规则：" + id);
        }
    }

    /**
     * A second freeze is a no-op, so the published order never changes.
     */
    public synchronized void freeze() {
        if (snapshot == null) {
            // Sorting by the ID's string form fixes rule order regardless of HashMap iteration;
            // the copied entries and toList give a list not tied to the map.
            snapshot = definitions.entrySet().stream()
                    .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
                    .map(entry -> Map.entry(entry.getKey(), entry.getValue()))
                    .toList();
        }
    }

    public void requireFrozen() {
        if (snapshot == null) {
            throw new IllegalStateException("留手规则尚未冻结：" + ids());
        }
    }

    private synchronized Set<ResourceLocation> ids() {
        return Set.copyOf(definitions.keySet());
    }

    public boolean blocks(ServerPlayer attacker, LivingEntity target) {
        requireFrozen();
        Objects.requireNonNull(attacker, "留手攻击玩家");
        Objects.requireNonNull(target, "留手目标");
        if (!attacker.server.isSameThread()) {
            throw new IllegalStateException("留手查询必须在玩家所属服务器线程：" + ids());
        }
        return evaluate(attacker, target);
    }

    /**
     * Skips argument and thread checks. Stops at the first protecting rule: with rules a:x and
     * b:y, if a:x protects, b:y is never called.
     */
    boolean evaluate(ServerPlayer attacker, LivingEntity target) {
        requireFrozen();
        for (Map.Entry<ResourceLocation, HoldRule> entry : snapshot) {
            try {
                if (entry.getValue().protects(attacker, target)) {
                    return true;
                }
            } catch (RuntimeException failure) {
                throw new IllegalStateException("留手规则失败：" + entry.getKey(), failure);
            }
        }
        return false;
    }
}
