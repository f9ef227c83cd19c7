/*
 * Handles pets in a chunk that is about to unload or be saved. beforeUnload runs capture on each
 * living entity and drops those it captured, so the vanilla chunk save no longer writes them.
 * capture skips unsupported, dead, unowned, stored, busy or non-writable cases. Pets that are
 * riding, ridden, leashed or not grounded only get an unsafe checkpoint. Favorites are captured
 * through PetTransfer, and every other eligible pet is checkpointed and left in the chunk.
 * beforeSave only records checkpoints.
 */
package com.dalbenia.edenpower.pet;

import com.dalbenia.edenpower.impl.compat.SoulHomecomingSable;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.entity.ChunkEntities;
import net.minecraft.world.level.entity.EntityAccess;

/**
 * 区块卸载 / 保存前处理其中的宠物：收藏宠物被收取，其余宠物记录检查点。
 */
public final class PetAutoStore {
    private PetAutoStore() {
    }

    /** 区块卸载前滤出已被收取的宠物，其余实体交给原版区块保存。 */
    public static <T extends EntityAccess> ChunkEntities<T> beforeUnload(ChunkEntities<T> chunk) {
        // With the feature off, the chunk passes through unchanged.
        if (!PetConfig.ENABLED.get()) {
            return chunk;
        }
        return filter(chunk, entity -> {
            if (entity instanceof LivingEntity pet) {
                try {
                    return capture(pet);
                } catch (RuntimeException ex) {
                    PetLog.LOGGER.error("宠物卸载交接失败，未提交者仍交给原版区块保存", ex);
                    // After a failure, the entity is dropped only if it is already removed and
                    // PetData holds a non-empty snapshot for it; otherwise it stays for the
                    // vanilla save.
                    return pet.isRemoved() && pet.level() instanceof ServerLevel level
                            && !PetData.get(level.getServer()).snapshot(pet.getUUID()).isEmpty();
                }
            }
            return false;
        });
    }

    /** 区块保存前为其中的宠物记录检查点。 */
    public static <T extends EntityAccess> void beforeSave(ChunkEntities<T> chunk) {
        for (T entity : chunk.getEntities().toList()) {
            if (entity instanceof LivingEntity pet) {
                PetTransfer.checkpoint(pet);
            }
        }
    }

    /**
     * Returns the original chunk object when nothing was captured, and a rebuilt one with the
     * remaining entities otherwise.
     */
    static <T extends EntityAccess> ChunkEntities<T> filter(ChunkEntities<T> chunk, Predicate<T> capture) {
        ArrayList<T> retained = new ArrayList<>();
        boolean changed = false;
        for (T entity : chunk.getEntities().toList()) {
            if (capture.test(entity)) {
                changed = true;
            } else {
                retained.add(entity);
            }
        }
        return changed ? new ChunkEntities<>(chunk.getPos(), retained) : chunk;
    }

    static boolean capture(LivingEntity pet) {
        if (!(pet.level() instanceof ServerLevel level) || !PetTypes.supported(pet) || !pet.isAlive()
                || pet.isRemoved()) {
            return false;
        }
        PetData data = PetData.get(level.getServer());
        UUID owner = PetTypes.owner(pet);
        if (owner == null || data.owned(owner, pet.getUUID()) == null || !data.writable()
                || data.isStored(pet.getUUID()) || data.isDead(pet.getUUID()) || PetSummons.busy(pet.getUUID())) {
            return false;
        }
        // These pets are never captured; they get only an unsafe checkpoint and stay in the chunk.
        if (pet.isPassenger() || pet.isVehicle() || pet instanceof Mob mob && mob.isLeashed()
                || !SoulHomecomingSable.groundEntity(pet)) {
            data.unsafeCheckpoint(PetTypes.snapshot(pet, owner));
            return false;
        }
        if (data.isFavorite(owner, pet.getUUID())) {
            // For favorites, the result of PetTransfer.capture decides whether the entity is
            // dropped from the chunk.
            return PetTransfer.capture(pet, false);
        }
        CompoundTag saved = PetTransfer.snapshot(pet);
        // An empty transfer snapshot falls back to an unsafe checkpoint; either way a non-favorite
        // stays in the chunk.
        if (saved.isEmpty()) {
            data.unsafeCheckpoint(PetTypes.snapshot(pet, owner));
        } else {
            data.checkpoint(PetTypes.snapshot(pet, owner), saved, true);
        }
        return false;
    }
}
