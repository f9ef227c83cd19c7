/*
 * Converts an older codex NBT layout (versions 1 to 6) into a CodexManager. convert first
 * normalizes the input into a list of entry compounds and rebuilds each one as a version-7 entry
 * through CodexEntry.compute. It then loads the assembled tag with CodexManager.readFromTag. A bad
 * row is logged and skipped instead of aborting the import. Perk ids go through perk, which
 * renames the "bestia" namespace to "eden_power" and drops ids PerkRegistry does not resolve.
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

public final class LegacyCodexMigration {
    private LegacyCodexMigration() {
    }

    public static CodexManager convert(CompoundTag old) {
        CompoundTag upgraded = new CompoundTag();
        upgraded.putInt("Version", 7);
        ListTag entries = new ListTag();
        // A tag without Version counts as version 1. Any version outside 1..6 yields an empty
        // manager after a warning.
        int version = old.contains("Version") ? old.getInt("Version") : 1;
        if (version < 1 || version > 6) {
            warning("旧图鉴版本未知，放弃导入；原始玩家 NBT 已备份");
            return new CodexManager();
        }
        ListTag source = old.getList("Entries", Tag.TAG_COMPOUND);
        if (version == 1) {
            // Version 1 stored kill counts directly as top-level int entries keyed by mob id
            source = new ListTag();
            // Keys are sorted for a stable order and capped at 16384 before non-int keys are
            // skipped, so fewer entries than the cap may result.
            for (String id : old.getAllKeys().stream().sorted().limit(16384L).toList()) {
                if (!old.contains(id, Tag.TAG_INT)) continue;
                CompoundTag entry = new CompoundTag();
                entry.putString("id", id);
                entry.putInt("kills", old.getInt(id));
                source.add(entry);
            }
        }
        Set<String> seen = new HashSet<>();
        for (Tag tag : source) {
            if (entries.size() >= 16384) break;
            CompoundTag row = (CompoundTag) tag;
            try {
                ResourceLocation mob = ResourceLocation.tryParse(row.getString("id"));
                // Rows with unparsable, overlong or repeated mob ids are skipped, so the first row
                // for an id wins.
                if (mob == null || mob.toString().length() > 256
                        || !seen.add(mob.toString())) continue;
                // Negative kills, and below negative first_seen, are clamped to zero.
                int kills = Math.max(0, row.getInt("kills"));
                Map<ResourceLocation, Integer> points = new LinkedHashMap<>();
                CompoundTag oldPoints = row.getCompound("spent_points");
                for (String key : oldPoints.getAllKeys()) {
                    ResourceLocation perk = perk(key);
                    // Renaming can make two keys name the same perk; merge keeps the larger count.
                    // For a registered perk x, "bestia:x"=3 and "eden_power:x"=5 become 5. Counts
                    // of zero or less are dropped.
                    if (perk != null && oldPoints.contains(key, Tag.TAG_INT) && oldPoints.getInt(key) > 0)
                        points.merge(perk, oldPoints.getInt(key), Math::max);
                }
                Set<ResourceLocation> disabled = new LinkedHashSet<>();
                for (Tag value : row.getList("disabled_perks", Tag.TAG_STRING)) {
                    ResourceLocation perk = perk(value.getAsString());
                    if (perk != null) disabled.add(perk);
                }
                CodexEntry computed = CodexEntry.compute(kills, points,
                        Math.max(0L, row.getLong("first_seen")), disabled)
                        .withHoldEnabled(row.getBoolean("HoldEnabled"));
                CompoundTag clean = new CompoundTag();
                clean.putString("id", mob.toString());
                clean.putInt("kills", computed.kills());
                clean.putLong("first_seen", computed.firstSeen());
                // JourneyEvidence is not carried over, so every migrated entry starts at 0.
                clean.putInt("JourneyEvidence", 0);
                clean.putBoolean("HoldEnabled", computed.holdEnabled());
                CompoundTag spent = new CompoundTag();
                computed.spentPoints().forEach((perkId, count) -> spent.putInt(perkId.toString(), count));
                clean.put("spent_points", spent);
                ListTag off = new ListTag();
                // Sorting keeps the stored list order independent of set iteration order.
                computed.disabledPerks().stream().sorted().forEach(perkId -> off.add(StringTag.valueOf(perkId.toString())));
                clean.put("disabled_perks", off);
                entries.add(clean);
            } catch (RuntimeException invalid) {
                warning("跳过无法导入的旧图鉴条目：" + row.getString("id"));
            }
        }
        upgraded.put("Entries", entries);
        CodexManager result = new CodexManager();
        result.readFromTag(upgraded);
        return result;
    }

    private static ResourceLocation perk(String value) {
        ResourceLocation id = ResourceLocation.tryParse(value);
        if (id != null && id.getNamespace().equals("bestia"))
            id = ResourceLocation.fromNamespaceAndPath("eden_power", id.getPath());
        // Returns null for unparsable ids and for ids that PerkRegistry.get does not resolve, and
        // callers drop those.
        return id == null || PerkRegistry.get(id) == null ? null : id;
    }

    private static void warning(String message) {
        // Logs through the JDK System.Logger under this class's name.
        System.getLogger(LegacyCodexMigration.class.getName()).log(System.Logger.Level.WARNING, message);
    }
}
