package com.dalbenia.edenlib.impl.damage;

import com.dalbenia.edenlib.api.damage.ClientSyncMode;
import com.dalbenia.edenlib.api.damage.DamageChannelOptions;
import com.dalbenia.edenlib.api.damage.DamageContext;
import com.dalbenia.edenlib.api.damage.DamageKind;
import com.dalbenia.edenlib.api.damage.DamageWindowStore;
import com.dalbenia.edenlib.api.damage.RecentDamageHandle;
import com.dalbenia.edenlib.api.damage.ShieldTracking;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

// CHECKSTYLE:OFF: MagicNumber
// CHECKSTYLE:OFF: JavadocVariable
// CHECKSTYLE:OFF: RequireThis
// CHECKSTYLE:OFF: FinalLocalVariable
// CHECKSTYLE:OFF: NestedTryDepth
// CHECKSTYLE:OFF: CatchParameterName
/** Registry-like runtime container for configured damage channels. */
public final class DamageChannels {
    public static final DamageChannels INSTANCE = new DamageChannels();

    private final Map<ResourceLocation, DamageChannel> definitions = new HashMap<>();
    /**
     * A null snapshot means not frozen. freeze() writes synced and standard before this volatile
     * field, so a reader that sees a non-null snapshot also sees both of them.
     */
    private volatile List<DamageChannel> snapshot;
    private volatile List<DamageChannel> synced = List.of();
    private volatile boolean standard;

    /** Creates the context passed to channel filters and callbacks. */
    @FunctionalInterface
    public interface ContextFactory {
        DamageContext create(ResourceLocation channel, ServerPlayer player, DamageSource source,
                DamageKind kind, long serverTick, float finalDamage, float absorption, float shield);
    }

    /** Registers one configured damage channel before startup is frozen. */
    public synchronized RecentDamageHandle register(ResourceLocation id, DamageChannelOptions options, Consumer<ServerPlayer> legacy, ContextFactory factory) {
        Objects.requireNonNull(id, "受伤通道 ID");
        Objects.requireNonNull(options, "通道配置 " + id);
        Objects.requireNonNull(factory, "内部上下文工厂");
        // Registration is closed once frozen, and ids must be unique.
        if (snapshot != null) throw new IllegalStateException("冻结后登记受伤通道：" + id);
        if (definitions.containsKey(id)) throw new IllegalStateException("重复受伤通道：" + id);
        // Without an explicit store, the built-in persisted store is keyed by the channel id. An
        // explicit built-in store must carry the same id.
        DamageWindowStore store = options.store().orElseGet(() -> new PersistedDamageStore(id));
        if (store instanceof PersistedDamageStore persisted && !id.equals(persisted.id())) {
            throw new IllegalArgumentException("内置存储 ID 不匹配：" + id + " / " + persisted.id());
        }
        DamageChannel channel = new DamageChannel(this, id, options, store, legacy, factory);
        definitions.put(id, channel);
        return channel;
    }

    /** Fails unless the channel is registered. */
    public synchronized void requireRegistered(ResourceLocation id) { require(id); }

    /** Returns one registered channel, or fails for an unknown identifier. */
    public synchronized DamageChannel require(ResourceLocation id) {
        DamageChannel result = definitions.get(Objects.requireNonNull(id, "受伤通道 ID"));
        if (result == null) throw new IllegalStateException("未知受伤通道：" + id);
        return result;
    }

    /** Computes all derived channel lists exactly once. */
    public synchronized void freeze() {
        if (snapshot != null) return;
        // Sorting by the id string gives an order that does not depend on HashMap iteration. all()
        // and synced() both use this order.
        List<DamageChannel> sorted = definitions.values().stream()
                .sorted(Comparator.comparing(channel -> channel.id().toString())).toList();
        List<DamageChannel> owner = sorted.stream()
                .filter(channel -> channel.options.clientSync() == ClientSyncMode.OWNER).toList();
        // Limits apply only to OWNER channels. Since they are checked before any field is
        // assigned, a failure leaves the registry unfrozen.
        if (owner.size() > 1024) throw new IllegalStateException("OWNER 通道超过 1024 个");
        for (DamageChannel c : owner) {
            String text = c.id().toString();
            if (text.length() > 256 || text.chars().anyMatch(ch -> ch > 127)) {
                throw new IllegalStateException("同步通道 ID 超过 256 ASCII 字符：" + text);
            }
        }
        synced = owner;
        standard = sorted.stream().anyMatch(channel -> channel.options.shieldTracking() == ShieldTracking.STANDARD);
        snapshot = sorted;
    }

    /** Rejects runtime use before the registry is frozen. */
    public void requireFrozen(Object id) {
        if (snapshot == null) throw new IllegalStateException("受伤通道尚未冻结：" + id);
    }

    /** Returns all channels in stable ID order, or none before freeze. */
    public List<DamageChannel> all() { return snapshot == null ? List.of() : snapshot; }

    /** Returns only owner-synchronized channels in stable ID order. */
    public List<DamageChannel> synced() { return synced; }

    /** Whether any channel uses standard shield tracking. */
    public boolean hasStandard() { return standard; }

    /** Returns the window length of an owner-synchronized channel, if any. */
    public OptionalInt syncedWindow(ResourceLocation id) {
        // Linear scan. Empty for unknown, non-OWNER or pre-freeze ids.
        for (DamageChannel c : synced) if (c.id().equals(id)) return OptionalInt.of(c.windowTicks());
        return OptionalInt.empty();
    }

    public void actualDamage(ServerPlayer player, DamageSource source, float damage, float absorption) {
        // Before freeze, all() is empty, so this returns without reaching the channel's freeze
        // check. One clock value is shared by every channel for this hit.
        if (all().isEmpty() || !DamageSessions.accepts(player)) return;
        long now = DamageSessions.clock(player.server);
        for (DamageChannel c : all()) {
            // Rechecked per channel, so once a channel's processing leaves the player no longer
            // accepted, the remaining channels are skipped.
            if (!DamageSessions.accepts(player)) break;
            c.actual(player, source, now, damage, absorption);
        }
    }
}
// CHECKSTYLE:ON: MagicNumber
// CHECKSTYLE:ON: JavadocVariable
// CHECKSTYLE:ON: RequireThis
// CHECKSTYLE:ON: FinalLocalVariable
// CHECKSTYLE:ON: NestedTryDepth
// CHECKSTYLE:ON: CatchParameterName
