/*
 * Server-side NeoForge event handlers that tie each player's codex manager to their session and
 * apply it in combat. On login the manager is loaded from CodexRepository and put in
 * CodexPlayerStore. Configuration, entries and observation cooldowns are then sent before the
 * connection is marked ready. Clone, logout and server stop rebind or release that stored manager.
 * Each server tick first flushes pending sync deltas, then calls the repository tick with an
 * autosave flag, while kill and damage events read the same stored manager to record kills and
 * scale damage.
 */
package com.dalbenia.edenpower.codex.server;

import com.dalbenia.edenpower.codex.Codex;
import com.dalbenia.edenpower.codex.config.CodexCommonConfig;
import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.codex.data.CodexManager;
import com.dalbenia.edenpower.codex.data.CodexPlayerStore;
import com.dalbenia.edenpower.codex.data.CodexRepository;
import com.dalbenia.edenpower.codex.data.buff.MobFactors;
import com.dalbenia.edenpower.codex.util.CodexMobs;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

@EventBusSubscriber(modid = "eden_power")
public class CodexServerEvents {
    /**
     * Autosave interval in server ticks; at the standard 20 ticks per second, 12000 ticks is ten
     * minutes.
     */
    private static final int AUTOSAVE_TICKS = 12000;

    /**
     * One counter shared by all ticks; it returns to zero after each autosave and on server stop,
     * so a later server session counts from zero.
     */
    private static int tickCounter = 0;

    @SubscribeEvent
    public static void onPlayerLogin(final PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The manager is stored before anything is sent so later lookups find it, and ready is
        // called only after every send succeeded; any IOException or runtime failure disconnects
        // the player rather than leaving a partly loaded codex.
        try {
            CodexManager manager = CodexRepository.login(player);
            CodexPlayerStore.set(player, manager);
            CodexSync.output().configuration(player, CodexCommonConfig.createConfigToSync());
            manager.syncToPlayer(player);
            CodexSync.output().observationCooldowns(
                    player,
                    manager.observationCooldowns(player.serverLevel().getGameTime())
            );
            CodexConnections.ready(player);
        } catch (IOException | RuntimeException failure) {
            Codex.LOGGER.error("玩家 {} 图鉴无法安全加载，拒绝本次连接且不覆盖文件", player.getUUID(), failure);
            player.connection.disconnect(Component.literal("图鉴存储无法安全加载，请联系管理员检查日志与完整世界备份。"));
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(final PlayerEvent.Clone event) {
        // Clone creates a new ServerPlayer object (respawn or return from the End), so the stored
        // manager is moved to it, keeping lookups by the new entity working.
        if (event.getOriginal() instanceof ServerPlayer oldPlayer
                && event.getEntity() instanceof ServerPlayer newPlayer) {
            CodexPlayerStore.rebind(oldPlayer, newPlayer);
        }
    }

    /**
     * Lowest priority lets other stopping handlers run first; the repository is stopped before the
     * store is emptied.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerStopping(final ServerStoppingEvent event) {
        CodexRepository.stop(event.getServer());
        tickCounter = 0;
        CodexPlayerStore.clear();
    }

    @SubscribeEvent
    public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The repository logout runs while the manager is still in the store; only then is it
            // removed.
            CodexRepository.logout(player);
            CodexPlayerStore.remove(player);
        }
    }

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        // Pending deltas go out before the repository tick and any autosave. Example: counter at
        // 11999 becomes 12000, autosave is true and the counter resets, so the next autosave comes
        // 12000 ticks later.
        flushPendingCodexSync();
        boolean autosave = ++tickCounter >= AUTOSAVE_TICKS;
        if (autosave) {
            tickCounter = 0;
        }
        CodexRepository.tick(event.getServer(), autosave);
    }

    private static void flushPendingCodexSync() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        // Skipped entries: the player is offline, the store now holds a different manager for them
        // (such as after a relogin), or nothing is still pending.
        for (Map.Entry<UUID, CodexManager> entry : CodexPlayerStore.drainPendingSync().entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            CodexManager manager = entry.getValue();
            if (player == null || CodexPlayerStore.get(player) != manager || !manager.hasPendingSync()) {
                continue;
            }
            try {
                manager.flushPending(player);
            } catch (RuntimeException failure) {
                CodexPlayerStore.retryPending(entry.getKey(), manager);
                Codex.LOGGER.error("图鉴同步失败，保留当前会话增量；玩家={}", entry.getKey(), failure);
                player.connection.disconnect(Component.literal("图鉴同步失败，请重新连接。"));
            }
        }
    }

    /**
     * A kill counts only when a server player is the source, the victim is not a player, the mob
     * type is tracked and the killer has a stored manager.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMobKilled(final LivingDeathEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        if (event.getEntity() instanceof Player) return;

        ResourceLocation mobId = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType());
        if (!CodexMobs.isTracked(mobId, LogicalSide.SERVER)) return;

        CodexManager manager = CodexPlayerStore.get(player);
        if (manager == null) return;

        manager.recordKill(player, mobId);
    }

    @SubscribeEvent
    public static void onPlayerAttacksMob(final LivingDamageEvent.Pre event) {
        // Fixed-damage sources are never scaled by codex factors.
        if (CodexConnections.fixedDamage(event.getSource())) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;

        CodexManager manager = CodexPlayerStore.get(player);
        if (manager == null || manager.hasNoData()) return;

        Entity target = event.getEntity();
        ResourceLocation mobId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        CodexEntry entry = manager.getDataIfPresent(mobId);
        if (entry == null || !CodexMobs.isTracked(mobId, LogicalSide.SERVER)) return;

        MobFactors factors = entry.mobFactors();
        // Example: 10 damage with a damageFactor of 1.5 becomes 15.
        event.setNewDamage(event.getNewDamage() * factors.damageFactor());
    }

    @SubscribeEvent
    public static void onPlayerDamaged(final LivingDamageEvent.Pre event) {
        // Mirror of the attack handler: damage from a tracked living attacker is multiplied by
        // resistanceFactor, so 10 damage with 0.8 becomes 8.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        Entity source = event.getSource().getEntity();
        if (!(source instanceof LivingEntity attacker)) return;

        CodexManager manager = CodexPlayerStore.get(player);
        if (manager == null || manager.hasNoData()) return;

        ResourceLocation mobId = BuiltInRegistries.ENTITY_TYPE.getKey(attacker.getType());
        CodexEntry entry = manager.getDataIfPresent(mobId);
        if (entry == null || !CodexMobs.isTracked(mobId, LogicalSide.SERVER)) return;

        event.setNewDamage(event.getNewDamage() * entry.mobFactors().resistanceFactor());
    }
}
