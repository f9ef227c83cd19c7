/*
 * Immutable settings for one damage cooldown channel, created only through Builder. The builder
 * starts from defaults: a 200-tick window, no store, a filter that accepts everything, no-op
 * callbacks, standard shield tracking and owner client sync. Each setter rejects null or a
 * non-positive window, and build copies the current values into a new options object. A missing
 * store shows up as an empty Optional rather than as null.
 */
package com.dalbenia.edenlib.api.damage;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/** 伤害冷却通道的行为配置。 */
public final class DamageChannelOptions {
    private final int windowTicks;
    private final DamageWindowStore store;
    private final DamageFilter filter;
    private final java.util.function.Consumer<DamageContext> afterActualDamage;
    private final java.util.function.Consumer<DamageContext> afterRecorded;
    private final ShieldTracking shieldTracking;
    private final ClientSyncMode clientSync;

    /**
     * Copies each builder field; the class has no setters, so an options object never changes
     * after build.
     */
    private DamageChannelOptions(Builder b) {
        this.windowTicks = b.windowTicks;
        this.store = b.store;
        this.filter = b.filter;
        this.afterActualDamage = b.afterActualDamage;
        this.afterRecorded = b.afterRecorded;
        this.shieldTracking = b.shieldTracking;
        this.clientSync = b.clientSync;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int windowTicks() {
        return windowTicks;
    }

    /**
     * Empty when the builder's store() was never called.
     */
    public Optional<DamageWindowStore> store() {
        return Optional.ofNullable(store);
    }

    public DamageFilter filter() {
        return filter;
    }

    public java.util.function.Consumer<DamageContext> afterActualDamage() {
        return afterActualDamage;
    }

    public java.util.function.Consumer<DamageContext> afterRecorded() {
        return afterRecorded;
    }

    public ShieldTracking shieldTracking() {
        return shieldTracking;
    }

    public ClientSyncMode clientSync() {
        return clientSync;
    }

    public static final class Builder {
        /**
         * 200 ticks is ten seconds at the standard 20 ticks per second.
         */
        private int windowTicks = 200;
        /**
         * Stays null unless store() is called, which is why the getter wraps it in an Optional.
         */
        private DamageWindowStore store;
        /**
         * Default filter passes every context.
         */
        private DamageFilter filter = c -> true;
        private java.util.function.Consumer<DamageContext> afterActualDamage = c -> {
        };
        private java.util.function.Consumer<DamageContext> afterRecorded = c -> {
        };
        private ShieldTracking shieldTracking = ShieldTracking.STANDARD;
        private ClientSyncMode clientSync = ClientSyncMode.OWNER;

        private Builder() {
        }

        /**
         * Rejects values below 1 immediately, so 0 or -5 throw here rather than at build time.
         */
        public Builder windowTicks(int value) {
            if (value < 1) {
                throw new IllegalArgumentException("windowTicks 必须为正整数");
            }
            this.windowTicks = value;
            return this;
        }

        public Builder store(DamageWindowStore value) {
            this.store = Objects.requireNonNull(value, "store");
            return this;
        }

        public Builder filter(DamageFilter value) {
            this.filter = Objects.requireNonNull(value, "filter");
            return this;
        }

        public Builder afterActualDamage(java.util.function.Consumer<DamageContext> value) {
            this.afterActualDamage = Objects.requireNonNull(value, "afterActualDamage");
            return this;
        }

        public Builder afterRecorded(java.util.function.Consumer<DamageContext> value) {
            this.afterRecorded = Objects.requireNonNull(value, "afterRecorded");
            return this;
        }

        public Builder shieldTracking(ShieldTracking value) {
            this.shieldTracking = Objects.requireNonNull(value, "shieldTracking");
            return this;
        }

        public Builder clientSync(ClientSyncMode value) {
            this.clientSync = Objects.requireNonNull(value, "clientSync");
            return this;
        }

        /**
         * Repeats the window check as a guard on the builder's state before copying. Later setter
         * calls on the same builder do not affect options already built, because build copies the
         * field values.
         */
        public DamageChannelOptions build() {
            if (windowTicks < 1) {
                throw new IllegalArgumentException("windowTicks 必须为正整数");
            }
            return new DamageChannelOptions(this);
        }
    }
}
