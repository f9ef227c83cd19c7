/*
 * Runs the soul split lifecycle on the server. start snapshots the player, keeps the loaded chunks
 * around the original spot ticketed and moves the player a short way back. recall restores the
 * snapshot at the shadow when damage would be lethal or on death. Per-player state sits in an
 * identity map obtained through SpellRuntime. Each exit goes through clear, which removes the
 * entry, releases the tickets and sends the audience a zero-remaining visual. Event handlers end
 * the shadow on expiry, dimension mismatch, logout, clone and server stop.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.impl.spellport.ModEffects;
import com.dalbenia.edenpower.impl.util.ActiveSkillAudio;
import com.dalbenia.edenpower.impl.util.VisualAudience;
import com.dalbenia.edenpower.network.SSoulSplitPayload;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "eden_power")
public final class SoulSplitManager {
    /**
     * Tickets are keyed by the owner's UUID and given a lifespan of 18 * 30 = 540 ticks. That
     * outlasts the longest shadow, which is 500 ticks at level 3.
     */
    private static final TicketType<UUID> TICKET = TicketType.create(
            "soul_split_anchor", UUID::compareTo, 18 * 30);
    /**
     * expires is an absolute game time. world and chunks record exactly where tickets were added,
     * so they can be removed later. visual carries the shadow's dimension and position.
     */
    private record Shadow(SoulSplitSnapshot snapshot, SSoulSplitPayload visual,
                          long expires, int level, ServerLevel world,
                          List<ChunkPos> chunks, VisualAudience audience) {}

    public static void cancel(ServerPlayer player) { clear(player); }

    /**
     * Tickets go only on chunks of the 3x3 block that are already loaded; unloaded neighbours are
     * skipped and left out of the returned list.
     */
    private static List<ChunkPos> holdAnchor(ServerPlayer player) {
        ChunkPos center = player.chunkPosition();
        List<ChunkPos> chunks = new ArrayList<>();
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                ChunkPos chunk = new ChunkPos(center.x + x, center.z + z);
                if (player.serverLevel().hasChunk(chunk.x, chunk.z)) {
                    player.serverLevel().getChunkSource().addRegionTicket(
                            TICKET, chunk, 0, player.getUUID());
                    chunks.add(chunk);
                }
            }
        }
        return List.copyOf(chunks);
    }

    /**
     * Removal must repeat the ticket type, position, level 0 and owner UUID used when the ticket
     * was added, or the ticket stays.
     */
    private static void releaseAnchor(UUID owner, Shadow shadow) {
        for (ChunkPos chunk : shadow.chunks) {
            shadow.world.getChunkSource().removeRegionTicket(TICKET, chunk, 0, owner);
        }
    }
    /**
     * The map is identity-keyed, so a new ServerPlayer instance for the same player never finds an
     * old entry. releaseAll is passed as the cleanup for this map.
     */
    private static final RuntimeScope.Key<Map<ServerPlayer, Shadow>> ACTIVE =
            new RuntimeScope.Key<>(IdentityHashMap::new, SoulSplitManager::releaseAll);

    private static Map<ServerPlayer, Shadow> activeStates(ServerPlayer player) {
        return SpellRuntime.get(player, ACTIVE);
    }

    /**
     * A failing release does not stop the others. Each error is attached as suppressed to a single
     * exception, and the map is cleared before that exception is thrown.
     */
    private static void releaseAll(Map<ServerPlayer, Shadow> active) {
        RuntimeException failure = null;
        for (var entry : active.entrySet()) {
            try {
                releaseAnchor(entry.getKey().getUUID(), entry.getValue());
            } catch (RuntimeException error) {
                if (failure == null)
                    failure = new IllegalStateException("留影区块清理失败");
                failure.addSuppressed(error);
            }
        }
        active.clear();
        if (failure != null)
            throw failure;
    }

    /**
     * The shadow counts as active only in its own dimension and strictly before expiry. With
     * expires = 1300, game time 1299 is active and 1300 is not.
     */
    public static boolean active(ServerPlayer player) {
        Shadow state = activeStates(player).get(player);
        return state != null
                && state.visual.dimension().equals(player.level().dimension().location())
                && player.level().getGameTime() < state.expires;
    }

    /**
     * A second start while an entry exists returns false. A missing backward point shows a
     * message. Rejections after the teleport event return false silently.
     */
    public static boolean start(ServerPlayer player, int requestedLevel) {
        if (activeStates(player).containsKey(player)) return false;
        Vec3 point = SoulSplitPlacement.backward(player);
        if (point == null) return fail(player, Component.translatable(
                "message.eden_power.soul_split.no_landing"));

        ServerLevel world = player.serverLevel();
        Vec3 origin = player.position();
        var positionEvent = new EntityTeleportEvent(player, point.x, point.y, point.z);
        // Other listeners may cancel or redirect the move, so everything is re-checked afterwards.
        // Player world, position and life must be unchanged, and the final target must stay within
        // about 2 blocks horizontally (squared 4.0001) and 2 vertically and pass safe().
        NeoForge.EVENT_BUS.post(positionEvent);
        point = positionEvent.getTarget();
        if (positionEvent.isCanceled() || player.serverLevel() != world
                || !player.position().equals(origin)
                || !player.isAlive()
                || point.subtract(origin).horizontalDistanceSqr() > 4.0001D
                || Math.abs(point.y - origin.y) > 2.0D
                || !SoulSplitPlacement.safe(player, point, true)) return false;

        // Level 2 gives (10 + 10) * 20 = 400 ticks, so expires is the current game time + 400.
        int ticks = SoulSplitRules.shadowTicks(requestedLevel);
        SSoulSplitPayload visual = SSoulSplitPayload.capture(player, ticks);
        VisualAudience audience = new VisualAudience();
        // The state is stored before teleporting. That way the snapshot, the visual and the chunk
        // tickets all use the original position, because holdAnchor reads player.chunkPosition().
        activeStates(player).put(player, new Shadow(new SoulSplitSnapshot(player), visual,
                world.getGameTime() + ticks, SoulSplitRules.level(requestedLevel),
                world, holdAnchor(player), audience));
        player.connection.teleport(point.x, point.y, point.z,
                player.getYRot(), player.getXRot());
        player.resetFallDistance();
        player.setDeltaMovement(Vec3.ZERO);
        // hurtMarked makes the server push the zeroed velocity to the client.
        player.hurtMarked = true;
        audience.sendDimension(world, visual);
        sound(player);
        SpellProgression.awardProficiency(player, SoulSplitActiveSkill.ID);
        return true;
    }

    /**
     * recall returns false with no side effects unless the shadow is active. If the teleport event
     * blocks the move, the shadow stays.
     */
    public static boolean recall(ServerPlayer player) {
        if (!active(player)) return false;
        Shadow shadow = activeStates(player).get(player);
        Vec3 point = SoulSplitPlacement.returnPoint(player, shadow.visual.position());
        if (point == null) return fail(player, Component.translatable(
                "message.eden_power.soul_split.blocked"));
        ServerLevel world = player.serverLevel();
        var positionEvent = new EntityTeleportEvent(player, point.x, point.y, point.z);
        NeoForge.EVENT_BUS.post(positionEvent);
        point = positionEvent.getTarget();
        // Ring points from returnPoint are at most 2 blocks out and 2 up, a squared distance of 8.
        // The 12.0001 limit mostly rejects event redirects further away.
        if (positionEvent.isCanceled() || player.serverLevel() != world
                || !SoulSplitPlacement.safe(player, point, false)
                || point.distanceToSqr(shadow.visual.position()) > 12.0001D) return false;

        // Clearing first means later checks of active() return false during restore, and the
        // tickets are released.
        clear(player);
        shadow.snapshot.restore(player, point);
        sound(player);
        return true;
    }

    /**
     * Does nothing when the player has no entry, so calling it repeatedly from several events is
     * harmless.
     */
    private static void clear(ServerPlayer player) {
        Shadow shadow = activeStates(player).remove(player);
        if (shadow != null) {
            releaseAnchor(player.getUUID(), shadow);
            shadow.audience.finish(shadow.world.getServer(),
                    shadow.visual.withRemaining(0));
        }
    }

    /**
     * Death, removal, spectator mode or leaving the shadow's dimension ends the shadow with no
     * reward. Only natural expiry grants MOONLIT_RETURN. At level 3 that is (3 + 3) * 5 * 20 = 600
     * ticks with amplifier 2.
     */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Shadow shadow = activeStates(player).get(player);
        if (shadow == null) return;
        if (!player.isAlive() || player.isRemoved() || player.isSpectator()
                || !shadow.visual.dimension().equals(player.level().dimension().location())) {
            clear(player);
            return;
        }
        if (player.level().getGameTime() >= shadow.expires) {
            clear(player);
            player.addEffect(new MobEffectInstance(ModEffects.MOONLIT_RETURN,
                    SoulSplitRules.blessingTicks(shadow.level), shadow.level - 1));
            player.displayClientMessage(Component.translatable(
                    "message.eden_power.soul_split.expired"), true);
        }
    }

    /**
     * LOWEST priority means the damage seen here is the value after other listeners changed it.
     * Damage is zeroed only when recall succeeds. Example: damage 10, absorption 4 and health 6
     * leave 6 ≥ 6, which counts as lethal.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void lethal(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !active(player)) return;
        if (SoulSplitRules.lethal(event.getNewDamage(), player.getHealth(), player.getAbsorptionAmount())
                && recall(player))
            event.setNewDamage(0f);
    }

    /**
     * HIGHEST priority lets recall run before other death handlers; a death already cancelled is
     * left alone.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player
                && recall(player)) event.setCanceled(true);
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    /**
     * The player's own shadow ends, then shadows already in the new dimension are sent to the
     * player.
     */
    @SubscribeEvent public static void dimension(
            PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        clear(player);
        syncVisible(player);
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) syncVisible(player);
    }

    /**
     * Both the old and new instances are cleared, because the identity map would not match one to
     * the other.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original) clear(original);
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    /**
     * Sends each shadow in the player's current dimension with its remaining time, clamped at 0.
     * With expires 1000 at time 1100, the remaining time sent is 0.
     */
    private static void syncVisible(ServerPlayer player) {
        for (Shadow shadow : activeStates(player).values()) {
            if (shadow.visual.dimension().equals(player.level().dimension().location())) {
                int ticks = (int) Math.max(0L, shadow.expires - player.level().getGameTime());
                shadow.audience.send(player, shadow.visual.withRemaining(ticks));
            }
        }
    }

    @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
        // peek avoids creating a map just to release it; a null result means no soul split state
        // was ever made.
        Map<ServerPlayer, Shadow> active = SpellRuntime.peek(event.getServer(), ACTIVE);
        if (active != null) releaseAll(active);
    }

    /**
     * Returns false so callers can return fail(...) directly.
     */
    private static boolean fail(ServerPlayer player, Component message) {
        player.displayClientMessage(message, true);
        return false;
    }

    /**
     * Plays at the player's current block, so it sounds at the destination after each teleport.
     */
    private static void sound(ServerPlayer player) {
        player.serverLevel().playSound(null, player.blockPosition(),
                ActiveSkillAudio.ENDERMAN_TELEPORT.get(),
                SoundSource.PLAYERS, 2f, 1.2f);
    }

    private SoulSplitManager() {
    }
}
