/*
 * Holds exclusion predicates keyed by provider id; a target is excluded as soon as any predicate
 * returns true for the caster and target pair. register changes the map under the instance lock
 * and then publishes a new immutable list. excludes iterates the most recently published list
 * without taking the lock.
 */
package com.dalbenia.edenpower.combat;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.BiPredicate;

/**
 * 按编号登记的目标排除规则；任意一条规则为真，该目标即被排除。
 */
public final class TargetPolicies<T> {
    /**
     * TreeMap keeps providers sorted by id, so policies are tested in id order, not in the order
     * they were registered.
     */
    private final Map<String, BiPredicate<T, T>> policies = new TreeMap<>();
    private volatile List<BiPredicate<T, T>> snapshot = List.of();

    public synchronized void register(String provider, BiPredicate<T, T> excludes) {
        if (provider == null || provider.isBlank()) {
            throw new IllegalArgumentException("目标策略编号不能为空");
        }
        Objects.requireNonNull(excludes, "目标策略不能为空");
        if (this.policies.containsKey(provider)) {
            throw new IllegalArgumentException("目标策略重复注册：" + provider);
        }
        this.policies.put(provider, excludes);
        // The list is rebuilt after each registration, and the field is volatile, so readers
        // always see a complete list.
        this.snapshot = List.copyOf(this.policies.values());
    }

    /** 读一份拷贝出来的快照，不必持有登记锁。 */
    public boolean excludes(T caster, T target) {
        // With no policies the loop does not run and the result is false. On the first true, the
        // remaining policies are not tested.
        for (BiPredicate<T, T> policy : this.snapshot) {
            if (policy.test(caster, target)) {
                return true;
            }
        }
        return false;
    }
}
