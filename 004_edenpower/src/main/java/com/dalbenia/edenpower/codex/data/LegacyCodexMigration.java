/*
 * Rebuilds a CodexManager from a pre-schema-8 codex tag. It carries over only ids, converted
 * progress, first-seen time, the hold flag and perk choices that still resolve. Version 1 data is
 * a flat map of id to kill count and is first reshaped into entry compounds; versions 2 to 6
 * supply an Entries list. Each entry is normalized into schema 8 form and loaded through
 * readFromTag, while versions outside 1..6 give an empty manager.
 */
package com.dalbenia.edenpower.codex.data;

import com.dalbenia.edenpower.codex.data.perk.PerkRegistry;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** 显式旧图鉴转换器，只复制规范领域数据。 */
public final class LegacyCodexMigration {
    private LegacyCodexMigration() {}

    public static CodexManager convert(CompoundTag old) {
        CompoundTag filtered = new CompoundTag();
        filtered.putInt("Version", 8);
        ListTag clean = new ListTag();
        // An absent Version key is treated as the oldest layout.
        int legacyVersion = old.contains("Version") ? old.getInt("Version") : 1;
        if (legacyVersion < 1 || legacyVersion > 6) {
            warning("旧图鉴版本未知，放弃导入；原始玩家 NBT 已备份");
            return new CodexManager();
        }
        ListTag source = old.getList("Entries", Tag.TAG_COMPOUND);
        if (legacyVersion == 1) {
            source = new ListTag();
            // Keys are sorted so that, when more than MAX_ENTRIES exist, the same ones survive on
            // every run; only int-valued keys become entries.
            for (String mob : old.getAllKeys().stream().sorted().limit(CodexStorageCodec.MAX_ENTRIES).toList())
                if (old.contains(mob, Tag.TAG_INT)) { CompoundTag e = new CompoundTag(); e.putString("id", mob); e.putInt("kills", old.getInt(mob)); source.add(e); }
        }
        Set<String> seen = new HashSet<>();
        for (Tag tag : source) {
            // Stops once the schema 8 entry limit is reached, and later source entries are
            // dropped.
            if (clean.size() >= CodexStorageCodec.MAX_ENTRIES) break;
            CompoundTag e = (CompoundTag) tag;
            // A runtime failure while converting one entry skips only that entry and logs a
            // warning.
            try {
                var mob = ResourceLocation.tryParse(e.getString("id"));
                // Deduplicates on the canonical id, so "zombie" and "minecraft:zombie" collapse to
                // whichever is seen first; unparsable or over-long ids are skipped.
                if (mob == null || mob.toString().length() > 256 || !seen.add(mob.toString())) continue;
                // Old entries store kills, and the cognition value is derived from that count.
                int cognition = CodexCognitionMigration.cognitionOf(e.getInt("kills"));
                Map<ResourceLocation, Integer> points = new LinkedHashMap<>();
                CompoundTag spent = e.getCompound("spent_points");
                // Old and new spellings of one perk map to the same id and keep the larger count;
                // e.g. bestia:x=3 and eden_power:x=5 give eden_power:x=5. Zero, negative, non-int
                // or unregistered entries are dropped.
                for (String key : spent.getAllKeys()) { var id = perk(key); if (id != null && spent.contains(key, Tag.TAG_INT) && spent.getInt(key) > 0) points.merge(id, spent.getInt(key), Math::max); }
                Set<ResourceLocation> disabled = new LinkedHashSet<>();
                for (Tag t : e.getList("disabled_perks", Tag.TAG_STRING)) { var id = perk(t.getAsString()); if (id != null) disabled.add(id); }
                // Negative first_seen values are clamped to 0 so the entry passes schema
                // validation.
                CodexEntry migrated = CodexEntry.compute(cognition, points, Math.max(0L, e.getLong("first_seen")), disabled).withHoldEnabled(e.getBoolean("HoldEnabled"));
                CompoundTag out = new CompoundTag();
                out.putString("id", mob.toString()); out.putInt("cognition", migrated.cognition()); out.putLong("first_seen", migrated.firstSeen());
                // Journey evidence is not carried over and starts at 0.
                out.putInt("JourneyEvidence", 0); out.putBoolean("HoldEnabled", migrated.holdEnabled());
                CompoundTag spentOut = new CompoundTag(); migrated.spentPoints().forEach((id, value) -> spentOut.putInt(id.toString(), value)); out.put("spent_points", spentOut);
                // Disabled perks are written in sorted order so the output is deterministic.
                ListTag disabledOut = new ListTag(); migrated.disabledPerks().stream().sorted().forEach(id -> disabledOut.add(StringTag.valueOf(id.toString()))); out.put("disabled_perks", disabledOut);
                clean.add(out);
            } catch (RuntimeException bad) { warning("跳过无法导入的旧图鉴条目：" + e.getString("id")); }
        }
        // Cooldowns start empty, which leaves the root with exactly the keys schema 8 requires.
        filtered.put("Entries", clean); filtered.put("ViewCooldowns", new CompoundTag());
        CodexManager result = new CodexManager(); result.readFromTag(filtered); return result;
    }

    /**
     * Remaps the bestia namespace to eden_power, then returns null for unparsable ids or ids that
     * PerkRegistry does not know.
     */
    private static ResourceLocation perk(String raw) { var id = ResourceLocation.tryParse(raw); if (id != null && id.getNamespace().equals("bestia")) id = ResourceLocation.fromNamespaceAndPath("eden_power", id.getPath()); return id == null || PerkRegistry.get(id) == null ? null : id; }

    private static void warning(String message) { System.getLogger(LegacyCodexMigration.class.getName()).log(System.Logger.Level.WARNING, message); }
}
