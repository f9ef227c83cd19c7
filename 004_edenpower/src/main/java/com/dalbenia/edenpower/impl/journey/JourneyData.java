/*
 * Per-player attachment that holds journey progress plus transient sync, rules and page-reading
 * state, registered as journey under the eden_power namespace. Only the progress goes through NBT.
 * deserializeNBT resets every other field, so a loaded player has nothing marked as synced, no
 * rules sent or checked, and no pages read.
 */
package com.dalbenia.edenpower.impl.journey;

import com.dalbenia.edenpower.impl.persistence.SmallStateFormat;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Per-player journey state; only the progress is saved, the rest is reset on load. */
public final class JourneyData implements INBTSerializable<CompoundTag> {
    /**
     * Under the usual NeoForge deferred-register rules, TYPES has to be registered on the mod
     * event bus before DATA can be resolved.
     */
    public static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "eden_power");
    public static final Supplier<AttachmentType<JourneyData>> DATA = TYPES.register(
            "journey", () -> AttachmentType.builder(JourneyData::new).build());

    final JourneyProgress progress = new JourneyProgress();
    public boolean completed(JourneyNode node) { return progress.has(node); }
    final Set<JourneyNode> synced = EnumSet.noneOf(JourneyNode.class);
    boolean mainPageSeen;
    int modeEpoch;
    JourneyRules sentRules;
    JourneyRules checkedRules;
    /**
     * MIN_VALUE is the unset value; loading resets the field to it.
     */
    int rulesTick = Integer.MIN_VALUE;
    final Set<String> readPages = new HashSet<>();

    @Override public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        return SmallStateFormat.wrap("journey", progress.save());
    }

    @Override public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        // The save of a freshly built JourneyProgress is passed to read as the default.
        progress.load(SmallStateFormat.read("journey", tag, new JourneyProgress().save()));
        synced.clear();
        sentRules = null;
        checkedRules = null;
        rulesTick = Integer.MIN_VALUE;
        mainPageSeen = false;
        modeEpoch = 0;
        readPages.clear();
    }
}
