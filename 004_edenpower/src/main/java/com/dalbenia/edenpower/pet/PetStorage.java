/*
 * Moves a player's pet into and out of storage and reports each outcome as a short result code.
 * capture checks ownership, liveness, stored state, passengers and leash, then hands the pet to
 * PetRiderTransfer around PetTransfer.capture. release validates the saved tag and has PetTransfer
 * rebuild the entity, with prepareRelease checking it and placing it. When summoning, release then
 * unsits a tamed pet and may mount the player.
 */
package com.dalbenia.edenpower.pet;

import com.dalbenia.edenpower.impl.compat.SoulHomecomingSable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.Vec3;

/** 宠物收容与从收容中释放、召唤。 */
public final class PetStorage {

    private PetStorage() {}

    /** 把在场的宠物存入收容，返回结果代码。 */
    public static String capture(ServerPlayer player, LivingEntity pet) {
        PetData data = PetData.get(player.server);
        PetRecord record = data.owned(player.getUUID(), pet.getUUID());
        if (record == null || !player.getUUID().equals(PetTypes.owner(pet))
                || !pet.isAlive() || pet.isRemoved())
            return "unavailable";
        if (data.isStored(pet.getUUID()))
            return "stored_already";
        if (pet.isPassenger())
            return "passengers";
        if (pet instanceof Mob mob && mob.isLeashed())
            return "leashed";
        if (!data.writable())
            return "unavailable";
        // The inner step captures with a false flag, and whatever code PetRiderTransfer returns is
        // passed back unchanged.
        return PetRiderTransfer.capture(pet, () -> PetTransfer.capture(pet, false));
    }

    /**
     * These codes mean the pet now exists in the world. "partial" means the release was committed
     * but mounting or a later step did not succeed.
     */
    public static boolean released(String result) {
        return result.equals("released")
                || result.equals("summoned")
                || result.equals("ridden")
                || result.equals("partial");
    }

    /** 从收容存档中取出宠物放到玩家身边，可选择召唤并自动骑乘。 */
    public static String release(ServerPlayer player, PetRecord record, boolean summon, boolean autoRide) {
        PetData data = PetData.get(player.server);
        if (!data.writable() || data.owned(player.getUUID(), record.id()) == null
                || !data.isStored(record.id()))
            return "unavailable";
        if (!SoulHomecomingSable.groundEntity(player))
            return "ship";
        // Becomes true only after PetTransfer reports success, so the catch can tell a failure
        // after the pet exists ("partial") from one before ("load_failed").
        boolean committed = false;
        try {
            CompoundTag saved = data.storedEntity(player.getUUID(), record.id());
            if (!PetData.validStored(record, saved))
                return "load_failed";
            boolean[] ride = { false };
            PetTransfer.Result result = PetTransfer.release(player, record, saved,
                    pet -> {
                        // Riding is chosen only for a summon with autoRide and an empty
                        // rideProblem. The choice also reaches PetLanding.find through
                        // prepareRelease, so the spot suits riding.
                        ride[0] = summon && autoRide && PetMounts.rideProblem(player, pet).isEmpty();
                        return prepareRelease(player, pet, ride[0]);
                    }, commit -> commit.getAsBoolean());
            if (!result.succeeded())
                return result.failure();
            committed = true;
            LivingEntity pet = result.entity();
            PetRegistry.observe(pet);
            if (!summon)
                return "released";
            if (pet instanceof TamableAnimal tame) {
                tame.setOrderedToSit(false);
                tame.setInSittingPose(false);
                tame.getNavigation().stop();
            }
            // No ride wanted counts as success. For example, ride false gives "summoned", ride
            // true with tryRide true gives "ridden", and tryRide false gives "partial".
            boolean ridden = !ride[0] || PetMounts.tryRide(player, pet);
            return ridden ? ride[0] ? "ridden" : "summoned"
                    : "partial";
        } catch (RuntimeException ex) {
            // 已提交的释放只算部分成功，未提交则视为读取失败
            PetLog.LOGGER.warn("收容宠物召唤失败，未提交时保留收容存档", ex);
            return committed ? "partial" : "load_failed";
        }
    }

    /**
     * Also used by PetSummons. It returns "" after moving the pet to the landing spot, facing the
     * player's yaw with zero pitch; any other code leaves the pet unmoved.
     */
    static String prepareRelease(ServerPlayer player, LivingEntity pet, boolean ride) {
        if (pet.isVehicle() || pet.isPassenger())
            return "passengers";
        if (pet instanceof Mob mob && mob.isLeashed())
            return "leashed";
        Vec3 spot = PetLanding.find(player, pet, ride);
        if (spot == null)
            return "unsafe";
        pet.moveTo(spot.x, spot.y, spot.z, player.getYRot(), 0F);
        return "";
    }
}
