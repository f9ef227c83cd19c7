/*
 * Counts the total amount spent on profession switches as an entity attachment, saved through
 * SmallStateFormat under "stats". Only addProfessionSwitchSpent raises the total, and resetStats
 * sets it back to 0.
 */
package com.dalbenia.edenpower.impl.server.attachments;

import com.dalbenia.edenpower.impl.persistence.SmallStateFormat;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class StatsTracker implements INBTSerializable<CompoundTag> {
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "eden_power");

    public static final Supplier<AttachmentType<StatsTracker>> DATA =
            ATTACHMENT_TYPES.register("stats", () ->
                    AttachmentType.builder(StatsTracker::new).build()
            );

    private int identitySwitchSpent = 0;

    public void addProfessionSwitchSpent(int amount) {
        if (amount > 0) {
            // Non-positive amounts are ignored, and the sum is taken in long and then capped, e.g.
            // Integer.MAX_VALUE minus 5 plus 10 stays at Integer.MAX_VALUE instead of wrapping to
            // a negative number.
            identitySwitchSpent = (int) Math.min(Integer.MAX_VALUE, (long) identitySwitchSpent + amount);
        }
    }

    public void resetStats() {
        identitySwitchSpent = 0;
    }

    public int getProfessionSwitchSpent() {
        return identitySwitchSpent;
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        var tag = new CompoundTag();
        tag.putInt("identitySwitchSpent", this.identitySwitchSpent);
        return SmallStateFormat.wrap("stats", tag);
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag compoundTag) {
        CompoundTag shape = new CompoundTag();
        shape.putInt("identitySwitchSpent", 0);
        // The shape declares identitySwitchSpent as an int with value 0, and nonnegative checks
        // the value that was read before it is assigned.
        CompoundTag state = SmallStateFormat.read("stats", compoundTag, shape);
        SmallStateFormat.nonnegative(state, "identitySwitchSpent");
        this.identitySwitchSpent = state.getInt("identitySwitchSpent");
    }
}
