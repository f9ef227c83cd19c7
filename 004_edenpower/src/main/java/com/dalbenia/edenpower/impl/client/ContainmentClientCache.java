/*
 * Client-side cache of containment slot summaries, kept per type id. apply parses one CompoundTag
 * summary, validates every slot, and only then replaces the whole group for that type. Summaries
 * with an older revision are ignored, and a Reset flag wipes all types. entry and revision read
 * the current snapshot.
 */
package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.inventory.ContainmentLedger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class ContainmentClientCache {
  public record Entry(
      UUID uuid,
      UUID record,
      ResourceLocation type,
      String name,
      float health,
      float maxHealth,
      ContainmentLedger.Phase phase) {
    public boolean releasable() {
      return phase == ContainmentLedger.Phase.STORED;
    }
  }

  /**
   * An immutable snapshot: a revision plus the entries for slots 0 to 2.
   */
  private record Group(long revision, Map<Integer, Entry> entries) {}

  private static final Map<ResourceLocation, Group> entries = new HashMap<>();

  private ContainmentClientCache() {}

  public static void apply(final CompoundTag summary) {
    // Reset discards every type at once.
    if (summary.getBoolean("Reset")) {
      clear();
      return;
    }
    final ResourceLocation type = ResourceLocation.parse(summary.getString("Type"));
    if (!summary.contains("Revision", Tag.TAG_LONG) || summary.getLong("Revision") < 0) {
      throw new IllegalArgumentException("收容摘要缺修订");
    }
    final long revision = summary.getLong("Revision");
    final Group previous = entries.get(type);
    // Only an older revision is ignored; an equal revision replaces the group.
    if (previous != null && previous.revision() > revision) return;
    final ListTag rows = summary.getList("Slots", Tag.TAG_COMPOUND);
    // Slot indices must lie in 0..2, so more than three rows cannot be valid.
    if (rows.size() > 3) throw new IllegalArgumentException("收容摘要超出槽数");
    final Map<Integer, Entry> next = new HashMap<>();
    // Any invalid row throws before the map is stored, so a partially parsed summary never
    // replaces the previous group.
    for (Tag tag : rows) {
      final CompoundTag slot = (CompoundTag) tag;
      final int index = slot.getInt("Slot");
      if (index < 0 || index >= 3 || !slot.hasUUID("UUID") || !slot.hasUUID("Record"))
        throw new IllegalArgumentException("收容槽位非法");
      final float health = slot.getFloat("Health");
      final float maximum = slot.getFloat("MaxHealth");
      // Health must be finite, above 0 and no more than the maximum; the name may be at most 128
      // characters.
      if (!Float.isFinite(health)
          || !Float.isFinite(maximum)
          || health <= 0.0f
          || maximum < health
          || slot.getString("Name").length() > 128)
        throw new IllegalArgumentException("收容摘要非法");
      // Enum.valueOf throws IllegalArgumentException for an unknown status string.
      final ContainmentLedger.Phase phase = ContainmentLedger.Phase.valueOf(slot.getString("Status"));
      // putIfAbsent returns the earlier entry on a repeated slot index, which rejects duplicates.
      if (next.putIfAbsent(
              index,
              new Entry(
                  slot.getUUID("UUID"),
                  slot.getUUID("Record"),
                  type,
                  slot.getString("Name"),
                  health,
                  maximum,
                  phase))
          != null) throw new IllegalArgumentException("收容摘要重复槽位");
    }
    entries.put(type, new Group(revision, Map.copyOf(next)));
  }

  public static Entry entry(final ResourceLocation type, final int slot) {
    final Group group = entries.get(type);
    // Returns null when either the type or the slot is absent.
    return group == null ? null : group.entries().get(slot);
  }

  public static long revision(final ResourceLocation type) {
    final Group group = entries.get(type);
    // -1 is below any accepted revision, since apply rejects negative ones.
    return group == null ? -1L : group.revision();
  }

  public static void clear() {
    entries.clear();
  }
}
