/*
 * Turns a Codex entry into an evidence bit mask for a kill, for points and for a valid point
 * allocation. It marks the matching D nodes on a player's progress. It also checks whether a
 * stored capture record belongs to a given player and type. The flags are distinct powers of two,
 * so they combine with OR and apply tests each bit on its own.
 */
package com.dalbenia.edenpower.impl.journey;

import com.dalbenia.edenpower.codex.data.CodexEntry;
import com.dalbenia.edenpower.codex.data.perk.Perk;
import com.dalbenia.edenpower.codex.data.perk.PerkRegistry;
import com.dalbenia.edenpower.codex.util.CodexBossRules;

import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** Derives journey evidence from Codex entries and validates capture records that Journey itself marks. */
public final class JourneyCodexRules {
    /**
     * NBT boolean key that must be true on a record for captureRecord to accept it.
     */
    public static final String SURVIVAL_CAPTURE = "JourneySurvivalCapture";
    public static final int KILL = 1;
    public static final int POINT = 2;
    public static final int ALLOCATION = 4;

    private JourneyCodexRules() {
    }

    public static void entry(JourneyProgress progress, ResourceLocation type, CodexEntry entry) {
        apply(progress, legacyEvidence(type, entry));
    }

    /**
     * Bits are independent: evidence 7 completes D01, D04 and D05, and 0 completes nothing.
     */
    public static void apply(JourneyProgress progress, int evidence) {
        if ((evidence & KILL) != 0) progress.complete(JourneyNode.D01);
        if ((evidence & POINT) != 0) progress.complete(JourneyNode.D04);
        if ((evidence & ALLOCATION) != 0) progress.complete(JourneyNode.D05);
    }

    public static int legacyEvidence(ResourceLocation type, CodexEntry entry) {
        return legacyEvidence(entry, perk -> CodexBossRules.blocks(perk, type));
    }

    /**
     * A null entry gives 0. One failing spent entry clears ALLOCATION for the whole entry, while
     * the kill and point bits stay.
     */
    public static int legacyEvidence(CodexEntry entry, Predicate<Perk<?>> bossRestriction) {
        if (entry == null) return 0;
        int evidence = entry.cognition() > 0 ? KILL : 0;
        if (entry.totalPoints() > 0) evidence |= POINT;

        long allocated = 0L;
        boolean legal = true;
        for (Map.Entry<ResourceLocation, Integer> spent : entry.spentPoints().entrySet()) {
            Perk<?> perk = PerkRegistry.get(spent.getKey());
            int level = spent.getValue();
            // An entry fails if its perk is unknown or innate, its level is outside 1 to the perk
            // maximum, the entry level is below the perk requirement indexed from zero (level 3
            // checks index 2), or the boss predicate rejects the perk.
            if (perk == null || perk.isInnate() || level <= 0 || level > perk.getMaxLevel()
                    || entry.level() < perk.requiredBestiaryLevelFor(level - 1)
                    || bossRestriction.test(perk)) {
                legal = false;
                break;
            }
            // Summing into a long keeps many large int levels from wrapping before the comparison.
            allocated += level;
        }
        // With 5 total points and spent levels 2 and 3 the sum is 5, so ALLOCATION is set; with 4
        // total points it is not. An empty spent map sums to 0 and never sets it.
        if (legal && allocated > 0 && allocated <= entry.totalPoints()) evidence |= ALLOCATION;
        return evidence;
    }

    /**
     * Only type and playerId are null-checked, so data must be non-null. Beyond the ownership and
     * type match, the status must be one of three names and the health finite and above zero.
     */
    public static boolean captureRecord(ResourceLocation type, CompoundTag data, UUID playerId) {
        if (type == null || playerId == null || !data.hasUUID("UUID") || !data.hasUUID("Record")
                || !playerId.equals(data.getUUID("UUID")) || !type.toString().equals(data.getString("Type"))
                || !data.getBoolean(SURVIVAL_CAPTURE)) return false;
        String status = data.getString("Status");
        float health = data.getFloat("Health");
        return (status.equals("STORED") || status.equals("RELEASE_PENDING") || status.equals("RELEASED"))
                && Float.isFinite(health) && health > 0F;
    }
}
