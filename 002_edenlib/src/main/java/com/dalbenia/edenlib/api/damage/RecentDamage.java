/*
 * Static entry point for registering damage cooldown channels and reaching them by ID; everything
 * is delegated to the shared DamageChannels instance. The store-and-callback overloads build
 * options with shield tracking and client sync turned off and a default window of 200 ticks. The
 * ID-only and options overloads pass no player callback. Every register overload supplies the
 * package-private DamageContext constructor as the context factory.
 */
package com.dalbenia.edenlib.api.damage;

import com.dalbenia.edenlib.impl.damage.DamageChannels;
import com.dalbenia.edenlib.impl.damage.PersistedDamageStore;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** 受伤冷却通道注册与配置 API。 */
public final class RecentDamage {
    private static final DamageChannels CHANNELS = DamageChannels.INSTANCE;

    private RecentDamage() {
    }

    public static RecentDamageHandle register(ResourceLocation id, DamageWindowStore store,
                                              Consumer<ServerPlayer> afterActualDamage) {
        return register(id, store, 200, afterActualDamage);
    }

    public static RecentDamageHandle register(ResourceLocation id, DamageWindowStore store, int windowTicks,
                                              Consumer<ServerPlayer> afterActualDamage) {
        // Checked here because this callback never reaches the builder; a null store or a window
        // below 1 is rejected by the builder instead.
        Objects.requireNonNull(afterActualDamage, "afterActualDamage");
        return CHANNELS.register(id, DamageChannelOptions.builder()
                .store(store)
                .windowTicks(windowTicks)
                .shieldTracking(ShieldTracking.NONE)
                .clientSync(ClientSyncMode.NONE)
                .build(), afterActualDamage, DamageContext::new);
    }

    public static RecentDamageHandle register(ResourceLocation id) {
        // Uses every builder default: 200 ticks, no store, standard shield tracking and owner
        // sync.
        return register(id, DamageChannelOptions.builder().build());
    }

    public static RecentDamageHandle register(ResourceLocation id, DamageChannelOptions options) {
        return CHANNELS.register(id, options, null, DamageContext::new);
    }

    /**
     * Returns a new persisted store for the given ID on every call.
     */
    public static BulkClearableDamageWindowStore persistedStore(ResourceLocation id) {
        return new PersistedDamageStore(id);
    }

    public static void requireRegistered(ResourceLocation id) {
        CHANNELS.requireRegistered(id);
    }

    public static void clearAll(MinecraftServer server, ResourceLocation id) {
        CHANNELS.require(id).clearAll(server);
    }
}
