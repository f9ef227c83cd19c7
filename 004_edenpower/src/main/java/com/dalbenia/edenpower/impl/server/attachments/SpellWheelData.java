/*
 * Stores a twelve-slot spell wheel and its selected spell in a caller-supplied root tag under
 * "spell_wheel", and leaves the wheel state itself to SpellWheel. read checks the whole tag first
 * and only then restores state, so any exception leaves the previous wheel unchanged.
 */
package com.dalbenia.edenpower.impl.server.attachments;

import com.dalbenia.edenpower.impl.persistence.SmallStateFormat;
import com.dalbenia.edenpower.spell.SpellWheel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class SpellWheelData {
    public static final int SLOT_COUNT = 12;
    public static final int MAX_ID_LENGTH = 128;
    private static final String KEY = "spell_wheel";
    private final SpellWheel state = new SpellWheel();

    public List<String> slots() {
        return state.slots();
    }

    public String selected() {
        return state.selected();
    }

    public static String normalize(String spellId) {
        return SpellWheel.normalize(spellId);
    }

    public void replace(List<String> ids, String selected, Predicate<String> valid) {
        state.replace(ids, selected, valid);
    }

    public void write(CompoundTag root) {
        CompoundTag tag = new CompoundTag();
        ListTag slots = new ListTag();
        // Slots are written in list order, one string tag each, matching the order read restores.
        this.state.slots().forEach(id -> slots.add(StringTag.valueOf(id)));
        tag.put("slots", slots);
        tag.putString("selected", this.state.selected());
        root.put(KEY, tag);
    }

    public void read(CompoundTag root) {
        if (!root.contains(KEY, Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("轮盘字段缺失或损坏");
        }
        CompoundTag tag = root.getCompound(KEY);
        SmallStateFormat.exactKeys(tag, Set.of("slots", "selected"));
        SmallStateFormat.stringList(tag, "slots");
        ListTag slots = tag.getList("slots", Tag.TAG_STRING);
        // Exactly twelve entries and a string selected value are required.
        if (slots.size() != SLOT_COUNT || !tag.contains("selected", Tag.TAG_STRING)) {
            throw new IllegalArgumentException("轮盘格式不完整");
        }
        List<String> parsed = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (Tag rawId : slots) {
            String id = rawId.getAsString();
            // Each id must already be in normalized form and must not be "phasing" or start with
            // "edenheal:"; because && binds tighter than ||, the duplicate check runs only for
            // non-empty ids, so several empty slots are allowed.
            if (!id.equals(normalize(id)) || id.equals("phasing") || id.startsWith("edenheal:")
                    || !id.isEmpty() && !seen.add(id)) {
                throw new IllegalArgumentException("轮盘标识非法或重复");
            }
            parsed.add(id);
        }
        String selected = tag.getString("selected");
        // An empty selection means nothing is selected; otherwise the selection must match one of
        // the slots.
        if (!selected.isEmpty() && !parsed.contains(selected)) {
            throw new IllegalArgumentException("轮盘选中项无槽位");
        }
        this.state.restore(new SpellWheel.Snapshot(parsed, selected));
    }
}
