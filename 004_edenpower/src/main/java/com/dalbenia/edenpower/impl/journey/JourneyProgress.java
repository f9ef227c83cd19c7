/*
 * Holds one JourneyState, which validates slot keys with `JourneySlotKeys.valid`, and forwards
 * each event method to it unchanged. `save` writes a version-7 compound with the completed node
 * names and each string set of the snapshot as sorted string lists. `load` checks the keys, the
 * refunded field and the version, reads every list into a new Snapshot, and only then calls
 * `restore`. Every check in `load` therefore runs before any state is replaced.
 */
package com.dalbenia.edenpower.impl.journey;

import com.dalbenia.edenpower.impl.persistence.SmallStateFormat;
import com.dalbenia.edenpower.journey.JourneyState;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Strict-format NBT adapter over the journey state machine. */
public final class JourneyProgress {
    private final JourneyState state = new JourneyState(JourneySlotKeys::valid);

    public boolean has(JourneyNode node) {
        return state.has(node);
    }

    public Set<JourneyNode> completed() {
        return state.completed();
    }

    public boolean complete(JourneyNode node) {
        return state.complete(node);
    }

    public void toggle(String id, boolean enabled) {
        state.toggle(id, enabled);
    }

    public void levelLost(String skillId) {
        state.levelLost(skillId);
    }

    public void refund() {
        state.refund();
    }

    public void purchase() {
        state.purchase();
    }

    public void spellCast(String spellId, float paidMana) {
        state.spellCast(spellId, paidMana);
    }

    public void naturalMana(float visibleIncrease) {
        state.naturalMana(visibleIncrease);
    }

    public void breakManaSequence() {
        state.breakManaSequence();
    }

    public void spellPractice(int oldExperiment, int newExperiment) {
        state.spellPractice(oldExperiment, newExperiment);
    }

    public void hold(String mobId, boolean blocked) {
        state.hold(mobId, blocked);
    }

    public void breakHoldSequence() {
        state.breakHoldSequence();
    }

    public void keepsake(String slotKey, boolean addingMark, boolean itemPresent) {
        state.keepsake(slotKey, addingMark, itemPresent);
    }

    public void breakKeepsakeSequence() {
        state.breakKeepsakeSequence();
    }

    public void summarize() {
        // The default rules mark no node unavailable.
        summarize(JourneyRules.DEFAULT);
    }

    public void summarize(JourneyRules rules) {
        state.summarize(rules);
    }

    public CompoundTag save() {
        JourneyState.Snapshot snapshot = state.snapshot();
        CompoundTag tag = new CompoundTag();
        // The number written here must equal the one `load` accepts.
        tag.putInt("version", 7);

        ListTag completed = new ListTag();
        // Enums sort by ordinal and the other sets sort as strings, so the same state always
        // yields the same list order. Nodes are stored by name, not by ordinal.
        snapshot.completed().stream().sorted().forEach(node -> completed.add(StringTag.valueOf(node.name())));
        tag.put("completed", completed);
        tag.put("disabled_abilities", saveIds(snapshot.disabledAbilities()));

        tag.putBoolean("refunded", snapshot.refunded());
        tag.put("held_species", saveIds(snapshot.heldSpecies()));
        tag.put("unmarked_slots", saveIds(snapshot.unmarkedSlots()));
        tag.put("cast_spells", saveIds(snapshot.castSpells()));
        tag.put("paid_spells", saveIds(snapshot.paidSpells()));
        tag.put("recovered_spells", saveIds(snapshot.recoveredSpells()));
        return tag;
    }

    public void load(CompoundTag tag) {
        // The key set and the type of refunded are checked through SmallStateFormat before the
        // version is read.
        SmallStateFormat.exactKeys(tag, Set.of("version", "completed", "disabled_abilities",
                "refunded", "held_species", "unmarked_slots", "cast_spells",
                "paid_spells", "recovered_spells"));
        SmallStateFormat.booleanField(tag, "refunded");
        // A missing or non-int version, or any number other than 7, throws, so older layouts are
        // never read as the current one.
        if (!tag.contains("version", Tag.TAG_INT)
                || tag.getInt("version") != 7) {
            throw new IllegalArgumentException("教学旧格式或未知版本，拒绝覆盖");
        }
        Set<JourneyNode> completed = EnumSet.noneOf(JourneyNode.class);
        for (String nodeId : readIds(tag, "completed")) {
            // `valueOf` throws IllegalArgumentException for a name that is not a JourneyNode;
            // repeated names have already been rejected by `readIds`.
            completed.add(JourneyNode.valueOf(nodeId));
        }
        JourneyState.Snapshot snapshot = new JourneyState.Snapshot(
                completed, readIds(tag, "disabled_abilities"), tag.getBoolean("refunded"),
                readIds(tag, "held_species"), readIds(tag, "unmarked_slots"),
                readIds(tag, "cast_spells"), readIds(tag, "paid_spells"),
                readIds(tag, "recovered_spells"));
        state.restore(snapshot);
    }

    private static ListTag saveIds(Set<String> ids) {
        ListTag list = new ListTag();
        ids.stream().sorted().forEach(id -> list.add(StringTag.valueOf(id)));
        return list;
    }

    /**
     * The list is checked through SmallStateFormat, then read as strings. A repeated id throws
     * instead of collapsing, so ["a", "a"] fails.
     */
    private static Set<String> readIds(CompoundTag tag, String key) {
        SmallStateFormat.stringList(tag, key);
        Set<String> result = new HashSet<>();
        for (Tag value : tag.getList(key, Tag.TAG_STRING)) {
            if (!result.add(value.getAsString())) {
                throw new IllegalArgumentException("教学标识重复：" + key);
            }
        }
        return result;
    }
}
