/*
 * Counts, tick by tick on the server, how long a player keeps a scoped view on one tracked mob,
 * and records an observation once the streak completes. SESSIONS keeps one streak and last-seen
 * dimension per player UUID; reset drops that entry and tells the client to clear its progress
 * bar. CodexObservationScope decides whether a player is scoping, and its clear calls back into
 * reset, so the lifecycle handlers here only clear scope. Logout and server stop drop state
 * without sending anything.
 */
package com.dalbenia.edenpower.codex.server;

import com.dalbenia.edenpower.codex.data.CodexManager;
import com.dalbenia.edenpower.codex.data.CodexPlayerStore;
import com.dalbenia.edenpower.codex.domain.CognitionRules;
import com.dalbenia.edenpower.codex.domain.ObservationProgress;
import com.dalbenia.edenpower.codex.domain.ObservationStreak;
import com.dalbenia.edenpower.codex.impl.CodexQueryProvider;
import com.dalbenia.edenpower.codex.util.CodexMobs;
import com.dalbenia.edenpower.codex.util.ObservationRay;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "eden_power")
public final class CodexObservationEvents {
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private CodexObservationEvents() {
    }

    /**
     * Each failed gate resets: a dead, spectating or sleeping player, no active scope, missing or
     * not persistence-safe codex data, no picked target, an untracked mob type, or a mob still on
     * observation cooldown. The first case clears the scope, which resets too.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!player.isAlive() || player.isSpectator() || player.isSleeping()) {
            CodexObservationScope.clear(player);
            return;
        }
        if (!CodexObservationScope.isScoping(player)) {
            reset(player);
            return;
        }

        CodexManager data = CodexPlayerStore.get(player);
        if (data == null || !data.isPersistenceSafe()) {
            reset(player);
            return;
        }

        LivingEntity target = ObservationRay.pick(player);
        ResourceLocation mobId = target == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        if (mobId == null || !CodexMobs.isTracked(mobId, LogicalSide.SERVER)) {
            reset(player);
            return;
        }
        long gameTime = player.serverLevel().getGameTime();
        if (data.observationRemaining(mobId, gameTime) > 0L) {
            reset(player);
            return;
        }

        // A session is created only on the first tick that passes every gate. Its dimension starts
        // null, so that first tick also resets the fresh streak and stores the current dimension.
        Session session = SESSIONS.computeIfAbsent(player.getUUID(), ignored -> new Session());
        ResourceLocation dimension = player.serverLevel().dimension().location();
        if (!dimension.equals(session.dimension)) {
            session.streak.reset();
            session.dimension = dimension;
        }
        // The streak is fed the target's UUID and the current game time, and its return value
        // alone decides completion.
        boolean completed = session.streak.advance(target.getUUID(), gameTime);
        if (completed) {
            // If recording fails the session is reset; on success the client gets a cooldown of
            // 36000 for this mob and a final progress of 40. The session is then removed directly
            // rather than through reset, so no RESET packet follows and overwrites that final
            // progress.
            if (data.recordObservation(player, mobId, gameTime)) {
                CodexSync.output().observationCooldowns(player, Map.of(mobId, 36000));
                // 只有观察记录成功后才同步完成进度。
                sendProgress(player, target, 40);
                SESSIONS.remove(player.getUUID());
                CodexQueryProvider.observed(player, mobId);
            } else {
                reset(player);
            }
            return;
        }
        // Intermediate progress is sent only below OBSERVATION_TICKS and when shouldSync allows
        // it, which limits the packets sent while a streak builds.
        if (session.streak.progress() < CognitionRules.OBSERVATION_TICKS
                && ObservationProgress.shouldSync(session.streak.progress())) {
            sendProgress(player, target, session.streak.progress());
        }
    }

    /**
     * An unnamed mob sends its type's translation key with translatable set, so the client
     * translates it; a custom-named mob sends its name text, cut to MAX_NAME_LENGTH characters.
     */
    private static void sendProgress(ServerPlayer player, LivingEntity target, int ticks) {
        boolean translatable = !target.hasCustomName();
        String label = translatable ? target.getType().getDescriptionId() : target.getName().getString();
        if (label.length() > ObservationProgress.MAX_NAME_LENGTH) {
            label = label.substring(0, ObservationProgress.MAX_NAME_LENGTH);
        }
        CodexSync.output().observationProgress(player, new ObservationProgress(ticks, label, translatable));
    }

    /**
     * Package-private so CodexObservationScope can call it. The RESET packet goes out only when a
     * session existed, so the reset that runs on every idle tick sends nothing.
     */
    static void reset(ServerPlayer player) {
        if (SESSIONS.remove(player.getUUID()) != null) {
            CodexSync.output().observationProgress(player, ObservationProgress.RESET);
        }
    }

    @SubscribeEvent
    public static void onStopUsingItem(LivingEntityUseItemEvent.Stop event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CodexObservationScope.clear(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CodexObservationScope.clear(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CodexObservationScope.clear(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CodexObservationScope.clear(player);
        }
    }

    /**
     * Uses forget rather than clear, so nothing is sent to a player who is leaving.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SESSIONS.remove(player.getUUID());
            CodexObservationScope.forget(player);
        }
    }

    /**
     * The maps are static, so without this their entries would carry over into a later server
     * started in the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SESSIONS.clear();
        CodexObservationScope.clearAll();
    }

    private static final class Session {
        private final ObservationStreak streak = new ObservationStreak();
        private ResourceLocation dimension;
    }
}
