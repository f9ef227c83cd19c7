/*
 * Builds a fresh version 8 root from version 7 codex data. Each entry is copied, and its kills
 * field is replaced by a cognition field worth five per kill. The view cooldown table starts
 * empty, and only the entry list is carried over from the old root.
 */
package com.dalbenia.edenpower.codex.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Upgrades version 7 codex data to version 8, converting kills into cognition at five per kill. */
public final class CodexCognitionMigration {
    private CodexCognitionMigration() {}

    static CompoundTag upgradeV7(CompoundTag old) {
        CompoundTag upgraded = new CompoundTag();
        upgraded.putInt(CodexKeys.VERSION, 8);
        ListTag entries = new ListTag();
        for (Tag element : old.getList(CodexKeys.ENTRIES, Tag.TAG_COMPOUND)) {
            // Copying keeps the old tag unchanged while fields are removed and added on the row.
            CompoundTag row = ((CompoundTag) element).copy();
            int kills = row.getInt(CodexKeys.Entry.KILLS);
            row.remove(CodexKeys.Entry.KILLS);
            row.putInt(CodexKeys.Entry.COGNITION, cognitionOf(kills));
            entries.add(row);
        }
        upgraded.put(CodexKeys.ENTRIES, entries);
        upgraded.put(CodexKeys.VIEW_COOLDOWNS, new CompoundTag());
        return upgraded;
    }

    public static int cognitionOf(int kills) {
        // Negative kills become 0, and the product is taken in long and saturated, e.g.
        // 500,000,000 kills gives 2,500,000,000, which is capped at 2,147,483,647.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, kills) * 5L);
    }
}
