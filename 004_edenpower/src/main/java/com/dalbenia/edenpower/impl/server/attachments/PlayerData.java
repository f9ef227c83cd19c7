package com.dalbenia.edenpower.impl.server.attachments;

import com.dalbenia.edenpower.api.skill.active.ActiveSkillRegistry;
import com.dalbenia.edenpower.foundation.TickCooldowns;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeBoxSlotKey;
import com.dalbenia.edenpower.impl.util.ManaSyncState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class PlayerData implements INBTSerializable<CompoundTag> {
    /**
     * Keys are stored exactly as given and are not lowercased.
     */
    private final Map<String, Integer> playerSkills = new HashMap<>();
    private final ActiveSkillUnlocks activeSkillUnlocks = new ActiveSkillUnlocks();
    private final SpellWheelData spellWheel = new SpellWheelData();
    public SpellWheelData getSpellWheel() { return spellWheel; }
    public boolean isActiveSkillUnlocked(String id) { return activeSkillUnlocks.contains(id); }
    public boolean unlockActiveSkill(String id) { return activeSkillUnlocks.unlock(id); }
    /** Locks an active skill; see {@link ActiveSkillUnlocks#lock}. */
    public boolean lockActiveSkill(String id) { return activeSkillUnlocks.lock(id); }
    /** Clears the command lock set by {@link #lockActiveSkill}. */
    public void clearActiveSkillCommandLock(String id) { activeSkillUnlocks.clearCommandLock(id); }
    public List<String> getActiveSkillUnlocks() { return activeSkillUnlocks.snapshot(); }

    /** Unlock progress recorded for one active skill; see {@link ActiveSkillUnlocks}. */
    public int getActiveSkillUnlockProgress(String id) { return activeSkillUnlocks.progress(id); }
    /** All unlock progress recorded so far. */
    public Map<String, Integer> getActiveSkillUnlockProgress() { return activeSkillUnlocks.progressSnapshot(); }

    /** Advances the unlock progress of an active skill; see {@link ActiveSkillUnlocks#advance}. */
    public boolean advanceActiveSkillUnlock(String id) { return activeSkillUnlocks.advance(id); }

    /** Advances the unlock progress on behalf of a source; see {@link ActiveSkillUnlocks#advanceUnique}. */
    public boolean advanceUniqueActiveSkillUnlock(String id, UUID source) {
        return activeSkillUnlocks.advanceUnique(id, source);
    }

    /** Bookmarked skill ids. */
    private final Set<String> playerBookmarks = new HashSet<>();

    /** Skill ids the player has turned off, stored lowercase. */
    private final Set<String> playerDisabledSkills = new HashSet<>();
    private int playerSP = 0;
    /** Highest level already rewarded. */
    private int rewardedLevel = 0;
    /** Whether the exchange notice has already been shown. */
    private boolean exchangeNotified = false;
    /** Last shown exchange cost; -1 = none shown since load. */
    private int lastExchangeCost = -1;
    /** Whether automatic exchange is enabled. */
    private boolean autoExchange = false;
    /** Active skills' remaining cooldown ticks; absent or 0 means usable. Persisted across logins. */
    private final TickCooldowns activeSkillCooldowns = new TickCooldowns();
    /** Furnaces the player bound, as position keys, in binding order. */
    private final Set<String> boundFurnaces = new LinkedHashSet<>();
    /** Parked smelting progress per bound furnace key. */
    private final Map<String, Float> smeltProgress = new HashMap<>();

    /** Profession id the player has locked in; empty = undecided. */
    private String profession = "";

    /** Proficiency points per profession. */
    private final Map<String, Integer> professionProficiency = new HashMap<>();
    /** Fractional mage mana progress, accumulated between whole points. */
    private float mageManaProgress;
    /** Spell ids the player has discovered, in discovery order. */
    private final Set<String> mageKnownSpells = new LinkedHashSet<>();
    /** Persisted keepsake slot sets; the cached list views below are rebuilt whenever they change. */
    private final Set<Integer> keepsakeSlots = new TreeSet<>();
    /**
     * The TreeSets keep these keys in comparator order. The cached views and the written tags
     * follow that order, and membership is decided by the comparator.
     */
    private final Set<String> keepsakeCurioSlots = new TreeSet<>(CurioSlotKey.ORDER);
    private final Set<String> keepsakeBoxSlots = new TreeSet<>(KeepsakeBoxSlotKey.ORDER);

    private List<String> boundFurnacesView = null;

    /** Bound furnace keys, in binding order. */
    public List<String> getBoundFurnaces() {
        // The cached list is unmodifiable and shared between calls until a binding changes and
        // clears it.
        if (boundFurnacesView == null) boundFurnacesView = List.copyOf(boundFurnaces);
        return boundFurnacesView;
    }
    public boolean isFurnaceBound(String key) { return key != null && boundFurnaces.contains(key); }
    /** Binds a furnace; returns false when it was already bound. */
    public boolean addFurnaceBinding(String key) {
        if (key != null && boundFurnaces.add(key)) {
            boundFurnacesView = null;
            return true;
        }
        return false;
    }
    /** Unbinds a furnace and drops its parked progress; returns false when it was not bound. */
    public boolean removeFurnaceBinding(String key) {
        if (key == null) return false;
        // Parked progress is dropped before the binding check, so it is cleared even for a key
        // that was never bound. The return value reports only whether a binding was removed.
        smeltProgress.remove(key);
        if (!boundFurnaces.remove(key)) return false;
        boundFurnacesView = null;
        return true;
    }
    public float getSmeltProgress(String key) { return smeltProgress.getOrDefault(key, 0.0F); }
    /** Parks a furnace's smelting progress; values <= 0 clear it. */
    public void setSmeltProgress(String key, float progress) {
        if (key == null) return;
        // Removing a key is equivalent to storing 0, because getSmeltProgress defaults to 0.
        if (progress <= 0.0F) smeltProgress.remove(key);
        else smeltProgress.put(key, progress);
    }

    /** Loot containers already granted to the player, oldest first. */
    private final Set<String> grantedLootContainers = new LinkedHashSet<>();

    /**
     * Remembers a loot container as granted, capping the record at {@code max} entries by evicting the
     * oldest. Returns false when the container was already recorded -- the duplicate-grant guard.
     */
    public boolean markLootGranted(String key, int max) {
        // A duplicate key is rejected without moving it, so its place in the eviction order stays
        // where it was first recorded.
        if (key == null || !grantedLootContainers.add(key)) return false;
        if (grantedLootContainers.size() > max) {
            // LinkedHashSet iterates in insertion order, so the first element is the oldest. With
            // max 2 and a, b already recorded, adding c evicts a. With max 0 the key just added is
            // evicted at once, yet true is still returned.
            Iterator<String> it = grantedLootContainers.iterator();
            it.next();
            it.remove();
        }
        return true;
    }

    /** Forgets a granted container so it can be granted again. */
    public void releaseLootGranted(String key) {
        if (key != null) grantedLootContainers.remove(key);
    }

    /**
     * Negative values clamp to 0.
     */
    public void setSP(int sp) { this.playerSP = Math.max(0, sp); }
    public int getSP() { return playerSP; }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        var tag = new CompoundTag();
        activeSkillUnlocks.write(tag);
        spellWheel.write(tag);
        var skillTag = new CompoundTag();
        for (var entry : playerSkills.entrySet()) {
            skillTag.putInt(entry.getKey(), entry.getValue());
        }
        tag.put("skill_levels", skillTag);

        var bookmarkList = new net.minecraft.nbt.ListTag();
        playerBookmarks.forEach(bId -> bookmarkList.add(net.minecraft.nbt.StringTag.valueOf(bId)));
        tag.put("skill_bookmarks", bookmarkList);
        var disabledList = new net.minecraft.nbt.ListTag();
        playerDisabledSkills.forEach(bId -> disabledList.add(net.minecraft.nbt.StringTag.valueOf(bId)));
        tag.put("disabled_skills", disabledList);
        var furnaceList = new net.minecraft.nbt.ListTag();
        boundFurnaces.forEach(key -> furnaceList.add(net.minecraft.nbt.StringTag.valueOf(key)));
        tag.put("bound_furnaces", furnaceList);
        var grantedList = new net.minecraft.nbt.ListTag();
        grantedLootContainers.forEach(key -> grantedList.add(net.minecraft.nbt.StringTag.valueOf(key)));
        tag.put("granted_loot_containers", grantedList);
        ActiveSkillCooldownStorage.write(tag, activeSkillCooldowns);
        var apTag = new CompoundTag();
        activeSkillProficiency.forEach((id, points) -> {
            // Null and non-positive points are not written. The load would discard them anyway.
            if (points != null && points > 0) apTag.putInt(id, points);
        });
        tag.put("active_skill_proficiency", apTag);

        tag.putInt("skill_point", playerSP);
        tag.putInt("rewarded_level", rewardedLevel);
        tag.putBoolean("exchange_notified", exchangeNotified);
        tag.putBoolean("auto_exchange", autoExchange);
        // Live mana is only written once it has been initialised (see hasMana).
        if (hasMana()) tag.putFloat("mana", mana);
        tag.putString("identity", profession);
        // Journals are written as parallel tags: the list keeps the entry order, the times map each
        // entry key to the epoch-millis it was recorded.
        var journals = new CompoundTag();
        var journalTimes = new CompoundTag();
        for (var e : professionJournals.entrySet()) {
            var entries = new net.minecraft.nbt.ListTag();
            var times = new CompoundTag();
            for (var entry : e.getValue().entrySet()) {
                entries.add(net.minecraft.nbt.StringTag.valueOf(entry.getKey()));
                times.putLong(entry.getKey(), entry.getValue());
            }
            // A journal with no entries is still written, so it reloads as an empty journal.
            journals.put(e.getKey(), entries);
            journalTimes.put(e.getKey(), times);
        }
        tag.put("identity_journals", journals);
        tag.put("identity_journal_times", journalTimes);
        // journal id -> entry id -> list of detail ids.
        var journalDetails = new CompoundTag();
        for (var jd : professionJournalDetails.entrySet()) {
            var byEntry = new CompoundTag();
            for (var ed : jd.getValue().entrySet()) {
                var items = new net.minecraft.nbt.ListTag();
                for (var id : ed.getValue()) items.add(net.minecraft.nbt.StringTag.valueOf(id));
                byEntry.put(ed.getKey(), items);
            }
            journalDetails.put(jd.getKey(), byEntry);
        }
        tag.put("identity_journal_details", journalDetails);
        var proficiency = new CompoundTag();
        for (var e : professionProficiency.entrySet()) {
            proficiency.putInt(e.getKey(), e.getValue());
        }
        tag.put("identity_proficiency", proficiency);
        tag.putFloat("mage_mana_progress", mageManaProgress);
        var mageSpells = new net.minecraft.nbt.ListTag();
        for (String spellId : mageKnownSpells) {
            mageSpells.add(net.minecraft.nbt.StringTag.valueOf(spellId));
        }
        tag.put("mage_known_spells", mageSpells);
        writeKeepsakeSlots(tag, "keepsake_slots");
        KeepsakeSlotStorage.writeCurios(tag, "keepsake_curio_slots", keepsakeCurioSlots);
        KeepsakeSlotStorage.writeBoxes(tag, "keepsake_box_slots", keepsakeBoxSlots);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        // Translate retired ids first, so the reads below only see current ids.
        tag = SkillIdMigration.playerData(tag);
        activeSkillUnlocks.read(tag);
        spellWheel.read(tag);
        // Replace every persisted collection instead of merging into values already held.
        playerBookmarks.clear();
        playerSkills.clear();
        playerDisabledSkills.clear();
        boundFurnaces.clear();
        smeltProgress.clear();
        activeSkillCooldowns.clear();
        activeSkillProficiency.clear();
        keepsakeSlots.clear();
        // The curio set is not cleared here. replaceKeepsakeCurioSlots clears it when the curio
        // slots are read below.
        keepsakeBoxSlots.clear();
        grantedLootContainers.clear();
        professionJournals.clear();
        professionJournalDetails.clear();
        professionProficiency.clear();
        mageKnownSpells.clear();

        // The sets were replaced, so the cached views must be dropped. Otherwise getters would
        // keep returning the lists from before the load.
        boundFurnacesView = null;
        keepsakeSlotsView = null;
        keepsakeCurioSlotsView = null;
        keepsakeBoxSlotsView = null;
        // A load always counts as a change, so anything keyed on the version rebuilds after a
        // reload, even when the data is identical.
        bumpKeepsakeVersion();
        var skillTag = tag.getCompound("skill_levels");
        for (String key : skillTag.getAllKeys()) playerSkills.put(key, skillTag.getInt(key));
        // 8 is the NBT string tag type, so elements of any other type are not returned by getList.
        for (net.minecraft.nbt.Tag base : tag.getList("skill_bookmarks", Tag.TAG_STRING)) playerBookmarks.add(base.getAsString());
        playerSP = tag.getInt("skill_point");
        rewardedLevel = tag.getInt("rewarded_level");
        exchangeNotified = tag.getBoolean("exchange_notified");
        // Not persisted.
        lastExchangeCost = -1;
        autoExchange = tag.getBoolean("auto_exchange");
        // Absent until mana was first saved; -1 marks it as not yet initialised.
        mana = tag.contains("mana") ? tag.getFloat("mana") : -1.0F;
        // The sync gate is reset along with the reloaded mana, so state recorded before the load
        // does not decide the next packet.
        manaSync.clear();
        for (net.minecraft.nbt.Tag base : tag.getList("disabled_skills", Tag.TAG_STRING)) playerDisabledSkills.add(base.getAsString());
        for (net.minecraft.nbt.Tag base : tag.getList("bound_furnaces", Tag.TAG_STRING)) boundFurnaces.add(base.getAsString());
        for (net.minecraft.nbt.Tag base : tag.getList("granted_loot_containers", Tag.TAG_STRING)) grantedLootContainers.add(base.getAsString());
        ActiveSkillCooldownStorage.read(tag, activeSkillCooldowns);
        var apTag = tag.getCompound("active_skill_proficiency");
        for (String id : apTag.getAllKeys()) {
            int points = apTag.getInt(id);
            // Only positive points are kept, and ids are lowercased so getActiveSkillProficiency,
            // which lowercases its argument, finds them.
            if (points > 0) activeSkillProficiency.put(id.toLowerCase(), points);
        }
        // This adds straight to the set without going through addKeepsakeSlot. The view was
        // already dropped and the version bumped above.
        keepsakeSlots.addAll(KeepsakeSlotStorage.read(tag, "keepsake_slots"));
        replaceKeepsakeCurioSlots(KeepsakeSlotStorage.readCurios(tag, "keepsake_curio_slots"));
        replaceKeepsakeBoxSlots(KeepsakeSlotStorage.readBoxes(tag, "keepsake_box_slots"));
        profession = tag.getString("identity");
        var journals = tag.getCompound("identity_journals");
        var journalTimes = tag.getCompound("identity_journal_times");
        for (String key : journals.getAllKeys()) {
            var entries = new LinkedHashMap<String, Long>();
            var times = journalTimes.getCompound(key);
            for (net.minecraft.nbt.Tag entry : journals.getList(key, Tag.TAG_STRING)) {
                String entryId = entry.getAsString();
                // An entry with no stored time reads as 0 from getLong.
                entries.put(entryId, times.getLong(entryId));
            }
            professionJournals.put(key, entries);
        }
        var journalDetails = tag.getCompound("identity_journal_details");
        for (String journalKey : journalDetails.getAllKeys()) {
            var byEntry = journalDetails.getCompound(journalKey);
            var parsed = new LinkedHashMap<String, List<String>>();
            for (String entryKey : byEntry.getAllKeys()) {
                var items = new ArrayList<String>();
                for (net.minecraft.nbt.Tag base : byEntry.getList(entryKey, Tag.TAG_STRING)) items.add(base.getAsString());
                // Entries with no detail ids are dropped. List.copyOf makes the stored lists
                // unmodifiable.
                if (!items.isEmpty()) parsed.put(entryKey, List.copyOf(items));
            }
            if (!parsed.isEmpty()) professionJournalDetails.put(journalKey, parsed);
        }
        var proficiency = tag.getCompound("identity_proficiency");
        for (String key : proficiency.getAllKeys()) professionProficiency.put(key, proficiency.getInt(key));
        mageManaProgress = tag.getFloat("mage_mana_progress");
        for (net.minecraft.nbt.Tag base : tag.getList("mage_known_spells", Tag.TAG_STRING)) {
            mageKnownSpells.add(base.getAsString());
        }
    }

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
        DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "eden_power");
    /**
     * Saved player data is stored under this attachment id and read back through
     * serializeNBT/deserializeNBT. Renaming it leaves existing saves unread.
     */
    public static final Supplier<AttachmentType<PlayerData>> DATA = ATTACHMENT_TYPES.register("player_skill_data", () -> AttachmentType.serializable(PlayerData::new).build());

    // ── Professions ─────────────────────────────────────────────────
    /** Journal id -> entry id -> epoch-millis it was recorded, in recording order. */
    private final Map<String, Map<String, Long>> professionJournals = new LinkedHashMap<>();

    /** Journal id -> entry id -> detail ids recorded with that entry. */
    private final Map<String, Map<String, List<String>>> professionJournalDetails = new LinkedHashMap<>();

    /** Records a journal entry; false when it was already recorded for that journal. */
    public boolean recordJournalEntry(String journal, String entryId) {
        return recordJournalEntry(journal, entryId, List.of());
    }

    /** As {@link #recordJournalEntry(String, String)}, also storing the given details. */
    public boolean recordJournalEntry(String journal, String entryId, List<String> recordedItems) {
        if (journal == null || journal.isBlank() || entryId == null || entryId.isBlank()) return false;
        var entries = professionJournals.computeIfAbsent(journal, id -> new LinkedHashMap<>());
        // A duplicate leaves the first recording time and details untouched.
        if (entries.containsKey(entryId)) return false;
        // This is wall-clock epoch milliseconds, so the value depends on the server clock rather
        // than game ticks.
        entries.put(entryId, System.currentTimeMillis());
        // Details are only stored when some are given.
        if (recordedItems != null && !recordedItems.isEmpty()) {
            professionJournalDetails.computeIfAbsent(journal, id -> new LinkedHashMap<>())
                    .put(entryId, java.util.List.copyOf(recordedItems));
        }
        return true;
    }

    /** How many entries one journal holds. */
    public int getJournalCount(String journal) {
        Map<String, Long> entries = journal == null ? null : professionJournals.get(journal);
        return entries == null ? 0 : entries.size();
    }
    /** Journal id -> entry keys for every recorded journal. */
    public Map<String, List<String>> getProfessionJournals() {
        Map<String, List<String>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Long>> e : professionJournals.entrySet()) {
            copy.put(e.getKey(), List.copyOf(e.getValue().keySet()));
        }
        return copy;
    }
    /** Journal id -> entry key -> epoch-millis it was recorded. */
    public Map<String, Map<String, Long>> getProfessionJournalTimes() {
        Map<String, Map<String, Long>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Long>> e : professionJournals.entrySet()) {
            // Map.copyOf has no defined iteration order, so recording order is lost here. Use
            // getProfessionJournals for the entries in order.
            copy.put(e.getKey(), Map.copyOf(e.getValue()));
        }
        return copy;
    }

    /** Journal id -> entry key -> detail ids, for every entry that recorded details. */
    public Map<String, Map<String, List<String>>> getProfessionJournalDetails() {
        Map<String, Map<String, List<String>>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, List<String>>> e : professionJournalDetails.entrySet()) {
            // Map.copyOf has no defined iteration order, so the per-entry order of the details is
            // not kept in this copy.
            copy.put(e.getKey(), Map.copyOf(e.getValue()));
        }
        return copy;
    }

    /**
     * Backfills details for {@code spell:<N>} entries recorded without them, pairing entry N with the
     * Nth batch of {@code detailBatch} known spells. Entries that already carry details are left
     * untouched, so re-running is a no-op. Returns how many it filled.
     */
    public int backfillSpellJournalDetails(String journal, List<String> knownSpells, int detailBatch) {
        if (journal == null || journal.isBlank() || knownSpells == null || knownSpells.isEmpty() || detailBatch <= 0) return 0;
        Map<String, Long> entries = professionJournals.get(journal);
        if (entries == null || entries.isEmpty()) return 0;
        // Only act when the known spells fill exactly one batch per entry; otherwise the pairing
        // could match entries with the wrong batches.
        if (knownSpells.size() != entries.size() * detailBatch) return 0;
        // This may leave an empty details map for the journal when nothing is filled. It is
        // written as an empty compound, and the load skips it because empty parsed maps are not
        // stored.
        Map<String, List<String>> details = professionJournalDetails.computeIfAbsent(journal, id -> new LinkedHashMap<>());
        int filled = 0;
        for (String entryKey : entries.keySet()) {
            if (details.containsKey(entryKey)) continue; // already detailed -- leave it
            int batch = spellBatchIndex(entryKey);
            if (batch <= 0) continue;
            // Entry spell:2 with a batch of 5 takes known spells 5 to 9 (from 5, to 10). Because
            // the size check above makes the list exactly entries*batch long, an index past the
            // entry count, such as spell:4 with 3 entries, gives from >= to and is skipped.
            int from = (batch - 1) * detailBatch;
            int to = Math.min(batch * detailBatch, knownSpells.size());
            if (from >= to) continue;
            details.put(entryKey, List.copyOf(knownSpells.subList(from, to)));
            filled++;
        }
        return filled;
    }
    /** The 1-based {@code spell:<N>} index, or 0 for any other key. */
    private static int spellBatchIndex(String entryKey) {
        if (entryKey == null) return 0;
        final String prefix = "spell:";
        if (!entryKey.startsWith(prefix)) return 0;
        try {
            // Non-numeric suffixes map to 0, and the caller also skips zero and negative results.
            return Integer.parseInt(entryKey.substring(prefix.length()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Locks in the profession; a null id resets to undecided. */
    public void setProfession(String profession) {
        // A null id becomes "", the undecided state, so getProfession never returns null.
        this.profession = profession == null ? "" : profession;
    }

    /** The profession id the player has locked in, or "" while undecided. */
    public String getProfession() {
        return profession;
    }

    public int getProfessionProficiency(String professionId) {
        Integer value = professionId == null ? null : professionProficiency.get(professionId);
        return value == null ? 0 : value;
    }

    /** Adds proficiency to a profession and returns its updated total. */
    public int addProfessionProficiency(String professionId, int amount) {
        // Blank ids and non-positive amounts change nothing and return the current total.
        if (professionId == null || professionId.isBlank() || amount <= 0) {
            return getProfessionProficiency(professionId);
        }
        int updated = getProfessionProficiency(professionId) + amount;
        professionProficiency.put(professionId, updated);
        return updated;
    }

    public Map<String, Integer> getProfessionProficiencyMap() {
        return Map.copyOf(professionProficiency);
    }

    public float getMageManaProgress() {
        return mageManaProgress;
    }

    /** Adds positive mage mana progress and returns the running total. */
    public float addMageManaProgress(float amount) {
        // Non-positive amounts are ignored, so progress can only grow here. setMageManaProgress is
        // the way to lower it, and it clamps at 0.
        if (amount > 0.0F) mageManaProgress += amount;
        return mageManaProgress;
    }

    public void setMageManaProgress(float value) {
        mageManaProgress = Math.max(0.0F, value);
    }

    public int getMageKnownSpellCount() {
        return mageKnownSpells.size();
    }

    /** Records a discovered spell; returns whether it was not already known. */
    public boolean discoverMageSpell(String spellId) {
        if (spellId == null || spellId.isBlank()) return false;
        return mageKnownSpells.add(spellId);
    }

    public List<String> getMageKnownSpells() {
        return List.copyOf(mageKnownSpells);
    }

    // ── Keepsakes ───────────────────────────────────────────────────
    // Cached list views, rebuilt only when the underlying set changes.
    private List<Integer> keepsakeSlotsView = null;
    private List<String> keepsakeCurioSlotsView = null;

    public List<Integer> getKeepsakeSlots() {
        if (keepsakeSlotsView == null) keepsakeSlotsView = List.copyOf(keepsakeSlots);
        return keepsakeSlotsView;
    }

    public boolean isKeepsakeSlot(int slot) {
        return keepsakeSlots.contains(slot);
    }

    public List<String> getKeepsakeCurioSlots() {
        if (keepsakeCurioSlotsView == null) keepsakeCurioSlotsView = List.copyOf(keepsakeCurioSlots);
        return keepsakeCurioSlotsView;
    }

    public boolean isKeepsakeCurioSlot(String key) {
        return keepsakeCurioSlots.contains(key);
    }

    /** Adds one Curios slot key, if it parses. */
    public void addKeepsakeCurioSlot(String key) {
        if (CurioSlotKey.parse(key) != null && keepsakeCurioSlots.add(key)) {
            keepsakeCurioSlotsView = null;
            bumpKeepsakeVersion();
        }
    }

    public void removeKeepsakeCurioSlot(String key) {
        if (keepsakeCurioSlots.remove(key)) {
            keepsakeCurioSlotsView = null;
            bumpKeepsakeVersion();
        }
    }

    public void replaceKeepsakeCurioSlots(Collection<String> keys) {
        keepsakeCurioSlots.clear();
        keepsakeCurioSlotsView = null;
        // keys must not be null here. Each key goes through addKeepsakeCurioSlot, so unparseable
        // keys are dropped.
        keys.forEach(this::addKeepsakeCurioSlot);
        // The version is bumped even when the new contents equal the old ones or are empty.
        bumpKeepsakeVersion();
    }

    /** Total tracked keep-slot flags across the vanilla, Curios, and Keepsake Box containers. */
    public int getKeepsakeSlotCount() {
        // A slot flagged in more than one container counts once per container.
        return keepsakeSlots.size() + keepsakeCurioSlots.size() + keepsakeBoxSlots.size();
    }

    private List<String> keepsakeBoxSlotsView = null;

    public List<String> getKeepsakeBoxSlots() {
        if (keepsakeBoxSlotsView == null) keepsakeBoxSlotsView = List.copyOf(keepsakeBoxSlots);
        return keepsakeBoxSlotsView;
    }

    public boolean isKeepsakeBoxSlot(String key) {
        return keepsakeBoxSlots.contains(key);
    }

    /** Adds a validated Keepsake Box slot key, bumping the keepsake version on change. */
    public void addKeepsakeBoxSlot(String key) {
        // Invalid keys are dropped without any signal to the caller.
        if (!KeepsakeBoxSlotKey.isValid(key)) return;
        if (keepsakeBoxSlots.add(key)) {
            keepsakeBoxSlotsView = null;
            bumpKeepsakeVersion();
        }
    }

    public void removeKeepsakeBoxSlot(String key) {
        if (keepsakeBoxSlots.remove(key)) {
            keepsakeBoxSlotsView = null;
            bumpKeepsakeVersion();
        }
    }

    public void replaceKeepsakeBoxSlots(Collection<String> keys) {
        keepsakeBoxSlots.clear();
        keepsakeBoxSlotsView = null;
        // Unlike the curio variant, a null collection just leaves the box set empty.
        if (keys != null) keys.forEach(this::addKeepsakeBoxSlot);
        bumpKeepsakeVersion();
    }

    /** Adds a slot index (0-40) to the keep set. */
    public void addKeepsakeSlot(int slot) {
        // Slot indices outside 0-40 are ignored silently. The filled-slot notes use the same
        // range.
        if (slot < 0 || slot > 40) return;
        if (keepsakeSlots.add(slot)) {
            keepsakeSlotsView = null;
            bumpKeepsakeVersion();
        }
    }

    /** Removes a slot from the keep set. */
    public void removeKeepsakeSlot(int slot) {
        if (keepsakeSlots.remove(slot)) {
            keepsakeSlotsView = null;
            bumpKeepsakeVersion();
        }
    }

    /**
     * Counter bumped whenever the keep sets, skill levels or disabled skills change, and on every load;
     * it is never reset.
     */
    private int keepsakeVersion = 0;

    /** The current change counter of this player's data. */
    public int getKeepsakeVersion() { return keepsakeVersion; }

    private void bumpKeepsakeVersion() { keepsakeVersion++; }

    /** Keep slots noted as filled. Not persisted. */
    private final Set<Integer> filledKeepsakeSlots = new HashSet<>();

    public boolean isFilledKeepsakeSlot(int slot) { return filledKeepsakeSlots.contains(slot); }
    public void noteFilledKeepsakeSlot(int slot) {
        // Only slots 0-40 can be noted, the same range as the keep set.
        if (slot >= 0 && slot <= 40) filledKeepsakeSlots.add(slot);
    }
    public void forgetFilledKeepsakeSlot(int slot) { filledKeepsakeSlots.remove(slot); }

    /** Replaces the whole keep set. */
    public void replaceKeepsakeSlots(Collection<Integer> slots) {
        keepsakeSlots.clear();
        keepsakeSlotsView = null;
        slots.forEach(this::addKeepsakeSlot);
        // Filled-slot notes refer to the old keep set, so they are dropped with it. Single adds
        // and removes leave them alone.
        filledKeepsakeSlots.clear();
        bumpKeepsakeVersion();
    }

    // Writes the keep set under the given key.
    public void writeKeepsakeSlots(CompoundTag tag, String key) {
        KeepsakeSlotStorage.write(tag, key, keepsakeSlots);
    }

    /**
     * Restores the keep set from the given key, only when it is currently empty. Returns whether
     * anything was restored.
     */
    public boolean restoreKeepsakeSlots(CompoundTag tag, String legacyKey) {
        // An already populated keep set wins, and the data under legacyKey is ignored.
        if (!keepsakeSlots.isEmpty()) return false;
        // This read does not pass through addKeepsakeSlot, so the 0-40 range check is not applied
        // here.
        keepsakeSlots.addAll(KeepsakeSlotStorage.read(tag, legacyKey));
        if (!keepsakeSlots.isEmpty()) {
            keepsakeSlotsView = null;
            bumpKeepsakeVersion();
            return true;
        }
        return false;
    }

    public void setSkillLevel(String id, int lvl) {
        // Negative levels are ignored entirely, not treated as 0. A level of 0 removes the skill
        // from the owned ids.
        if (id == null || lvl < 0) return;
        if (lvl <= 0) {
            playerSkills.remove(id);
        } else {
            playerSkills.put(id, lvl);
        }
        // The version is bumped even when the level did not change.
        bumpKeepsakeVersion();
    }
    public int getSkillLevel(String id) { return playerSkills.getOrDefault(id, 0); }
    /** Ids of every skill with a stored level. */
    public List<String> getOwnedSkillIds() {
        return List.copyOf(playerSkills.keySet());
    }
    public void setSkillEnabled(String id, boolean enabled) {
        if (id == null) return;
        // Disabled ids are stored lowercase, and isSkillEnabled lowercases before checking, so
        // case does not matter.
        String key = id.toLowerCase();
        if (enabled) playerDisabledSkills.remove(key); else playerDisabledSkills.add(key);
        bumpKeepsakeVersion();
    }
    public boolean isSkillEnabled(String id) {
        if (id == null || playerDisabledSkills.contains(id.toLowerCase())) return false;
        // Registered active skills must also be unlocked and have a level above 0.
        return !ActiveSkillRegistry.contains(id)
                || (isActiveSkillUnlocked(id) && getSkillLevel(id) > 0);
    }
    public List<String> getDisabledSkillIds() { return List.copyOf(playerDisabledSkills); }

    public void triggerBookmark(String id) {
        // This toggles the bookmark: a second call with the same id removes it.
        if (playerBookmarks.contains(id)) playerBookmarks.remove(id); else playerBookmarks.add(id);
    }
    public List<String> getBookmarks() { return List.copyOf(playerBookmarks); }
    /** Whether the skill is bookmarked. */
    public boolean isBookmarked(String id) { return playerBookmarks.contains(id); }

    /** Remaining active-skill cooldown in ticks (0 = ready). */
    public int getActiveSkillCooldown(String id) {
        return activeSkillCooldowns.remaining(id);
    }
    /** Total cooldown length of the last activation; 0 = no cooldown active. */
    public int getActiveSkillCooldownTotal(String id) {
        return activeSkillCooldowns.total(id);
    }
    public void setActiveSkillCooldown(String id, int ticks) {
        // Remaining and total both start at the full length, so a fresh cooldown reads as 0%
        // elapsed.
        activeSkillCooldowns.set(id, ticks, ticks);
    }
    /** Ids of the skills with a tracked cooldown. */
    public List<String> getActiveSkillCooldownIds() { return activeSkillCooldowns.ids(); }

    /** A snapshot of all active-skill cooldowns. */
    public List<TickCooldowns.Cooldown> getActiveSkillCooldownSnapshot() { return activeSkillCooldowns.snapshot(); }

    /** Restores a snapshot, except for the given skill. */
    public void restoreActiveSkillCooldowns(List<TickCooldowns.Cooldown> snapshot, String activeId) {
        activeSkillCooldowns.restoreExcept(snapshot, activeId);
    }

    /**
     * Ticks all cooldowns down by one. Returns the ids that just reached 0, so callers can announce
     * readiness without polling every skill.
     */
    public List<String> tickActiveSkillCooldowns() {
        return activeSkillCooldowns.tick();
    }

    /** Proficiency of active skills keyed by lowercase skill id. */
    private final Map<String, Integer> activeSkillProficiency = new HashMap<>();

    public int getActiveSkillProficiency(String skillId) {
        if (skillId == null) return 0;
        // Stored values are always positive, so the clamp only guards values added outside
        // setActiveSkillProficiency.
        return Math.max(0, activeSkillProficiency.getOrDefault(skillId.toLowerCase(), 0));
    }

    public void setActiveSkillProficiency(String skillId, int points) {
        if (skillId == null) return;
        String key = skillId.toLowerCase();
        // Non-positive points remove the entry instead of storing 0 or a negative value.
        if (points <= 0) activeSkillProficiency.remove(key);
        else activeSkillProficiency.put(key, points);
    }

    // ==================== 念力 Mana ====================

    /** Live mana; -1 means "not yet initialised". */
    private float mana = -1.0F;
    // Delta gate for mana sync packets; never persisted.
    private final ManaSyncState manaSync = new ManaSyncState();

    /** True once mana has been initialised. */
    public boolean hasMana() { return mana >= 0.0F; }
    public float getMana() { return mana; }
    /**
     * Negative values clamp to 0, which still counts as initialised. Only a load without a "mana"
     * tag returns it to -1.
     */
    public void setMana(float value) { this.mana = Math.max(0.0F, value); }

    /** Whether the client needs a fresh mana packet for this state (see {@link ManaSyncState}). */
    public boolean needsManaSync(float value, float max, float regenPerSecond) {
        return manaSync.needsSync(value, max, regenPerSecond);
    }

    /** As {@link #needsManaSync(float, float, float)}, with a predictability flag. */
    public boolean needsManaSync(float value, float max, float regenPerSecond, boolean predicted) {
        return manaSync.needsSync(value, max, regenPerSecond, predicted);
    }
    /** Records the state that was just sent to the client. */
    public void noteManaSynced(float value, float max, float regenPerSecond) {
        manaSync.sent(value, max, regenPerSecond);
    }

    public void setRewardedLevel(int lvl) { rewardedLevel = Math.max(0, lvl); }
    public int getRewardedLevel() { return rewardedLevel; }

    public void setExchangeNotified(boolean notified) { exchangeNotified = notified; }
    public boolean isExchangeNotified() { return exchangeNotified; }

    /** Remembers the last shown exchange cost. */
    public void setLastExchangeCost(int cost) { lastExchangeCost = cost; }
    public int getLastExchangeCost() { return lastExchangeCost; }

    /** Whether automatic exchange is enabled. */
    public void setAutoExchange(boolean enabled) { autoExchange = enabled; }
    public boolean isAutoExchange() { return autoExchange; }

}
