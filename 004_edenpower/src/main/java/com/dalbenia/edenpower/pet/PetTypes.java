/*
 * Decides which entities count as pets and who owns them, and turns a pet into a PetRecord summary
 * of its identity and location. Living entities that are ownable or horses are supported; owner
 * returns null for any other entity, for untamed pets, and for ownable entities whose loaded owner
 * is not a player.
 */
package com.dalbenia.edenpower.pet;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;

public final class PetTypes {
    private PetTypes() {
    }

    public static boolean supported(Entity entity) {
        return entity instanceof LivingEntity && (entity instanceof OwnableEntity || entity instanceof AbstractHorse);
    }

    public static UUID owner(Entity entity) {
        if (!supported(entity)) return null;
        // 所有权判断集中在此，调用者不用分支
        if (entity instanceof TamableAnimal pet) return pet.isTame() ? pet.getOwnerUUID() : null;
        if (entity instanceof AbstractHorse horse) return horse.isTamed() ? horse.getOwnerUUID() : null;
        OwnableEntity ownable = (OwnableEntity) entity;
        LivingEntity owner = ownable.getOwner();
        // For other ownable entities, the stored owner UUID is returned when the owner is not
        // loaded or is a player.
        return owner == null || owner instanceof Player ? ownable.getOwnerUUID() : null;
    }

    public static PetRecord snapshot(net.minecraft.world.entity.LivingEntity entity, UUID owner) {
        BlockPos pos = entity.blockPosition();
        // The type id comes from the entity registry and the position is the block position; the
        // last record field is always false here.
        return new PetRecord(entity.getUUID(), owner, BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString(),
                PetRecord.text(entity.getName().getString()), entity.level().dimension().location().toString(),
                pos.getX(), pos.getY(), pos.getZ(), false);
    }
}
