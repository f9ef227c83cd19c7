/*
 * Revives a dead registered pet from its stored snapshot, paying one Totem of Undying. revive
 * checks the owner's PetData record, finds a totem slot and loads the fallen snapshot. It then
 * hands the snapshot to PetTransfer.release with two callbacks. The first heals, unseats and
 * places the spawned pet. The second re-checks the live entity and uses consumeTotem to take the
 * totem only inside the commit. snapshot and prepareSnapshot build the stored NBT with transient
 * state stripped, and display updates after success are logged on failure without undoing the
 * revival.
 */
package com.dalbenia.edenpower.pet;

import com.dalbenia.edenpower.impl.compat.SoulHomecomingSable;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Performs the complete identity-preserving revival workflow.
 */
public final class PetRevival {
    private PetRevival() {
    }

    /**
     * Returns a copy of the record marked as dead.
     */
    static PetRecord deadRecord(PetRecord record) {
        // Copies every field unchanged except the last constructor argument, which is forced to
        // true.
        return new PetRecord(record.id(), record.owner(), record.type(), record.name(), record.dimension(), record.x(),
            record.y(), record.z(), true);
    }

    /**
     * Resets live physical and combat state before the portable pet is persisted.
     */
    static CompoundTag prepareSnapshot(CompoundTag saved) {
        // Works on a copy so the removals and puts below never alter the caller's tag.
        saved = saved.copy();
        // Drops riding, leash, effects (both key spellings), brain memory, anger, recent-hurt,
        // fall, motion and portal state so the restored entity does not bring them back.
        for (String key : List.of("Passengers", "Leash", "active_effects", "ActiveEffects", "Brain", "AngerTime",
            "AngryAt", "HurtByTimestamp", "FallDistance", "Motion", "PortalCooldown")) {
            saved.remove(key);
        }
        // Health is stored as 1; revive overwrites it with max health inside the release callback.
        saved.putFloat("Health", 1.0F);
        saved.putShort("DeathTime", (short) 0);
        saved.putShort("HurtTime", (short) 0);
        saved.putShort("Fire", (short) 0);
        saved.putInt("TicksFrozen", 0);
        saved.putShort("Air", (short) 300);
        return saved;
    }

    /**
     * Builds a revive snapshot entirely on the server thread. Death never fails when storage rejects the snapshot.
     */
    static CompoundTag snapshot(LivingEntity pet) {
        try {
            // An empty tag stands for "no revive data", so non-serializable types still die
            // normally.
            if (!pet.getType().canSerialize()) {
                return new CompoundTag();
            }
            CompoundTag saved = pet.saveWithoutId(new CompoundTag());
            // saveWithoutId leaves out the type id, so the registry key is added to let the entity
            // be rebuilt from the tag.
            saved.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(pet.getType()).toString());
            saved = prepareSnapshot(saved);
            // Size is measured after stripping; anything above 1,048,576 bytes is discarded in
            // favour of an empty tag rather than stored.
            return saved.sizeInBytes() <= 1_048_576 ? saved : new CompoundTag();
        } catch (RuntimeException ex) {
            PetLog.LOGGER.warn("死亡宠物无法保存完整复活数据，保留死亡记录且不拦截掉落", ex);
            return new CompoundTag();
        }
    }

    /**
     * Finds the first Totem slot in inventory slot order.
     */
    static int totemSlot(Container inventory) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).is(Items.TOTEM_OF_UNDYING)) {
                return slot;
            }
        }
        // -1 means no slot holds a totem; revive maps it to "revive_totem".
        return -1;
    }

    /**
     * 验证当前槽位仍是图腾后提交动作并消耗一个图腾
     */
    static boolean consumeTotem(Container inventory, int slot, BooleanSupplier commit) {
        // The slot comes from an earlier scan, so bounds and contents are checked again at commit
        // time.
        if (slot < 0 || slot >= inventory.getContainerSize()) {
            return false;
        }
        ItemStack stack = inventory.getItem(slot);
        // The commit supplier runs only once the slot still holds a totem, and the totem shrinks
        // only after commit returns true, so a failed commit never costs a totem.
        if (!stack.is(Items.TOTEM_OF_UNDYING) || stack.isEmpty() || !commit.getAsBoolean()) {
            return false;
        }
        stack.shrink(1);
        inventory.setChanged();
        return true;
    }

    /**
     * Revives a dead registered pet from its saved snapshot, consuming one Totem of Undying.
     */
    public static String revive(ServerPlayer player, PetRecord record) {
        PetData data = PetData.get(player.server);
        // Unwritable data, a pet not owned by this player and a pet that is not dead all give the
        // same "not_dead" code.
        if (!data.writable() || data.owned(player.getUUID(), record.id()) == null || !data.isDead(record.id())) {
            return "not_dead";
        }
        if (!data.canRevive(record.id())) {
            return "revive_missing";
        }
        int slot = totemSlot(player.getInventory());
        if (slot < 0) {
            return "revive_totem";
        }
        if (!SoulHomecomingSable.groundEntity(player)) {
            return "ship";
        }
        CompoundTag saved = data.fallenEntity(player.getUUID(), record.id());
        if (!PetData.validFallen(record, saved)) {
            return "revive_failed";
        }
        // The first callback returns "" when the spawned pet is ready or a failure code otherwise;
        // the second decides, at commit time, whether the release goes ahead.
        PetTransfer.Result result = PetTransfer.release(player, record, saved, pet -> {
            // Replaces the placeholder health of 1 from prepareSnapshot; the check below rejects a
            // pet that is still dead or has non-finite health.
            pet.setHealth(pet.getMaxHealth());
            if (!pet.isAlive() || !Float.isFinite(pet.getHealth())) {
                return "revive_failed";
            }
            // Clears sitting and pathing so the revived pet is not left frozen in a saved sit
            // order.
            if (pet instanceof TamableAnimal tame) {
                tame.setOrderedToSit(false);
                tame.setInSittingPose(false);
                tame.getNavigation().stop();
            }
            Vec3 spot = PetLanding.find(player, pet, false);
            if (spot == null) {
                return "unsafe";
            }
            pet.moveTo(spot.x, spot.y, spot.z, player.getYRot(), 0.0F);
            return "";
        }, commit -> {
            // Re-resolves the entity by record id and re-checks liveness, support and ownership of
            // both sides before the totem is taken.
            Entity live = player.serverLevel().getEntity(record.id());
            if (!(live instanceof LivingEntity pet) || !pet.isAlive() || pet.isRemoved() || !player.isAlive()
                || player.isSpectator() || !PetTypes.supported(pet) || !player.getUUID().equals(PetTypes.owner(pet))) {
                return false;
            }
            return consumeTotem(player.getInventory(), slot, commit);
        });
        if (!result.succeeded()) {
            // "load_failed" is reported as "revive_failed"; every other failure code is passed
            // through unchanged.
            return result.failure().equals("load_failed") ? "revive_failed" : result.failure();
        }
        // The pet already exists at this point, so a failure in these display updates is only
        // logged and "revived" is still returned.
        try {
            PetRegistry.observe(result.entity());
            player.containerMenu.broadcastChanges();
            // Entity event 35 is the vanilla totem-of-undying effect, shown to nearby clients.
            player.serverLevel().broadcastEntityEvent(result.entity(), (byte) 35);
        } catch (RuntimeException ex) {
            PetLog.LOGGER.warn("宠物已复活，后续显示更新失败", ex);
        }
        return "revived";
    }
}
