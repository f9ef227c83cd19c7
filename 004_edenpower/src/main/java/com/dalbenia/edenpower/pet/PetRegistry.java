/*
 * Keeps PetData in step with owned pets by reacting to entity joins and leaves, taming,
 * interactions, equipment, health changes and deaths. Most handlers only queue work. The post-tick
 * handler then runs, in order: the appearance flush, status writes, cache changes, a PetData flush
 * every 100 overworld ticks, death confirmations, and up to 32 pending observations. Drops,
 * experience and leave events confirm a queued death early, so a pet PetData can revive drops no
 * items and no experience. All queues are static and are cleared, and PetData closed, when the
 * server stops.
 */
package com.dalbenia.edenpower.pet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class PetRegistry {
    /**
     * Pets already known to PetData, awaiting observe. They are drained 32 per tick in insertion
     * order.
     */
    private static final Map<UUID, LivingEntity> PENDING = new LinkedHashMap<>();

    /**
     * Pets whose health changed this tick, keyed by UUID so repeated hits become one status write.
     */
    private static final Map<UUID, LivingEntity> STATUS = new LinkedHashMap<>();

    private static void rememberStatus(PetData data, LivingEntity pet) {
        data.rememberStatus(pet.getUUID(), pet.getHealth(), pet.getMaxHealth());
    }

    /**
     * The one-element array is a mutable flag inside an immutable record, so a death confirmed
     * during drops is not marked again during the tick.
     */
    private record Death(LivingDeathEvent event, PetRecord record, CompoundTag saved, boolean[] confirmed) {}

    private static final List<Death> DEATHS = new ArrayList<>();

    /**
     * Refuses if the death was cancelled, health is back above zero, or the level is not the
     * server. Otherwise the pet is marked dead once. The result is whether PetData allows revival.
     */
    private static boolean confirmDeath(Death death) {
        var pet = death.event().getEntity();
        if (death.event().isCanceled()
                || pet.getHealth() > 0.0F
                || !(pet.level() instanceof ServerLevel level)) return false;
        var data = PetData.get(level.getServer());
        if (death.confirmed()[0]) return data.canRevive(pet.getUUID());
        // A pet already dead in PetData counts as confirmed without marking again. A failed
        // markDead leaves the flag unset.
        if (!data.isDead(pet.getUUID()) && !data.markDead(death.record(), death.saved())) return false;
        death.confirmed()[0] = true;
        return data.canRevive(pet.getUUID());
    }

    private static Death pendingDeath(LivingEntity pet) {
        for (var death : DEATHS) {
            if (death.event().getEntity() == pet) return death;
        }
        return null;
    }

    private PetRegistry() {
    }

    /**
     * Refreshes PetData from a live pet. It bails out on pets that are dead or stored, or whose
     * transfer token no longer matches the recorded one.
     */
    public static void observe(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level)
                || !(entity instanceof LivingEntity living)
                || !PetTypes.supported(entity)
                || !entity.isAlive()
                || entity.isRemoved()
                || PetTransfer.rejectedJoin(living)) return;
        var data = PetData.get(level.getServer());
        if (data.isDead(entity.getUUID())
                || data.isStored(entity.getUUID())
                || (data.get(entity.getUUID()) != null
                && !data.token(entity.getUUID()).equals(PetTransfer.token(entity)))) {
            return;
        }
        var owner = PetTypes.owner(entity);
        // An ownerless pet has its record removed, and its movement and client state are updated
        // to match.
        if (owner == null) {
            data.remove(entity.getUUID());
            PetMovement.update(entity);
            PetRegistration.sync(entity);
            return;
        }
        data.applyName(entity);
        data.refresh(PetTypes.snapshot(living, owner));
        PetMovement.update(entity);
        // The record is looked up again after refresh. Only a pet with a record is remembered by
        // PetTransfer, and a dormant one is also checkpointed.
        if (data.get(entity.getUUID()) != null) {
            PetTransfer.remember(living);
            if (data.state(entity.getUUID()) == PetData.State.DORMANT) PetTransfer.checkpoint(living);
        }
        rememberStatus(data, living);
        if (data.get(entity.getUUID()) != null) {
            PetCacheChanges.changed(owner, entity.getUUID(), false, false);
        }
        PetRegistration.sync(entity);
    }

    public static void pending(Entity entity) {
        PetRegistration.pending(entity);
        if (!(entity.level() instanceof ServerLevel level) || !(entity instanceof LivingEntity living)) return;
        if (!PetTypes.supported(entity)) return;
        // Only pets that already have a record are queued for observe. PetRegistration.pending
        // above runs for every entity.
        if (PetData.get(level.getServer()).get(entity.getUUID()) != null) PENDING.put(living.getUUID(), living);
    }

    /**
     * Runs first so PetTransfer can cancel the join. The lowest-priority join handler then skips
     * cancelled joins.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void guardJoin(EntityJoinLevelEvent event) {
        PetTransfer.joining(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        if (!event.isCanceled()) pending(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tame(AnimalTameEvent event) {
        pending(event.getAnimal());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        pending(event.getTarget());
        if (!event.isCanceled()) PetAppearanceEvents.pending(event.getTarget(), 15);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void specificInteract(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!event.isCanceled()) PetAppearanceEvents.pending(event.getTarget(), 15);
    }

    @SubscribeEvent
    public static void equipment(LivingEquipmentChangeEvent event) {
        PetAppearanceEvents.pending(event.getEntity(), 1);
    }

    /**
     * Status writes run before the cache flush, and deaths are confirmed before pending pets are
     * observed.
     */
    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        PetAppearanceEvents.flush(event.getServer());
        if (!STATUS.isEmpty()) {
            var data = PetData.get(event.getServer());
            STATUS.values().forEach(pet -> rememberStatus(data, pet));
            STATUS.clear();
        }
        PetCacheChanges.flush(event.getServer());
        // PetData is flushed when overworld game time is a multiple of 100; for example 200
        // flushes, 201 does not.
        if (event.getServer().overworld().getGameTime() % 100L == 0L) PetData.get(event.getServer()).flush();
        if (PENDING.isEmpty() && DEATHS.isEmpty()) return;
        for (var death : DEATHS) confirmDeath(death);
        // The death list is cleared even when a confirmation returned false, so a refused death is
        // not retried.
        DEATHS.clear();
        var it = PENDING.entrySet().iterator();
        for (var n = 0; n < 32 && it.hasNext(); n++) {
            var entry = it.next();
            var entity = entry.getValue();
            it.remove();
            observe(entity);
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        var entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)
                || !(entity instanceof LivingEntity living)
                || !PetTypes.supported(entity)) return;
        // Removes the queued entry only if it is this same entity.
        PENDING.remove(entity.getUUID(), living);
        if (entity.isRemoved()) PetTransfer.forget(entity);
        PetAppearanceEvents.forget(entity);
        var data = PetData.get(level.getServer());
        var owner = PetTypes.owner(entity);
        var death = pendingDeath(living);
        if (death != null) confirmDeath(death);
        // Stored, dead or releasing pets are left as PetData already has them.
        if (data.isStored(entity.getUUID())
                || data.isDead(entity.getUUID())
                || data.state(entity.getUUID()) == PetData.State.RELEASING) return;
        if (data.get(entity.getUUID()) != null
                && !data.token(entity.getUUID()).equals(PetTransfer.token(entity))) return;
        // Kept only with health above zero, a known owner, and a removal reason that does not
        // destroy the entity; a missing reason counts as non-destroying. Unowned pets also lose
        // their record.
        if (!keepOnLeave(living.getHealth(), owner, entity.getRemovalReason())) {
            if (owner == null) data.remove(entity.getUUID());
            return;
        }
        data.applyName(entity);
        var record = PetTypes.snapshot(living, owner);
        data.refresh(record);
        // Stops unless the owner actually holds this record.
        if (data.owned(owner, record.id()) == null) return;
        PetTransfer.checkpointOnLeave(living, data, record);
        rememberStatus(data, living);
        if (data.get(entity.getUUID()) != null) {
            PetCacheChanges.changed(owner, entity.getUUID(), false, false);
        }
    }

    /**
     * For example, health 4.0 with an owner and a chunk unload is kept, while the same pet
     * discarded is not.
     */
    static boolean keepOnLeave(float health, UUID owner, Entity.RemovalReason reason) {
        return health > 0.0F && owner != null && (reason == null || !reason.shouldDestroy());
    }

    /**
     * Runs last so cancellation by other handlers is already settled. The death is queued, not
     * confirmed here, and confirmDeath later re-checks cancellation and health.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        var pet = event.getEntity();
        if (!(pet.level() instanceof ServerLevel level)
                || !PetTypes.supported(pet)
                || event.isCanceled()) return;
        var data = PetData.get(level.getServer());
        var owner = PetTypes.owner(pet);
        var record = owner == null ? null : data.owned(owner, pet.getUUID());
        // Queued only for a writable store, an owned record that is not dead or stored, no death
        // already queued for this pet, and a matching transfer token.
        if (!data.writable()
                || record == null
                || record.dead()
                || data.isStored(record.id())
                || pendingDeath(pet) != null
                || !data.token(record.id()).equals(PetTransfer.token(pet))) return;
        // Pending appearance changes are written before the death snapshot is taken.
        PetAppearanceEvents.flushOne(pet);
        DEATHS.add(new Death(event,
                PetRevival.deadRecord(PetTypes.snapshot(pet, owner)),
                PetRevival.snapshot(pet),
                new boolean[1]));
    }

    /**
     * True for a pet at zero health or below that PetData says can be revived.
     */
    private static boolean protectedDeath(LivingEntity pet) {
        return pet.getHealth() <= 0.0F
                && pet.level() instanceof ServerLevel level
                && PetData.get(level.getServer()).canRevive(pet.getUUID());
    }

    /**
     * Runs first: it confirms a queued death, then empties and cancels drops for a revivable pet.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void drops(LivingDropsEvent event) {
        var death = pendingDeath(event.getEntity());
        if (death != null) confirmDeath(death);
        if (!protectedDeath(event.getEntity())) return;
        event.getDrops().clear();
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void experience(LivingExperienceDropEvent event) {
        var death = pendingDeath(event.getEntity());
        if (death != null) confirmDeath(death);
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        // A revivable dead pet drops zero experience.
        if (event.getEntity().getHealth() <= 0.0F
                && PetData.get(level.getServer()).canRevive(event.getEntity().getUUID())) {
            event.setDroppedExperience(0);
        }
    }

    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post event) {
        statusChanged(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void healed(LivingHealEvent event) {
        if (!event.isCanceled()) statusChanged(event.getEntity());
    }

    /**
     * Only pets with a PetData record are queued for a status write.
     */
    private static void statusChanged(LivingEntity pet) {
        if (!(pet.level() instanceof ServerLevel level) || !PetTypes.supported(pet)) return;
        var record = PetData.get(level.getServer()).get(pet.getUUID());
        if (record != null) STATUS.put(record.id(), pet);
    }

    /**
     * Clears every static queue so nothing carries over to the next server, then closes PetData.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        PENDING.clear();
        DEATHS.clear();
        STATUS.clear();
        PetCacheChanges.clear();
        PetAppearanceEvents.clear();
        PetTransfer.clear();
        PetData.close(event.getServer());
    }
}
