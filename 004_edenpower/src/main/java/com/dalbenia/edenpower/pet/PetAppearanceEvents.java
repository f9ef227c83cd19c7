/*
 * Queues appearance changes of loaded pets by UUID and later folds them into the server-side
 * appearance profile. pending checks that the entity is the live, tracked, writable pet and ORs
 * the new field mask into any queued one. flush drains up to 32 entries per call in queue order,
 * and flushOne handles one pet at once. apply re-checks the pet's state and passes
 * PetAppearance.readChanges to PetData.updateAppearance. Entries hold the entity itself and are
 * compared by identity, so a new entity with the same UUID never inherits or loses another
 * instance's entry.
 */
package com.dalbenia.edenpower.pet;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * 把已加载宠物的外观变化排队并入服务端档案。
 */
public final class PetAppearanceEvents {
    private record Pending(LivingEntity pet, int fields) {
    }

    /**
     * Insertion order makes flush handle the oldest pets first; compute on an existing key keeps
     * its place in the queue.
     */
    private static final Map<UUID, Pending> PENDING = new LinkedHashMap<>();

    private PetAppearanceEvents() {
    }

    public static void pending(Entity entity, int fields) {
        if (!(entity instanceof LivingEntity pet) || !(pet.level() instanceof ServerLevel level)
                || pet.isRemoved() || PetTransfer.live(pet.getUUID()) != pet) {
            return;
        }
        PetData data = PetData.get(level.getServer());
        if (!data.writable() || !data.hasAppearance(pet.getUUID()) || data.isStored(pet.getUUID())
                || data.isDead(pet.getUUID()) || !data.token(pet.getUUID()).equals(PetTransfer.token(pet))) {
            return;
        }
        // Masks merge only for the same instance. Example: a queued EQUIPMENT (1) plus a new
        // SADDLE (2) gives 3, while a different instance starts from the new mask alone.
        PENDING.compute(pet.getUUID(), (id, old) -> new Pending(pet,
                fields | (old != null && old.pet() == pet ? old.fields() : 0)));
    }

    /** 立即处理单只宠物排队中的外观变化。 */
    public static void flushOne(LivingEntity pet) {
        Pending item = PENDING.get(pet.getUUID());
        if (item == null || item.pet() != pet) {
            return;
        }
        // Removed before apply, so the entry is handled once even if apply returns early.
        PENDING.remove(pet.getUUID());
        apply(item);
    }

    private static void apply(Pending item) {
        LivingEntity pet = item.pet();
        // State may have changed since queueing, so removal, rejected joins, ownership and token
        // are checked again here.
        if (!(pet.level() instanceof ServerLevel level) || pet.isRemoved() || PetTransfer.rejectedJoin(pet)) {
            return;
        }
        PetData data = PetData.get(level.getServer());
        PetRecord record = data.get(pet.getUUID());
        if (record == null || record.dead() || data.isStored(record.id())
                || !record.owner().equals(PetTypes.owner(pet))
                || !data.token(record.id()).equals(PetTransfer.token(pet))) {
            return;
        }
        // A failed update is logged and the previously saved appearance stays in place.
        try { data.updateAppearance(record.id(), PetAppearance.readChanges(pet, item.fields())); } catch (RuntimeException ex) { PetLog.LOGGER.warn("宠物装备外观更新失败，保留已保存外观：{}", record.id(), ex); }
    }

    /** 每次最多处理 32 只排队的宠物。 */
    public static void flush(MinecraftServer server) {
        if (PENDING.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Pending>> iterator = PENDING.entrySet().iterator();
        // Anything beyond 32 stays queued for the next call.
        for (int n = 0; n < 32 && iterator.hasNext(); n++) {
            Pending item = iterator.next().getValue();
            // Entries of pets on another server are dropped without being applied.
            iterator.remove();
            if (item.pet().level().getServer() == server) {
                apply(item);
            }
        }
    }

    public static void forget(Entity pet) {
        Pending item = PENDING.get(pet.getUUID());
        // Only the same instance is dropped, so a newer entity with this UUID keeps its queued
        // change.
        if (item != null && item.pet() == pet) {
            PENDING.remove(pet.getUUID());
        }
    }

    public static void clear() {
        PENDING.clear();
    }
}
