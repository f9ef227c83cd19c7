/*
 * Computes a per-player point cap as a base of 20 plus the bonuses of registered sources, where
 * Integer.MAX_VALUE means no cap and finite caps stop one below it. Registration is synchronized
 * and publishes a fresh unmodifiable list through a volatile field, so cap reads a consistent list
 * without locking.
 */
package com.dalbenia.edenpower.progression;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.ToIntFunction;

public final class BonusCapRegistry<P> {
    public static final int BASE_CAP = 20, MAX_FINITE_CAP = Integer.MAX_VALUE - 1;
    private record Source<P>(String id, ToIntFunction<P> bonus, AtomicBoolean failed) {}

    private volatile List<Source<P>> sources = List.of();
    private final BiConsumer<String, RuntimeException> failure;

    public BonusCapRegistry(BiConsumer<String, RuntimeException> failure) {
        this.failure = Objects.requireNonNull(failure);
    }

    /**
     * Source ids must be unique; a duplicate throws IllegalStateException.
     */
    public synchronized void register(String id, ToIntFunction<P> bonus) {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("上限来源标识不能为空");
        Objects.requireNonNull(bonus, "上限加成回调不能为空");
        var current = sources;
        if (current.stream().anyMatch(source -> source.id().equals(id))) {
            throw new IllegalStateException("技能点上限来源重复：" + id);
        }
        var next = new ArrayList<>(current);
        next.add(new Source<>(id, bonus, new AtomicBoolean()));
        sources = List.copyOf(next);
    }

    public boolean available() { return !sources.isEmpty(); }

    public int cap(P player) {
        var current = sources;
        // With no sources the cap is unlimited.
        if (current.isEmpty()) return Integer.MAX_VALUE;
        long cap = BASE_CAP;
        for (var source : current) {
            try {
                cap = Math.min(MAX_FINITE_CAP, cap + Math.max(0, source.bonus().applyAsInt(player)));
                source.failed().set(false);
            } catch (RuntimeException exception) {
                if (source.failed().compareAndSet(false, true)) failure.accept(source.id(), exception);
            }
        }
        return (int) cap;
    }
}
