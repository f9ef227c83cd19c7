/*
 * Holds lazily created per-key work values for the single thread that created the scope. get
 * builds a value with the key's factory on first use, and peek reads without creating. drain runs
 * each key's cleanup in insertion order and gathers any failures into one exception. close drains,
 * then seals the scope and drops all values, after which get throws and peek returns null.
 */
package com.dalbenia.edenpower.foundation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** 同线程运行作用域；关闭后封存，不能再创建新工作集。 */
public final class RuntimeScope implements AutoCloseable {
    /**
     * Key does not override equals or hashCode, so each Key instance is its own map slot, and the
     * same instance must be reused to reach the same value.
     */
    public static final class Key<T> {
        private final Supplier<T> factory;
        private final Consumer<T> cleanup;

        public Key(Supplier<T> factory, Consumer<T> cleanup) {
            this.factory = Objects.requireNonNull(factory);
            this.cleanup = Objects.requireNonNull(cleanup);
        }

        @SuppressWarnings("unchecked")
        private void close(Object value) {
            cleanup.accept((T) value);
        }
        @SuppressWarnings("unchecked")
        private T cast(Object value) { return (T) value; }
    }

    /**
     * Captured at construction, so the constructing thread is the only one allowed to use the
     * scope.
     */
    private final Thread owner = Thread.currentThread();
    private final Map<Key<?>, Object> values = new LinkedHashMap<>();
    private boolean closed;
    /**
     * Set only while drain runs. It stops cleanup callbacks from creating new values and makes a
     * nested drain or close from inside a cleanup return at once.
     */
    private boolean draining;

    private void checkThread() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("运行作用域只能由所有者线程访问");
        }
    }

    public <T> T get(Key<T> key) {
        checkThread();
        if (closed) {
            throw new IllegalStateException("运行作用域已关闭");
        }
        if (!values.containsKey(key)) {
            if (draining) {
                throw new IllegalStateException("清理时不能创建新的运行工作集");
            }
            // The scope holds at most 256 distinct keys, so the request for a 257th new key
            // throws. Existing keys are still readable.
            if (values.size() >= 256) {
                throw new IllegalStateException("运行作用域键数量超预算");
            }
            // A factory that returns null throws NullPointerException, and nothing is stored for
            // the key.
            values.put(key, Objects.requireNonNull(key.factory.get()));
        }
        return key.cast(values.get(key));
    }

    /** 只读取已有状态；不会因为查询而创建运行工作集。 */
    public <T> T peek(Key<T> key) {
        checkThread();
        // Returns null both after close and when the key was never created.
        return closed ? null : key.cast(values.get(key));
    }

    public boolean closed() {
        checkThread();
        return closed;
    }

    /**
     * Cleanup does not remove entries, so after drain a get returns the same, now cleaned, value.
     * Iteration uses a copy of the entries.
     */
    public void drain() {
        checkThread();
        if (closed || draining) {
            return;
        }
        draining = true;
        RuntimeException failure = null;
        try {
            for (Map.Entry<Key<?>, Object> entry : new ArrayList<>(values.entrySet())) {
                // Each RuntimeException is caught so the remaining cleanups still run, and each
                // one is attached as suppressed to a single IllegalStateException thrown at the
                // end. Errors are not caught.
                try {
                    entry.getKey().close(entry.getValue());
                } catch (RuntimeException error) {
                    if (failure == null) {
                        failure = new IllegalStateException("运行作用域清理失败");
                    }
                    failure.addSuppressed(error);
                }
            }
        } finally {
            draining = false;
        }
        if (failure != null) {
            throw failure;
        }
    }

    @Override
    public void close() {
        checkThread();
        if (closed || draining) {
            return;
        }
        try {
            drain();
        } finally {
            closed = true;
            values.clear();
        }
    }
}
