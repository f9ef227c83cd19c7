/*
 * Coalesces sync sends per key, with keys compared by identity. Outside any run for a key, request
 * sends at once. Inside nested runs it only marks the key dirty, and the outermost run sends a
 * single time on exit, even when the action throws.
 */
package com.dalbenia.edenpower.foundation;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** 嵌套执行期间合并同一个对象的同步需求，退出最外层后统一发送。 */
public final class ScopedSyncBatch<K> {
    private static final class State {
        int depth;
        boolean dirty;
    }

    private final Map<K, State> active = new IdentityHashMap<>();
    private final Consumer<K> sender;

    public ScopedSyncBatch(Consumer<K> sender) {
        this.sender = sender;
    }

    public void request(K key) {
        State state = active.get(key);
        if (state == null) {
            sender.accept(key);
        } else {
            state.dirty = true;
        }
    }

    public <T> T run(K key, Supplier<T> action) {
        State state = active.computeIfAbsent(key, ignored -> new State());
        state.depth++;
        try {
            return action.get();
        } finally {
            // Only the outermost exit removes the state and sends. Any number of requests during
            // the run produce at most one send.
            if (--state.depth == 0) {
                active.remove(key);
                if (state.dirty) {
                    sender.accept(key);
                }
            }
        }
    }
}
