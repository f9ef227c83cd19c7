/*
 * Holds one player's identity progress: profession, timestamped journal entries grouped by
 * category, proficiency points, discovered spells, a mage mana remainder and the nested
 * BenefitState. Mutators validate their input and mostly ignore blank or non-positive values
 * rather than throwing. snapshot builds an immutable, validated Snapshot, and restore replaces
 * every field from one, including the benefit state.
 */
package com.dalbenia.edenpower.identity;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;

public final class IdentityState {
    /**
     * Time comes from the owner's clock and must be non-negative. The details list is copied.
     */
    public record JournalEntry(long time, List<String> details) { public JournalEntry { if(time<0)throw new IllegalArgumentException("见闻时间非法");details=List.copyOf(details); } }

    public record Snapshot(String profession, Map<String, Map<String, JournalEntry>> journals,
                           Map<String, Integer> proficiency, List<String> knownSpells,
                           float manaRemainder, BenefitState.Snapshot benefits) {
        /**
         * Lets callers that have no benefit data build a snapshot, filling in an empty benefit
         * state.
         */
        public Snapshot(String profession, Map<String, Map<String, JournalEntry>> journals,
                        Map<String, Integer> proficiency, List<String> knownSpells, float manaRemainder) {
            this(profession, journals, proficiency, knownSpells, manaRemainder, BenefitState.Snapshot.empty());
        }
        /**
         * Journals are rebuilt into unmodifiable insertion-ordered maps. Blank entry keys, null
         * category ids and null entries are rejected.
         */
        public Snapshot { Objects.requireNonNull(benefits); Objects.requireNonNull(profession); var copy=new LinkedHashMap<String, Map<String, JournalEntry>>();
            journals.forEach((id,entries)-> { var ordered=new LinkedHashMap<String, JournalEntry>();
                entries.forEach((key,value)->{ if(key==null||key.isBlank()) throw new IllegalArgumentException("见闻标识为空"); ordered.put(key,Objects.requireNonNull(value)); });
                copy.put(Objects.requireNonNull(id),Collections.unmodifiableMap(ordered));});
            journals=Collections.unmodifiableMap(copy);
            proficiency=Map.copyOf(proficiency);
            proficiency.forEach((id,value)->{ if(value<0) throw new IllegalArgumentException("身份熟练度非法"); });
            // Spells are kept as a list, so duplicates are caught by comparing its size with a set
            // built from it.
            knownSpells=List.copyOf(knownSpells); if(new HashSet<>(knownSpells).size()!=knownSpells.size()) throw new IllegalArgumentException("身份法术记录重复");
            if(!Float.isFinite(manaRemainder)||manaRemainder<0) throw new IllegalArgumentException("法师消耗余量非法");
        }
    }

    private String profession = "";
    // 见闻类别 -> (标识 -> 记录时间与细节)；保持插入顺序。
    private final Map<String, LinkedHashMap<String, JournalEntry>> journals = new LinkedHashMap<>();
    private final Map<String, Integer> proficiency = new HashMap<>();
    private final Set<String> knownSpells = new LinkedHashSet<>();
    /**
     * Never negative: setMageManaProgress clamps below at 0, and addMageManaProgress only adds
     * positive amounts.
     */
    private float mageManaProgress;
    private final BenefitState benefits = new BenefitState();
    public BenefitState benefits(){return benefits;}
    /**
     * Supplies the timestamp stored with each journal entry.
     */
    private final LongSupplier clock;

    public IdentityState(LongSupplier clock) { this.clock = Objects.requireNonNull(clock); }

    public String getProfession() { return profession; }
    public void setProfession(String value) { profession = value == null ? "" : value; }

    public boolean recordJournalEntry(String journal, String id, List<String> details) {
        if (journal == null || journal.isBlank() || id == null || id.isBlank()) return false;
        // A null details list is stored as an empty list.
        JournalEntry entry = new JournalEntry(clock.getAsLong(), details == null ? List.of() : details);
        // putIfAbsent keeps the first record. A repeated id returns false and leaves the original
        // time and details unchanged.
        return journals.computeIfAbsent(journal, k -> new LinkedHashMap<>()).putIfAbsent(id, entry) == null;
    }
    /**
     * The key here is a journal category, and the result is the number of entries under it.
     */
    public int getJournalCount(String id) { var value = journals.get(id); return value == null ? 0 : value.size(); }
    public java.util.Map<String, List<String>> getProfessionJournals() {
        var out = new java.util.LinkedHashMap<String, List<String>>();
        // Keys stay in insertion order, so each list is in first-recorded order.
        journals.forEach((id, times) -> out.put(id, List.copyOf(times.keySet())));
        return java.util.Collections.unmodifiableMap(out);
    }
    public java.util.Map<String, Map<String, Long>> getProfessionJournalTimes() {
        var out=new java.util.LinkedHashMap<String, Map<String, Long>>();
        journals.forEach((type,entries)->{var times=new java.util.LinkedHashMap<String, Long>(); entries.forEach((id,entry)->times.put(id,entry.time())); out.put(type,java.util.Collections.unmodifiableMap(times));});
        return java.util.Collections.unmodifiableMap(out);
    }
    public Map<String, Map<String, List<String>>> getProfessionJournalDetails() {
        var out=new LinkedHashMap<String, Map<String, List<String>>>();
        // Entries with no details are left out, and so are categories in which every entry was
        // left out.
        journals.forEach((type,entries)->{var detail=new LinkedHashMap<String, List<String>>();entries.forEach((id,entry)->{if(!entry.details().isEmpty())detail.put(id,entry.details());});if(!detail.isEmpty())out.put(type,Collections.unmodifiableMap(detail));});
        return Collections.unmodifiableMap(out);
    }
    public int getProfessionProficiency(String id) { return proficiency.getOrDefault(id, 0); }
    public int addProfessionProficiency(String id, int amount) {
        // A blank id or a non-positive amount changes nothing and returns the current value.
        if (id == null || id.isBlank() || amount <= 0) return getProfessionProficiency(id);
        // The sum is done in long and capped. For example, Integer.MAX_VALUE-5 plus 10 stays at
        // Integer.MAX_VALUE.
        int value = (int)Math.min(Integer.MAX_VALUE, (long)getProfessionProficiency(id) + amount);
        proficiency.put(id, value);
        return value;
    }
    public Map<String, Integer> getProfessionProficiencyMap() { return Map.copyOf(proficiency); }
    public float getMageManaProgress() { return mageManaProgress; }
    public float addMageManaProgress(float value) {
        if(!Float.isFinite(value))throw new IllegalArgumentException("法师消耗余量必须有限");
        // Non-finite values throw, and zero or negative values are ignored. The sum is done in
        // double and capped at Float.MAX_VALUE so it cannot become infinite.
        if(value>0)mageManaProgress=(float)Math.min(Float.MAX_VALUE,(double)mageManaProgress+value);
        return mageManaProgress;
    }
    public void setMageManaProgress(float value){if(!Float.isFinite(value))throw new IllegalArgumentException("法师消耗余量必须有限");mageManaProgress=Math.max(0,value);}
    public int getMageKnownSpellCount() { return knownSpells.size(); }
    /**
     * Returns false for a null, blank or already known id.
     */
    public boolean discoverMageSpell(String id) { return id != null && !id.isBlank() && knownSpells.add(id); }
    public List<String> getMageKnownSpells() { return List.copyOf(knownSpells); }

    public Snapshot snapshot() {
        // Only the outer map is copied here. The Snapshot constructor copies each inner map, so
        // the snapshot shares no mutable map with this object.
        var copy=new LinkedHashMap<String,Map<String,JournalEntry>>(journals);
        return new Snapshot(profession,copy,proficiency,List.copyOf(knownSpells),mageManaProgress,benefits.snapshot());
    }
    /**
     * Snapshot maps are unmodifiable, so journals are rebuilt as fresh LinkedHashMaps that later
     * recordJournalEntry calls can change.
     */
    public void restore(Snapshot next){Objects.requireNonNull(next);profession=next.profession();mageManaProgress=next.manaRemainder();benefits.restore(next.benefits());journals.clear();next.journals().forEach((id,entries)->journals.put(id,new LinkedHashMap<>(entries)));proficiency.clear();proficiency.putAll(next.proficiency());knownSpells.clear();knownSpells.addAll(next.knownSpells());}
}
