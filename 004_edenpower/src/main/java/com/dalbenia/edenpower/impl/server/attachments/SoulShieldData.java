/*
 * Keeps a current and a maximum ethereal-health value as an entity attachment, and every set
 * clamps the current value into the range from 0 to the maximum. Only the current value is saved,
 * wrapped by SmallStateFormat under "soul_shield". On load the maximum is set equal to the saved
 * value, so a saved 6 out of 10 reloads as 6 out of 6.
 */
package com.dalbenia.edenpower.impl.server.attachments;

import com.dalbenia.edenpower.impl.persistence.SmallStateFormat;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.NotNull;

public class SoulShieldData implements INBTSerializable<CompoundTag> {
    private float maxEtherealHealth;
    private float etherealHealth;

    public float getMaxEtherealHealth() {
        return maxEtherealHealth;
    }

    public float getEtherealHealth() {
        return etherealHealth;
    }

    public void setMaxEtherealHealth(float maxEtherealHealth) {
        if (!Float.isFinite(maxEtherealHealth)) throw new IllegalArgumentException("魂灵上限必须有限");
        // Negative maxima become 0, and lowering the maximum also pulls the current value down, so
        // set the maximum before the current value.
        this.maxEtherealHealth = Math.max(0.0F, maxEtherealHealth);
        this.etherealHealth = Math.min(this.maxEtherealHealth, this.etherealHealth);
    }

    public void setEtherealHealth(float etherealHealth) {
        if (!Float.isFinite(etherealHealth)) throw new IllegalArgumentException("魂灵值必须有限");
        // Values above the current maximum are cut to it, so with the default maximum of 0 every
        // value becomes 0.
        this.etherealHealth = Mth.clamp(etherealHealth, 0.0F, this.maxEtherealHealth);
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.@NotNull Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putFloat("etherealHealth", etherealHealth);
        return SmallStateFormat.wrap("soul_shield", tag);
    }

    @Override
    public void deserializeNBT(HolderLookup.@NotNull Provider provider, CompoundTag nbt) {
        CompoundTag shape = new CompoundTag();
        shape.putFloat("etherealHealth", 0.0F);
        // The shape passed to SmallStateFormat.read declares etherealHealth as a float with value
        // 0, and nonnegative then checks the value that was read.
        CompoundTag tag = SmallStateFormat.read("soul_shield", nbt, shape);
        SmallStateFormat.nonnegative(tag, "etherealHealth");
        this.etherealHealth = tag.getFloat("etherealHealth");
        // The maximum is not stored, so it comes back equal to the current value.
        this.maxEtherealHealth = this.etherealHealth;
    }

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "eden_power");

    public static final Supplier<AttachmentType<SoulShieldData>> DATA =
            ATTACHMENT_TYPES.register("soul_shield", () -> AttachmentType.builder(SoulShieldData::new).build());
}
