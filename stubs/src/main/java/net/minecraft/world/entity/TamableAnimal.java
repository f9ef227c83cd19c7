// Stand-in for Minecraft's TamableAnimal: only the members this project calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private UUID ownerUUID;
    private boolean orderedToSit, inSittingPose;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * Tameness here follows from having an owner UUID, unlike Minecraft, which stores it as a
     * separate flag.
     */
    public boolean isTame() { return ownerUUID != null; }

    @Override
    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID uuid) { ownerUUID = uuid; }
    public boolean isOrderedToSit() { return orderedToSit; }
    public void setOrderedToSit(boolean v) { orderedToSit = v; }
    public void setInSittingPose(boolean v) { inSittingPose = v; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putBoolean("Sitting", orderedToSit);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        orderedToSit = inSittingPose = tag.getBoolean("Sitting");
    }
}
