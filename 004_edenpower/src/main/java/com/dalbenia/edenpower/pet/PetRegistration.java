/*
 * Decides and shares, per entity, whether a supported pet is registered to its owner and whether
 * it may move freely. On the server, a payload built from PetData is sent when a player starts
 * tracking the pet, or when a queued sync runs, at up to 32 per tick. A payload equal to the last
 * one sent for that entity is not resent. Clients file received payloads per level and answer
 * ownership lookups from them. A sneaking, empty-main-hand interaction with a tame pet that the
 * player owns and that is not yet registered is cancelled, and on the server it becomes a request
 * to PetService.
 */
package com.dalbenia.edenpower.pet;

import com.dalbenia.edenpower.network.CPetPayload;
import com.dalbenia.edenpower.network.SPetRegistrationPayload;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PetRegistration {
    /**
     * Client-side cache: level, then entity UUID, then the last payload received. Weak keys let a
     * level's entries go once the level is dropped.
     */
    private static final Map<Level, Map<UUID, SPetRegistrationPayload>> CLIENT = new WeakHashMap<>();
    /**
     * Server-side record of the last payload sent per entity. It is used only to suppress
     * duplicate sends.
     */
    private static final Map<Entity, SPetRegistrationPayload> SENT = new WeakHashMap<>();
    /**
     * Entities waiting for a sync. Insertion order makes the tick drain the oldest first, and
     * re-adding a UUID keeps its original place.
     */
    private static final Map<UUID, Entity> PENDING = new LinkedHashMap<>();

    private PetRegistration() {
    }

    /**
     * Binding is offered only to the owner of a pet that is not already registered.
     */
    static boolean shouldBind(UUID player, UUID owner, boolean registered) {
        return player.equals(owner) && !registered;
    }

    /**
     * The gesture is a main-hand use while sneaking with an empty main hand. The same use with the
     * off hand never binds.
     */
    static boolean bindingGesture(InteractionHand hand, boolean shift, boolean emptyMainHand) {
        return hand == InteractionHand.MAIN_HAND && shift && emptyMainHand;
    }

    /**
     * Returns null off the server or for unsupported entities. Callers treat null as "nothing to
     * send".
     */
    private static SPetRegistrationPayload state(Entity target) {
        if (!(target.level() instanceof ServerLevel level) || !PetTypes.supported(target)) {
            return null;
        }
        var owner = PetTypes.owner(target);
        var data = PetData.get(level.getServer());
        // Registration requires the feature to be enabled, a known owner, and a PetData record
        // under that owner for this pet.
        var registered = PetConfig.ENABLED.get() && owner != null && data.owned(owner, target.getUUID()) != null;
        // The free-movement flag is always true for an unregistered pet. Only registered pets
        // consult PetData for it.
        return new SPetRegistrationPayload(
                level.dimension().location(),
                target.getUUID(),
                owner,
                registered,
                !registered || data.freeMovement(target.getUUID())
        );
    }

    public static void receive(Level level, SPetRegistrationPayload payload) {
        // A payload is stored only on a client level whose dimension matches the payload's, so a
        // stale packet for another dimension is ignored.
        if (level == null || !level.isClientSide || !level.dimension().location().equals(payload.dimension())) {
            return;
        }
        CLIENT.computeIfAbsent(level, ignored -> new HashMap<>()).put(payload.id(), payload);
    }

    /**
     * Returns null for server-side or removed entities, and when no payload has arrived yet.
     */
    public static SPetRegistrationPayload clientState(Entity target) {
        if (target == null || !target.level().isClientSide || target.isRemoved()) {
            return null;
        }
        var states = CLIENT.get(target.level());
        return states == null ? null : states.get(target.getUUID());
    }

    /**
     * True only when the cached payload says the pet is registered and names this player as owner.
     * A null player is never an owner.
     */
    public static boolean clientOwned(Entity target, UUID player) {
        var state = clientState(target);
        return state != null
                && state.registered()
                && player != null
                && player.equals(state.owner());
    }

    public static void clearClient() {
        CLIENT.clear();
    }

    public static void sync(Entity target) {
        if (target == null || target.isRemoved()) {
            return;
        }
        var payload = state(target);
        // Map.put returns the previous payload. If it equals the new one, the packet is skipped,
        // but the map has already been updated either way.
        if (payload == null || payload.equals(SENT.put(target, payload))) {
            return;
        }
        PacketDistributor.sendToPlayersTrackingEntity(target, payload);
    }

    /**
     * Queued rather than synced at once; the tick sends it later.
     */
    public static void pending(Entity target) {
        if (target.level() instanceof ServerLevel && PetTypes.supported(target)) {
            PENDING.put(target.getUUID(), target);
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        var payload = state(event.getTarget());
        if (payload != null) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        var it = PENDING.entrySet().iterator();
        // At most 32 syncs per tick. Anything beyond that waits for the following ticks.
        for (var n = 0; n < 32 && it.hasNext(); n++) {
            var entry = it.next();
            var target = entry.getValue();
            it.remove();
            sync(target);
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        var target = event.getEntity();
        // On the client, the entity's cached payload is dropped. On the server, its queue entry
        // and sent-record are dropped.
        if (event.getLevel().isClientSide) {
            var states = CLIENT.get(event.getLevel());
            if (states != null) {
                states.remove(target.getUUID());
            }
            return;
        }
        // The two-argument remove only drops the entry if it still maps to this entity, so a newer
        // entity with the same UUID stays queued.
        PENDING.remove(target.getUUID(), target);
        SENT.remove(target);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        PENDING.clear();
        SENT.clear();
    }

    /**
     * Returns whether the binding should happen. Untamed tamables and untamed horses are refused
     * even if supported.
     */
    private static boolean gesture(PlayerInteractEvent event, Entity target) {
        var player = event.getEntity();
        if (!PetConfig.ENABLED.get()
                || !bindingGesture(event.getHand(), player.isShiftKeyDown(), player.getMainHandItem().isEmpty())
                || !player.isAlive()
                || player.isSpectator()
                || !target.isAlive()
                || target.isRemoved()
                || !PetTypes.supported(target)) {
            return false;
        }
        if (target instanceof TamableAnimal pet && !pet.isTame()) {
            return false;
        }
        if (target instanceof AbstractHorse horse && !horse.isTamed()) {
            return false;
        }
        SPetRegistrationPayload payload;
        // state() gives null on the client, so the client decides from the last payload it
        // received. With no payload yet, the gesture fails there.
        if (event.getLevel().isClientSide) {
            var states = CLIENT.get(event.getLevel());
            payload = states == null ? null : states.get(target.getUUID());
        } else {
            payload = state(target);
        }
        return payload != null && shouldBind(player.getUUID(), payload.owner(), payload.registered());
    }

    private static boolean register(PlayerInteractEvent event, Entity target) {
        // The pet is queued for sync on every interaction, whether or not the gesture binds.
        pending(target);
        if (!gesture(event, target)) {
            return false;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            PetService.handle(player, new CPetPayload(-1, 9, target.getUUID()));
        }
        return true;
    }

    /**
     * Runs at high priority so a bound interaction is cancelled before normal-priority handlers
     * act on it. The cancellation result is the side-appropriate success.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void specific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!register(event, event.getTarget())) {
            return;
        }
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!register(event, event.getTarget())) {
            return;
        }
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        event.setCanceled(true);
    }
}
