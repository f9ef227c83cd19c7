/*
 * Binds one shared ClientDamageCache to client connection and world events. Login binds it, and
 * logout or a missing connection clears it. Player clone, level unload, or a level or player
 * change seen in the tick handler invalidates its view. Each unpaused tick advances it. Payload
 * handling and snapshot queries must run on the client main thread; only payloads from the current
 * connection are applied, and protocol errors disconnect.
 */
package com.dalbenia.edenlib.impl.client.damage;

import com.mojang.logging.LogUtils;
import com.dalbenia.edenlib.impl.damage.DamageChannels;
import com.dalbenia.edenlib.impl.network.DamageSyncPayload;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 客户端受伤同步包接收与连接状态绑定
 */
public final class ClientDamageEvents {
    /**
     * The cache reads synced windows from DamageChannels and logs its throttled diagnostics as
     * warnings.
     */
    private static final ClientDamageCache CACHE = new ClientDamageCache(
            DamageChannels.INSTANCE::syncedWindow,
            message -> LogUtils.getLogger().warn("{}", message));
    /**
     * Last seen level and player instances, compared by identity in tick to detect a world or
     * player swap.
     */
    private static Object level;
    private static Object player;

    private ClientDamageEvents() {
    }

    private static Connection connection() {
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        // Null when there is no packet listener, which tick treats as disconnected.
        return listener == null ? null : listener.getConnection();
    }

    private static void thread() {
        if (!Minecraft.getInstance().isSameThread())
            throw new IllegalStateException("ClientRecentDamage 必须在客户端主线程调用");
    }

    /**
     * 在客户端主线程查询指定通道经服务器同步的最近受伤状态。
     */
    public static Optional<ClientDamageCache.Value> snapshot(ResourceLocation channel) {
        thread();
        return CACHE.snapshot(connection(), channel);
    }

    /**
     * 将收到的最近受伤同步包交给客户端缓存；协议错误时断开连接。
     */
    public static void receive(DamageSyncPayload payload, IPayloadContext context) {
        thread();
        // Payloads from a connection that is no longer current are dropped before reaching the
        // cache.
        if (context.connection() != connection()) return;
        try {
            CACHE.receive(context.connection(), payload);
        } catch (IllegalArgumentException failure) {
            context.disconnect(Component.literal(failure.getMessage()));
        }
    }

    @SubscribeEvent
    public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
        CACHE.connect(event.getConnection());
        level = Minecraft.getInstance().level;
        player = event.getPlayer();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Passing whether any connection remains lets the cache clear even when the event's
        // connection is not the bound one.
        CACHE.disconnect(event.getConnection(), connection() == null);
        if (event.getConnection() == connection() || connection() == null) {
            level = null;
            player = null;
        }
    }

    @SubscribeEvent
    public static void clonePlayer(ClientPlayerNetworkEvent.Clone event) {
        if (event.getConnection() != connection()) return;
        // The view is invalidated and the rebuild ends at once: minimumView stays raised, and the
        // next newer full batch is accepted. Storing the new player stops tick from invalidating a
        // second time.
        CACHE.invalidateView();
        level = Minecraft.getInstance().level;
        player = event.getNewPlayer();
        CACHE.finishRebuild();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only client-side levels that match the tracked or current level trigger invalidation.
        if (event.getLevel().isClientSide() && (event.getLevel() == level || event.getLevel() == Minecraft.getInstance().level)) {
            CACHE.invalidateView();
            level = null;
            player = null;
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // While there is no connection, the cache is cleared on every tick.
        if (connection() == null) {
            CACHE.disconnect(null, true);
            level = null;
            player = null;
            return;
        }
        // While the level or player is still missing, the clock does not advance.
        if (mc.level == null || mc.player == null) return;
        if (level !=mc.level || player != mc.player) {
            CACHE.invalidateView();
            level = mc.level;
            player = mc.player;
        }
        // While paused the clock is frozen, so remaining ticks and batch timeouts do not count
        // down.
        if (!mc.isPaused()) CACHE.tick();
    }
}
