/*
 * Saves skill cooldowns into a CompoundTag and restores them from it, using two compounds keyed by
 * cooldown id: one holds the remaining ticks and one holds the total ticks. read clears the given
 * cooldowns first and rebuilds them only from ids found in the remaining-ticks compound.
 */
package com.dalbenia.edenpower.impl.server.attachments;

import com.dalbenia.edenpower.foundation.TickCooldowns;

import net.minecraft.nbt.CompoundTag;

public final class ActiveSkillCooldownStorage {
    private static final String REMAINING_KEY = "active_skill_cooldowns";
    private static final String TOTAL_KEY = "active_skill_cooldown_totals";

    private ActiveSkillCooldownStorage() {}

    public static void write(CompoundTag tag, TickCooldowns cooldowns) {
        CompoundTag remaining = new CompoundTag();
        CompoundTag totals = new CompoundTag();
        for (TickCooldowns.Cooldown cooldown : cooldowns.snapshot()) {
            remaining.putInt(cooldown.id(), cooldown.remainingTicks());
            totals.putInt(cooldown.id(), cooldown.totalTicks());
        }
        tag.put(REMAINING_KEY, remaining);
        tag.put(TOTAL_KEY, totals);
    }

    public static void read(CompoundTag tag, TickCooldowns cooldowns) {
        cooldowns.clear();
        CompoundTag remaining = tag.getCompound(REMAINING_KEY);
        CompoundTag totals = tag.getCompound(TOTAL_KEY);
        for (String id : remaining.getAllKeys()) {
            int ticks = remaining.getInt(id);
            // Zero or negative remaining ticks are skipped, so expired cooldowns are not brought
            // back. A total missing for an id reads as 0 through getInt.
            if (ticks > 0) cooldowns.set(id, ticks, totals.getInt(id));
        }
    }
}
