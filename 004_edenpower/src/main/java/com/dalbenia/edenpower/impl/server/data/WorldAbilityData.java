/*
 * Keeps a per-world ledger of loot grants and trial receipts by forwarding every call to a
 * WorldAbilityState, and converts that state to and from NBT through the nested Codec. Saving
 * takes a snapshot, writes a "granted" list and a sorted "trial_receipts" list, and wraps the
 * result under the "world_ability" name with SmallStateFormat. Loading unwraps the tag, reads both
 * lists, rejects duplicate receipts and restores the snapshot. The class also registers two
 * attachment types in the "eden_power" namespace: this ledger and the WorldTrialInbox.
 */
package com.dalbenia.edenpower.impl.server.data;

import com.dalbenia.edenpower.impl.persistence.SmallStateFormat;
import com.dalbenia.edenpower.world.WorldAbilityState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** 世界级能力账本，委托给领域状态类。 */
public final class WorldAbilityData implements INBTSerializable<CompoundTag> {
    private final WorldAbilityState state = new WorldAbilityState();

    public boolean markLootGranted(String key, int max) { return state.grant(key, max); }
    public void releaseLootGranted(String key) { state.release(key); }
    public boolean receivedTrial(String receipt) { return state.receivedTrial(receipt); }
    public void receiveTrial(String receipt) { state.receiveTrial(receipt); }
    public Set<String> trialReceipts() { return state.trialReceipts(); }
    public void forgetTrials(Set<String> confirmed) { state.forgetTrials(confirmed); }

    /**
     * The holder lookup provider is not used in either direction, because the state holds only
     * plain strings.
     */
    @Override public CompoundTag serializeNBT(HolderLookup.Provider provider) { return Codec.write(state.snapshot()); }
    @Override public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) { state.restore(Codec.read(tag)); }

    /** 世界账本持久化格式。 */
    public static final class Codec {
        private static CompoundTag body(WorldAbilityState.Snapshot data) {
            var tag = new CompoundTag();
            tag.put("granted", list(data.granted()));
            // Sorting makes the written list independent of set iteration order, so the same
            // receipts always produce the same tag.
            tag.put("trial_receipts", list(data.trialReceipts().stream().sorted().toList()));
            return tag;
        }

        public static CompoundTag write(WorldAbilityState.Snapshot data) {
            return SmallStateFormat.wrap("world_ability", body(data));
        }

        public static WorldAbilityState.Snapshot read(CompoundTag encoded) {
            // The third argument is the body written for a newly constructed state, which has the
            // same two keys that write produces.
            var tag = SmallStateFormat.read("world_ability", encoded, body(new WorldAbilityState().snapshot()));
            var receipts = read(tag, "trial_receipts");
            // Set.copyOf collapses duplicates without complaint, so this check is what rejects
            // them. For example, ["a","a"] gives a set of size 1 against a list of size 2 and
            // throws.
            if (new HashSet<>(receipts).size() != receipts.size()) throw new IllegalArgumentException("试炼凭据重复");
            return new WorldAbilityState.Snapshot(read(tag, "granted"), Set.copyOf(receipts));
        }

        private static ListTag list(List<String> values) {
            var list = new ListTag(); values.forEach(value -> list.add(StringTag.valueOf(value))); return list;
        }
        private static List<String> read(CompoundTag tag, String key) {
            SmallStateFormat.stringList(tag, key);
            List<String> target = new ArrayList<>();
            // getList returns an empty list when the key is absent or holds another element type,
            // so such a key reads as no values.
            for (Tag value : tag.getList(key, Tag.TAG_STRING)) target.add(value.getAsString());
            return target;
        }
    }

    /**
     * Both suppliers below resolve only after TYPES has been registered on the mod's registration
     * bus.
     */
    public static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "eden_power");
    /**
     * The type is built with no serializer, so the attachment holds only the live object, and the
     * inbox keeps its messages in its own snapshot files.
     */
    public static final Supplier<AttachmentType<WorldTrialInbox>> TRIAL_INBOX =
            TYPES.register("trial_inbox_session", () -> AttachmentType.builder(WorldTrialInbox::new).build());

    public static final Supplier<AttachmentType<WorldAbilityData>> DATA =
            TYPES.register("world_ability", () -> AttachmentType.builder(WorldAbilityData::new).build());
}
