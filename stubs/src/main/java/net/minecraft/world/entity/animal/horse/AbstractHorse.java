// Stand-in for Minecraft's AbstractHorse: only the members this project calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractHorse extends Animal implements OwnableEntity, Saddleable, PlayerRideableJumping {
    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }
    protected SimpleContainer inventory = new SimpleContainer(2);
    public int tailCounter;
    private UUID ownerUUID;
    private boolean tamed, eating, standing;

    public SimpleContainer getInventory() { return inventory; }
    @Override
    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID uuid) { ownerUUID = uuid; }
    public boolean isTamed() { return tamed; }
    public void setEating(boolean v) { eating = v; }
    public void setStanding(boolean v) { standing = v; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only Tame and Owner are saved; Minecraft's horse also saves temper, bred, eating and the
        // saddle item.
        tag.putBoolean("Tame", tamed);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        tamed = tag.getBoolean("Tame");
        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }

    @Override
    public boolean canJump() {
        return isSaddled();
    }

    @Override
    public boolean isSaddled() {
        // Saddled means slot 0 holds any item here; Minecraft reads a synched saddle flag instead.
        return !inventory.getItem(0).isEmpty();
    }

    @Override
    public LivingEntity getControllingPassenger() {
        return isSaddled() && !getPassengers().isEmpty() && getPassengers().getFirst() instanceof Player p ? p : super.getControllingPassenger();
    }
}
