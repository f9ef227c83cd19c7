/*
 * Changes and reads a player's current identity, which is stored as a profession id in
 * IdentityData, and derives per-source bonuses from it. select resolves the id through
 * IdentityRegistry and asks the installed Selection to commit with a switch cost. It then fires
 * change events, notifications and a chat message; reset clears the id the same way. bonusFor and
 * the journal methods look up the current identity's bonus rules and passive, and route journal
 * entries to IdentityJournals. select, reset and journal recording must run on the server main
 * thread.
 */
package com.dalbenia.edenpower.impl.server.identity;

import com.dalbenia.edenpower.impl.identity.Identity;
import com.dalbenia.edenpower.impl.identity.IdentityBonus;
import com.dalbenia.edenpower.impl.identity.IdentityData;
import com.dalbenia.edenpower.impl.identity.IdentityJournalSource;
import com.dalbenia.edenpower.impl.identity.IdentityPassive;
import com.dalbenia.edenpower.impl.identity.IdentityXpSource;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public class IdentityManager {
    /**
     * NOT_ENOUGH_SP is returned whenever Selection.commit refuses, whatever its reason.
     */
    public enum SelectResult {
        SUCCESS,
        ALREADY,
        UNKNOWN,
        NOT_ENOUGH_SP
    }

    private IdentityManager() {
    }

    public static String getProfessionId(ServerPlayer player) {
        return player.getData(IdentityData.DATA).getProfession();
    }

    public static SelectResult select(ServerPlayer player, String professionId) {
        IdentityConnections.requireOwner(player);

        Identity target = IdentityRegistry.getById(professionId);
        if (target == null) {
            return SelectResult.UNKNOWN;
        }
        String current = getProfessionId(player);
        // Compares against the registry's id, so selecting the current identity again costs
        // nothing and changes nothing.
        if (target.getId().equals(current)) {
            return SelectResult.ALREADY;
        }
        // The first pick from a blank identity is free. Otherwise the rule's cost is used, clamped
        // so that a negative value becomes 0.
        int cost = current.isBlank() ? 0 : Math.max(0, IdentityConnections.rules().switchCost().getAsInt());
        if (!IdentityConnections.selection().commit(player, target.getId(), cost)) {
            return SelectResult.NOT_ENOUGH_SP;
        }
        // Events fire only after commit has succeeded; the skill-point event is skipped when
        // nothing was charged.
        IdentityChanges.identityChanged(player, target.getId());
        if (cost > 0) {
            IdentityChanges.skillPointsChanged(player);
        }
        IdentityConnections.notifications().changed(player);
        player.displayClientMessage(Component.translatable(
                "message.eden_power.identity.selected",
                Component.translatable(target.getDisplayName()).withStyle(ChatFormatting.GOLD)
        ).withStyle(ChatFormatting.GREEN), false);
        return SelectResult.SUCCESS;
    }

    public static boolean reset(ServerPlayer player) {
        IdentityConnections.requireOwner(player);
        if (getProfessionId(player).isBlank()) {
            return false;
        }
        // Reset charges no cost and fires no skill-point event, only the identity change with an
        // empty id.
        player.getData(IdentityData.DATA).setProfession("");
        IdentityChanges.identityChanged(player, "");
        IdentityConnections.notifications().changed(player);
        player.displayClientMessage(Component.translatable("message.eden_power.identity.reset")
                .withStyle(ChatFormatting.YELLOW), false);
        return true;
    }

    /**
     * Sums extraXp over every bonus rule whose source matches. The passive's journal bonus is
     * added once, and only when at least one rule matched. Example: two rules giving 2 and 3 for
     * the same source plus a journal bonus of 1 yield 6; a source with no rule yields 0 whatever
     * the journal holds.
     */
    public static int bonusFor(ServerPlayer player, IdentityXpSource source) {
        Identity profession = IdentityRegistry.getById(getProfessionId(player));
        if (profession == null) {
            return 0;
        }
        int bonus = 0;
        boolean sourceMatched = false;
        for (IdentityBonus bonusRule : profession.getBonuses()) {
            if (bonusRule.source() == source) {
                bonus += bonusRule.extraXp();
                sourceMatched = true;
            }
        }
        IdentityPassive passive = profession.getPassive();
        if (sourceMatched && passive != null) {
            bonus += IdentityJournals.bonus(player, passive);
        }
        return bonus;
    }

    /**
     * 返回当前身份下指定来源的被动；来源必须精确匹配。
     */
    @Nullable
    public static IdentityPassive journalPassiveFor(ServerPlayer player, IdentityJournalSource source) {
        Identity profession = IdentityRegistry.getById(getProfessionId(player));
        if (profession == null) {
            return null;
        }
        IdentityPassive passive = profession.getPassive();
        // A passive tied to a different journal source gives null, so recordJournal drops entries
        // from other sources.
        return passive != null && passive.journalSource() == source ? passive : null;
    }

    public static void recordJournal(ServerPlayer player, IdentityJournalSource source, String entry) {
        recordJournal(player, source, entry, List.of());
    }

    public static void recordJournal(ServerPlayer player,
                                     IdentityJournalSource source,
                                     String entry,
                                     List<String> conditions) {
        // Spectators never record journal entries.
        if (player.isSpectator()) {
            return;
        }
        IdentityPassive passive = journalPassiveFor(player, source);
        if (passive == null) {
            return;
        }
        IdentityJournals.record(player, passive, entry, conditions);
    }
}
