// Stand-in for Minecraft's EnderDragonPart: only the members this project calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.neoforge.entity.PartEntity;

public class EnderDragonPart extends PartEntity<EnderDragon> {
    public final String name;

    public EnderDragonPart(EnderDragon parent, String name) {
        super(parent);
        this.name = name;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Minecraft skips sources the part is invulnerable to and reduces non-head hits; here full
        // damage reaches the dragon.
        return getParent().hurt(source, amount);
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
