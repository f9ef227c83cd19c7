/*
 * Keeps a player's ability account as a NeoForge attachment. Most getters and setters delegate to
 * one AbilityAccount, and two extra fields track exchange feedback without being saved. Saving
 * writes a snapshot through the nested Codec inside a SmallStateFormat envelope. Loading reads
 * that envelope, restores the account and resets the two unsaved fields. TYPES has to be
 * registered with the mod event bus before DATA can be resolved.
 */
package com.dalbenia.edenpower.impl.ability;

import com.dalbenia.edenpower.impl.persistence.SmallStateFormat;
import com.dalbenia.edenpower.progression.AbilityAccount;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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

/**
 * Owns the player-bound SP account and skill attachment lifecycle.
 */
public final class AbilityData implements INBTSerializable<CompoundTag> {
    /**
     * The only store of SP, levels, flags and bookmarks, so every change made through these
     * methods shows up in the next snapshot and the next save.
     */
    private final AbilityAccount account = new AbilityAccount();
    private boolean exchangeNotified;
    /**
     * -1 means no exchange cost has been recorded since this object was created or last loaded.
     */
    private int lastExchangeCost = -1;

    public AbilityAccount.Snapshot snapshot() { return account.snapshot(); }
    /**
     * Forwards the caller's expected revision and both limits unchanged; the account alone decides
     * whether the trade commits, and the Result reports that.
     */
    public AbilityAccount.Result trade(long revision, String skillId, int previousLevel, int nextLevel,
                                       int pointDelta, int maximumPoints, int maximumLifetimeGain) {
        return account.trade(revision, skillId, previousLevel, nextLevel, pointDelta,
                maximumPoints, maximumLifetimeGain);
    }
    public int getSkillLevel(String skillId) { return account.level(skillId); }
    public void setSkillLevel(String skillId, int newLevel) { account.level(skillId, newLevel); }
    public boolean isSkillEnabled(String skillId) { return account.enabled(skillId); }
    public void setSkillEnabled(String skillId, boolean on) { account.enabled(skillId, on); }
    /**
     * Each list getter copies a snapshot view into an immutable list, so callers cannot change
     * account state through the returned list.
     */
    public List<String> getOwnedSkillIds() { return List.copyOf(snapshot().levels().keySet()); }
    public List<String> getDisabledSkillIds() { return List.copyOf(snapshot().disabled()); }
    public void triggerBookmark(String skillId) { account.toggleBookmark(skillId); }
    public boolean isBookmarked(String skillId) { return account.bookmarked(skillId); }
    public List<String> getBookmarks() { return List.copyOf(snapshot().bookmarks()); }
    public int getSP() { return snapshot().points(); }
    /**
     * Clamps negative input to 0 and passes 0 as the lifetime gain, whereas commitPoints forwards
     * both values without clamping.
     */
    public void setSP(int newSP) { account.points(Math.max(0, newSP), 0); }
    public void commitPoints(int newSP, int lifetimeGain) { account.points(newSP, lifetimeGain); }
    public int permittedGain(int requestedGain, int maximumPoints, int maximumLifetimeGain) {
        return account.permittedGain(requestedGain, maximumPoints, maximumLifetimeGain);
    }
    public int getSpLifetime() { return snapshot().lifetime(); }
    public void resetLimits() { account.resetLifetime(); }
    public int getRewardedLevel() { return snapshot().rewardedLevel(); }
    /**
     * A negative level is stored as 0.
     */
    public void setRewardedLevel(int level) { account.rewardedLevel(Math.max(0, level)); }

    public boolean isAutoExchange() { return snapshot().autoExchange(); }

    public void setAutoExchange(boolean value) { account.autoExchange(value); }

    /** 通知已发送标记：不持久化，读档时清除。 */
    public boolean isExchangeNotified() { return exchangeNotified; }

    public void setExchangeNotified(boolean notified) { this.exchangeNotified = notified; }

    /** 最近一次兑换的消耗：不持久化，读档时重置为 -1。 */
    public int getLastExchangeCost() { return lastExchangeCost; }

    public void setLastExchangeCost(int spent) { this.lastExchangeCost = spent; }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) { return Codec.write(snapshot()); }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt) {
        // If Codec.read throws, restore is skipped and the two fields below keep their previous
        // values, because the reset runs only after a successful read.
        account.restore(Codec.read(nbt));
        exchangeNotified = false;
        lastExchangeCost = -1;
    }

    /** Pure SP persistence contract.  Skill behavior remains outside this account. */
    public static final class Codec {
        /**
         * Builds the inner compound: scalar fields under fixed keys, one int per skill id under
         * "levels", and the disabled and bookmark sets as string lists.
         */
        private static CompoundTag body(AbilityAccount.Snapshot snapshot) {
            var tag = new CompoundTag();
            tag.putLong("revision", snapshot.revision());
            tag.putInt("points", snapshot.points());
            tag.putInt("rewarded_level", snapshot.rewardedLevel());
            tag.putInt("lifetime", snapshot.lifetime());
            tag.putBoolean("auto_exchange", snapshot.autoExchange());
            var levelTag = new CompoundTag();
            snapshot.levels().forEach(levelTag::putInt);
            tag.put("levels", levelTag);
            tag.put("disabled", list(snapshot.disabled()));
            tag.put("bookmarks", list(snapshot.bookmarks()));
            return tag;
        }

        public static CompoundTag write(AbilityAccount.Snapshot snapshot) {
            // The envelope name "ability_account" must match the one read passes to
            // SmallStateFormat.read.
            return SmallStateFormat.wrap("ability_account", body(snapshot));
        }

        public static AbilityAccount.Snapshot read(CompoundTag envelope) {
            // Passes the same envelope name as write, along with the body of a freshly constructed
            // account's snapshot.
            var tag = SmallStateFormat.read("ability_account", envelope,
                    body(new AbilityAccount().snapshot()));
            SmallStateFormat.booleanField(tag, "auto_exchange");
            Map<String, Integer> levels = new HashMap<>();
            var levelTag = tag.getCompound("levels");
            for (var id : levelTag.getAllKeys()) {
                // Every entry under "levels" must be an int tag; one entry of any other type
                // rejects the whole load with IllegalArgumentException. Ids are not checked
                // against any catalogue.
                if (!levelTag.contains(id, Tag.TAG_INT)) throw new IllegalArgumentException("能力等级类型错误");
                levels.put(id, levelTag.getInt(id));
            }
            // The argument order (revision, points, rewarded level, lifetime, auto exchange,
            // levels, disabled, bookmarks) must match the Snapshot constructor.
            return new AbilityAccount.Snapshot(tag.getLong("revision"), tag.getInt("points"),
                    tag.getInt("rewarded_level"), tag.getInt("lifetime"),
                    tag.getBoolean("auto_exchange"), levels,
                    strings(tag, "disabled"), strings(tag, "bookmarks"));
        }

        private static ListTag list(Set<String> values) {
            var list = new ListTag();
            // Sorting makes the same set always produce the same list order, so saved output does
            // not depend on HashSet iteration order.
            values.stream().sorted().forEach(value -> list.add(StringTag.valueOf(value)));
            return list;
        }

        private static Set<String> strings(CompoundTag tag, String key) {
            SmallStateFormat.stringList(tag, key);
            Set<String> result = new HashSet<>();
            // A repeated entry fails the load instead of being merged; for example, a "bookmarks"
            // list of ["a", "a"] throws IllegalArgumentException.
            for (Tag value : tag.getList(key, Tag.TAG_STRING)) {
                if (!result.add(value.getAsString())) throw new IllegalArgumentException("能力标识重复");
            }
            return result;
        }
    }

    /**
     * Attachment types are registered under the "eden_power" namespace.
     */
    public static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(
                    NeoForgeRegistries.ATTACHMENT_TYPES,
                    "eden_power");

    /**
     * A holder that has no data yet gets a new AbilityData from the no-argument constructor.
     */
    public static final Supplier<AttachmentType<AbilityData>> DATA =
            TYPES.register("ability_account", () -> AttachmentType
                    .builder(AbilityData::new).build());
}
