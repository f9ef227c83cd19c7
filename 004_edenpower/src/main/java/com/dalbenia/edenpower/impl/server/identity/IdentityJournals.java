/*
 * Reads and records a player's journal entries for an identity passive, and turns the entry count
 * into a bonus through the passive's bonusFor curve. Recording stores the entry in the player's
 * IdentityData first. It then awards discovery experience and proficiency, sends the journal
 * notification, and messages the player. A milestone chat line is shown when the new entry raised
 * the bonus; otherwise a gray action-bar line is shown.
 */
package com.dalbenia.edenpower.impl.server.identity;

import com.dalbenia.edenpower.impl.identity.IdentityData;
import com.dalbenia.edenpower.impl.identity.IdentityPassive;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class IdentityJournals {
    private IdentityJournals() {
    }

    public static int count(ServerPlayer player, IdentityPassive passive) {
        return player.getData(IdentityData.DATA).getJournalCount(passive.journalId());
    }

    public static int bonus(ServerPlayer player, IdentityPassive passive) {
        return passive.bonusFor(count(player, passive));
    }

    public static void record(ServerPlayer player, IdentityPassive passive, String entry) {
        record(player, passive, entry, List.of());
    }

    /**
     * Credits the entry to the player's current identity; recordForIdentity lets a caller name a
     * different identity for the proficiency award.
     */
    public static void record(ServerPlayer player, IdentityPassive passive, String entry, List<String> conditions) {
        recordForIdentity(player, IdentityManager.getProfessionId(player), passive, entry, conditions);
    }

    public static void recordForIdentity(ServerPlayer player, String identity,
                                         IdentityPassive passive, String entry, List<String> conditions) {
        IdentityConnections.requireOwner(player);
        IdentityData data = player.getData(IdentityData.DATA);
        // When the data does not accept the entry, nothing below runs, so no experience,
        // proficiency, notification or message is produced.
        if (!data.recordJournalEntry(passive.journalId(), entry, conditions)) {
            return;
        }
        int count = data.getJournalCount(passive.journalId());
        int bonus = passive.bonusFor(count);
        // This is the bonus before this entry. For example, if bonusFor(4) is 1 and bonusFor(5) is
        // 2, the fifth entry shows the green milestone in chat; if both are 1, only the gray
        // action-bar line appears.
        int previous = passive.bonusFor(count - 1);
        int discoveryXp = passive.discoveryXpValue();
        // The same amount goes to vanilla experience and to proficiency for the identity passed
        // in, which need not be the current one.
        if (discoveryXp > 0) {
            player.giveExperiencePoints(discoveryXp);
            IdentityProficiencies.award(player, identity, discoveryXp);
        }
        IdentityConnections.notifications().journalChanged(player);
        Component name = Component.translatable(passive.nameKey()).withStyle(ChatFormatting.GOLD);
        if (bonus > previous) {
            player.displayClientMessage(Component.translatable(
                    "message.eden_power.identity.passive.milestone", name, count, bonus
            ).withStyle(ChatFormatting.GREEN), false);
        } else {
            player.displayClientMessage(Component.translatable(
                    "message.eden_power.identity.passive.entry", name, count
            ).withStyle(ChatFormatting.GRAY), true);
        }
    }
}
