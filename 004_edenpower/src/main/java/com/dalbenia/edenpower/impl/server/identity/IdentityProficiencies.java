/*
 * Converts extra experience into proficiency points for an identity and reports level changes.
 * award checks the thread, the amount, spectator state and the registry, then scales the amount
 * through ProficiencyCurve.gain with the rule's gain percent. It adds the result in IdentityData,
 * then fires the proficiency change event and the notification hook, and announces in chat when
 * the level rises.
 */
package com.dalbenia.edenpower.impl.server.identity;

import com.dalbenia.edenpower.identity.ProficiencyCurve;
import com.dalbenia.edenpower.impl.identity.Identity;
import com.dalbenia.edenpower.impl.identity.IdentityData;
import com.dalbenia.edenpower.impl.identity.IdentityProficiency;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class IdentityProficiencies {
    private IdentityProficiencies() {
    }

    /**
     * Credits the current identity; with no identity the blank id fails the registry lookup and
     * nothing is awarded.
     */
    public static void award(ServerPlayer player, int extraXp) {
        award(player, IdentityManager.getProfessionId(player), extraXp);
    }

    public static void award(ServerPlayer player, String identityId, int extraXp) {
        IdentityConnections.requireOwner(player);
        if (extraXp <= 0) {
            return;
        }
        // 观察者模式下不累积熟练度。
        if (player.isSpectator()) {
            return;
        }
        Identity identity = IdentityRegistry.getById(identityId);
        if (identity == null) {
            return;
        }
        int percent = gainPercent(identity.getId());
        if (percent <= 0) {
            return;
        }
        int gain = ProficiencyCurve.gain(extraXp, percent);
        IdentityData data = player.getData(IdentityData.DATA);
        // Levels are computed from the points before and after the addition, so a gain that
        // crosses several thresholds announces only the final level.
        int before = IdentityProficiency.levelFor(data.getProfessionProficiency(identity.getId()));
        int total = data.addProfessionProficiency(identity.getId(), gain);
        int after = IdentityProficiency.levelFor(total);
        // The event and the notification fire on every award that gets this far, even when the
        // level stayed the same.
        IdentityChanges.proficiencyChanged(player, identity.getId());
        IdentityConnections.notifications().proficiencyChanged(player, identity.getId(), total, after > before);
        if (after > before) {
            announce(player, identity, after);
        }
    }

    private static void announce(ServerPlayer player, Identity identity, int level) {
        // Reaching or passing the maximum level uses the max message and gold styling instead of
        // the level-up text.
        boolean max = level >= IdentityProficiency.maxLevel();
        player.displayClientMessage(Component.translatable(
                max ? "message.eden_power.identity.proficiency.max"
                        : "message.eden_power.identity.proficiency.levelup",
                Component.translatable(identity.getDisplayName()).withStyle(ChatFormatting.GOLD),
                level
        ).withStyle(max ? ChatFormatting.GOLD : ChatFormatting.AQUA), false);
    }

    /**
     * A null id gives 0, which award treats as no gain.
     */
    public static int gainPercent(String identityId) {
        return identityId == null ? 0 : IdentityConnections.rules().gainPercent().applyAsInt(identityId);
    }
}
