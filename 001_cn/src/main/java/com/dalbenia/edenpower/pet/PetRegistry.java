/*
 * Tracks server-side pets through NeoForge events and defers most bookkeeping to the end of each
 * server tick. Join, tame and interact events queue entities that already have a PetData record
 * into PENDING, and the post-tick handler observes up to 32 of them per tick, refreshing the
 * snapshot, movement and registration. Damage and heal events gather pets into STATUS so health is
 * written once per tick with its final value. Deaths wait in DEATHS until a drops or experience
 * event, the entity leaving, or the tick end confirms them, and a confirmed revivable pet drops no
 * items or experience. All three collections are static and are emptied when the server stops.
 */
package com.dalbenia.edenpower.pet;

import java.util.ArrayList;
import java.util.Iterator;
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

/**
 * 通过 NeoForge 事件观察宠物生命周期，变化在 tick 末统一记录。
 */
public final class PetRegistry {
	/**
	 * Keyed by entity UUID; re-queuing the same UUID replaces the entity but keeps its original
	 * queue position, since LinkedHashMap keeps insertion order on re-put.
	 */
	private static final Map<UUID, LivingEntity> PENDING = new LinkedHashMap<>();
	/**
	 * Keyed by record id, so many damage or heal events for one pet in a tick leave a single
	 * entry.
	 */
	private static final Map<UUID, LivingEntity> STATUS = new LinkedHashMap<>();

	private static void rememberStatus(PetData data, LivingEntity pet) {
		data.rememberStatus(pet.getUUID(), pet.getHealth(), pet.getMaxHealth());
	}

	/**
	 * confirmed is a one-element array because record components are final; confirmDeath flips it
	 * in place so later calls skip markDead.
	 */
	private record Death(
			LivingDeathEvent event,
			PetRecord record,
			CompoundTag saved,
			boolean[] confirmed) {
	}
	private static final List<Death> DEATHS = new ArrayList<>();

	/**
	 * Returns whether the pet can be revived. Returns false without recording anything if another
	 * listener canceled the death, health rose above zero, or the level is not a server level. If
	 * markDead fails, the flag stays unset so a later call retries.
	 */
	private static boolean confirmDeath(Death death) {
		LivingEntity pet = death.event.getEntity();
		if (death.event.isCanceled() || pet.getHealth() > 0F
				|| !(pet.level() instanceof ServerLevel level)) return false;
		PetData data = PetData.get(level.getServer());
		if (death.confirmed[0]) return data.canRevive(pet.getUUID());
		if (!data.isDead(pet.getUUID()) && !data.markDead(death.record, death.saved)) return false;
		death.confirmed[0] = true;
		return data.canRevive(pet.getUUID());
	}

	private static Death pendingDeath(LivingEntity pet) {
		for (Death death : DEATHS) if (death.event.getEntity() == pet) return death;
		return null;
	}

	private PetRegistry() {
	}

	/**
	 * 将已载入的有效宠物纳入缓存。
	 */
	public static void observe(Entity entity) {
		// Only living, supported, alive and not-removed entities on a server level are handled,
		// and joins that PetTransfer rejects are skipped.
		if (!(entity.level() instanceof ServerLevel level)
				|| !(entity instanceof LivingEntity living)
				|| !PetTypes.supported(entity)
				|| !entity.isAlive() || entity.isRemoved()
				|| PetTransfer.rejectedJoin(living)) return;
		PetData data = PetData.get(level.getServer());
		// Dead and stored pets are skipped, as is a recorded pet whose stored token differs from
		// the entity's token, so a copy never overwrites the record.
		if (data.isDead(entity.getUUID()) || data.isStored(entity.getUUID())
				|| (data.get(entity.getUUID()) != null
				&& !data.token(entity.getUUID()).equals(PetTransfer.token(entity)))) return;
		UUID owner = PetTypes.owner(entity);
		// An unowned entity loses its record but still gets its movement and registration updated.
		if (owner == null) {
			data.remove(entity.getUUID());
			PetMovement.update(entity);
			PetRegistration.sync(entity);
			return;
		}
		data.applyName(entity);
		data.refresh(PetTypes.snapshot(living, owner));
		PetMovement.update(entity);
		// data.get is checked again because refresh may leave no record; transfer tracking, the
		// DORMANT checkpoint and the cache notice run only when one exists.
		if (data.get(entity.getUUID()) != null) {
			PetTransfer.remember(living);
			if (data.state(entity.getUUID()) == PetData.State.DORMANT)
				PetTransfer.checkpoint(living);
		}
		rememberStatus(data, living);
		if (data.get(entity.getUUID()) != null)
			PetCacheChanges.changed(owner, entity.getUUID(), false, false);
		PetRegistration.sync(entity);
	}

	/**
	 * Every entity is passed to PetRegistration, but only entities with an existing record are
	 * queued for observe.
	 */
	public static void pending(Entity entity) {
		PetRegistration.pending(entity);
		// 已登记的宠物排队，在 tick 末再观察。
		if (entity.level() instanceof ServerLevel level
				&& entity instanceof LivingEntity living && PetTypes.supported(entity)
				&& PetData.get(level.getServer()).get(entity.getUUID()) != null)
			PENDING.put(living.getUUID(), living);
	}

	/**
	 * Runs first, so PetTransfer.joining sees the join before other listeners; join runs last and
	 * skips canceled joins.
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

	/**
	 * The pet is queued even if the interaction was canceled; appearance updates need an
	 * uncanceled event.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void interact(PlayerInteractEvent.EntityInteract event) {
		pending(event.getTarget());
		if (!event.isCanceled()) PetAppearanceEvents.pending(
				event.getTarget(), 15);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void specificInteract(PlayerInteractEvent.EntityInteractSpecific event) {
		if (!event.isCanceled()) PetAppearanceEvents.pending(
				event.getTarget(), 15);
	}

	@SubscribeEvent
	public static void equipment(LivingEquipmentChangeEvent event) {
		PetAppearanceEvents.pending(event.getEntity(), 1);
	}

	// 本 tick 内的状态变化只按最终状态记录一次。
	@SubscribeEvent
	public static void serverTick(ServerTickEvent.Post event) {
		PetAppearanceEvents.flush(event.getServer());
		if (!STATUS.isEmpty()) {
			PetData data = PetData.get(event.getServer());
			STATUS.values().forEach(pet -> rememberStatus(data, pet));
			STATUS.clear();
		}
		PetCacheChanges.flush(event.getServer());
		if (event.getServer().overworld().getGameTime() % 100 == 0)
			PetData.get(event.getServer()).flush();
		if (PENDING.isEmpty() && DEATHS.isEmpty()) return;
		// Confirms deaths that no drops or experience event handled; clearing afterwards drops the
		// ones that were canceled.
		for (Death death : DEATHS) confirmDeath(death);
		DEATHS.clear();
		Iterator<Map.Entry<UUID, LivingEntity>> it = PENDING.entrySet().iterator();
		// At most 32 pets per tick; with 40 queued, 32 are observed now and 8 on the next tick.
		// Each entry is removed before observe, so a re-queue during observe is kept.
		for (int n = 0; n < 32 && it.hasNext(); n++) {
			LivingEntity entity = it.next().getValue();
			it.remove();
			observe(entity);
		}
	}

	@SubscribeEvent
	public static void leave(EntityLeaveLevelEvent event) {
		Entity entity = event.getEntity();
		if (!(entity.level() instanceof ServerLevel level)
				|| !(entity instanceof LivingEntity living) || !PetTypes.supported(entity)) return;
		// Two-argument remove only drops the entry if it still holds this instance, so a newer
		// entity with the same UUID stays queued.
		PENDING.remove(entity.getUUID(), living);
		PetTransfer.forget(entity);
		PetAppearanceEvents.forget(entity);
		PetData data = PetData.get(level.getServer());
		UUID owner = PetTypes.owner(entity);
		// A pending death is confirmed first, so a dying pet that leaves is seen as dead below and
		// its record is left alone.
		Death death = pendingDeath(living);
		if (death != null) confirmDeath(death);
		if (data.isStored(entity.getUUID()) || data.isDead(entity.getUUID())
				|| data.state(entity.getUUID()) == PetData.State.DORMANT
				|| (data.get(entity.getUUID()) != null
				&& !data.token(entity.getUUID()).equals(PetTransfer.token(entity)))) return;
		Entity.RemovalReason reason = entity.getRemovalReason();
		if (!keepOnLeave(living.getHealth(), owner, reason)) {
			// 死亡由 death() 标记；这里只移除失去主人的记录。
			if (owner == null) data.remove(entity.getUUID());
			return;
		}
		data.applyName(entity);
		data.refresh(PetTypes.snapshot(living, owner));
		rememberStatus(data, living);
		if (data.get(entity.getUUID()) != null)
			PetCacheChanges.changed(owner, entity.getUUID(), false, false);
	}

	/**
	 * 血量为正、有主人且移除原因不要求销毁时保留记录。
	 */
	static boolean keepOnLeave(float health, UUID owner, Entity.RemovalReason reason) {
		// A null reason counts as keep. Health 5 with an owner and an unload reason keeps the
		// record; KILLED or DISCARDED, or health 0, does not.
		return health > 0F && owner != null
				&& (reason == null || !reason.shouldDestroy());
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void death(LivingDeathEvent event) {
		LivingEntity pet = event.getEntity();
		if (!(pet.level() instanceof ServerLevel level) || !PetTypes.supported(pet)
				|| event.isCanceled()) return;
		PetData data = PetData.get(level.getServer());
		UUID owner = PetTypes.owner(pet);
		PetRecord record = owner == null ? null : data.owned(owner, pet.getUUID());
		// 令牌不符的副本不记录死亡。
		if (!data.writable() || record == null || record.dead()
				|| data.isStored(record.id())
				|| pendingDeath(pet) != null
				|| !data.token(record.id()).equals(PetTransfer.token(pet))) return;
		PetAppearanceEvents.flushOne(pet);
		// 死亡在掉落/经验事件或 tick 末确认，届时事件已取消则不记录。
		DEATHS.add(new Death(event, PetRevival.deadRecord(
				PetTypes.snapshot(pet, owner)),
				PetRevival.snapshot(pet), new boolean[1]));
	}

	/**
	 * True only for pets at zero health or below that PetData marks revivable.
	 */
	private static boolean protectedDeath(LivingEntity pet) {
		return pet.getHealth() <= 0F && pet.level() instanceof ServerLevel level
				&& PetData.get(level.getServer()).canRevive(pet.getUUID());
	}

	/**
	 * Highest priority confirms the death before other drop listeners, so canRevive already
	 * reflects it when the drops are cleared and canceled.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void drops(LivingDropsEvent event) {
		Death death = pendingDeath(event.getEntity());
		if (death != null) confirmDeath(death);
		if (protectedDeath(event.getEntity())) {
			event.getDrops().clear();
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void experience(LivingExperienceDropEvent event) {
		Death death = pendingDeath(event.getEntity());
		if (death != null) confirmDeath(death);
		// 可复活的宠物不掉经验。
		if (event.getEntity().level() instanceof ServerLevel level
				&& event.getEntity().getHealth() <= 0F
				&& PetData.get(level.getServer()).canRevive(event.getEntity().getUUID()))
			event.setDroppedExperience(0);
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
	 * Only pets with a record are collected; the write happens in serverTick.
	 */
	private static void statusChanged(LivingEntity pet) {
		if (!(pet.level() instanceof ServerLevel level) || !PetTypes.supported(pet)) return;
		PetRecord record = PetData.get(level.getServer()).get(pet.getUUID());
		if (record != null) STATUS.put(record.id(), pet);
	}

	/**
	 * These maps are static, so they are cleared to keep state from carrying into the next server
	 * started in the same process.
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
