/*
 * Applies buy and refund rules to ability-owned skills and turns each into one account trade. Each
 * public try method resolves the definition and builds a SkillContext from the current level,
 * clamped experience level, SP and owned ids. It then checks the rules through SkillQueries and
 * calls commit with the level change and a signed SP delta. commit runs the trade against the
 * revision it just read and reports a rejection to the installed observer. On success it calls, in
 * order, derived-state invalidation, level publication, account sync and change notification.
 * Every path needs the server thread and an installed AbilityTransactions binding.
 */
package com.dalbenia.edenpower.impl.ability;

import com.dalbenia.edenpower.impl.core.ServerThreadAccess;
import com.dalbenia.edenpower.impl.core.skill.BulkPurchaseResult;
import com.dalbenia.edenpower.impl.core.skill.SkillChange;
import com.dalbenia.edenpower.impl.core.skill.SkillContext;
import com.dalbenia.edenpower.impl.core.skill.SkillNotifications;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.core.skill.SkillValueLookup;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.SkillOwner;
import com.dalbenia.edenpower.progression.AbilityAccount;
import com.dalbenia.edenpower.progression.SkillQueries;

import net.minecraft.server.level.ServerPlayer;

/**
 * Ability-as-skill rules.  The SP account never learns how an ability behaves; only this facade
 * crosses from the catalogue owner to the pure economy module.
 */
public final class AbilityProgression {
    private static final AbilityProgression INSTANCE = new AbilityProgression();

    private AbilityProgression() {}

    public static AbilityProgression get() {
        return INSTANCE;
    }

    /**
     * Unlike definition, this does no player or thread check; it only tests that the id resolves
     * to an ability-owned skill.
     */
    public static boolean accepts(String id) {
        SkillView skill = SkillValueLookup.serverSkill(id);
        return skill != null && skill.getOwner() == SkillOwner.ABILITY;
    }

    /**
     * Returns null for a null player or a non-ability skill, so every try method returns false for
     * these cases. ServerThreadAccess.require runs before any lookup.
     */
    private SkillView definition(ServerPlayer player, String id) {
        if (player == null) return null;
        ServerThreadAccess.require(player);
        SkillView skill = SkillValueLookup.serverSkill(id);
        return skill != null && skill.getOwner() == SkillOwner.ABILITY ? skill : null;
    }

    /**
     * The experience level is clamped to at least 0. SP comes directly from the attachment, while
     * level and owned ids come through SkillStateService.
     */
    public SkillContext getSkillContext(ServerPlayer player, String id) {
        SkillStateService state = SkillStateService.get();
        return new SkillContext(state.getPlayerSkillLevel(player, id),
                Math.max(0, player.experienceLevel),
                player.getData(AbilityData.DATA).getSP(),
                state.getPlayerOwnedSkillIds(player));
    }

    public boolean tryBuySkill(ServerPlayer player, String id) {
        SkillView skill = definition(player, id);
        if (skill == null) return false;
        // Replaces the caller's id with the definition's own id, so the context, the trade and the
        // notifications all use the same key.
        id = skill.getID();
        SkillContext context = getSkillContext(player, id);
        if (!SkillQueries.canBuy(skill, context, AbilityTransactions.rules().purchaseEnabled())) return false;
        // The price index is the current level. For example, at level 2 the next level costs
        // getPrices().get(2), passed as a negative delta so the account withdraws it.
        return commit(player, id, context.skillLvl(), context.skillLvl() + 1,
                -skill.getPrices().get(context.skillLvl()), SkillChange.Kind.PURCHASE);
    }

    public boolean tryBulkBuy(ServerPlayer player, String id) {
        SkillView skill = definition(player, id);
        if (skill == null) return false;
        id = skill.getID();
        SkillContext context = getSkillContext(player, id);
        // A skill already at maximum level is rejected before SkillQueries.buy is consulted.
        if (context.skillLvl() >= skill.getMaximumLevel()) return false;
        BulkPurchaseResult result = SkillQueries.buy(skill, context, AbilityTransactions.rules().purchaseEnabled());
        if (result.levelToAdd() <= 0) return false;
        // For example, at level 1 with levelToAdd 3 and spToWithdraw 50, the trade moves the skill
        // from level 1 to level 4 with a delta of -50.
        return commit(player, id, context.skillLvl(), context.skillLvl() + result.levelToAdd(),
                -result.spToWithdraw(), SkillChange.Kind.PURCHASE);
    }

    public boolean tryRefundSkill(ServerPlayer player, String id) {
        SkillView skill = definition(player, id);
        if (skill == null) return false;
        id = skill.getID();
        SkillContext context = getSkillContext(player, id);
        if (!SkillQueries.canRefund(skill, context)) return false;
        int previous = SkillStateService.get().getPlayerSkillLevel(player, id);
        // Refunds the price of the level being removed. At level 3, getPrices().get(2) is credited
        // and the skill drops to level 2.
        int refund = skill.getPrices().get(previous - 1);
        return commit(player, id, previous, previous - 1, refund, SkillChange.Kind.REFUND);
    }

    public boolean tryBulkRefund(ServerPlayer player, String id) {
        SkillView skill = definition(player, id);
        if (skill == null) return false;
        id = skill.getID();
        SkillContext context = getSkillContext(player, id);
        // Bulk refund is allowed only for a refundable skill whose level is between 1 and the
        // maximum level; otherwise nothing is traded.
        if (!skill.isRefundable() || context.skillLvl() <= 0
                || context.skillLvl() > skill.getMaximumLevel()) {
            return false;
        }
        // Drops the skill to level 0 in one trade, crediting the amount computed by
        // SkillQueries.refund.
        return commit(player, id, context.skillLvl(), 0, SkillQueries.refund(skill, context),
                SkillChange.Kind.REFUND);
    }

    /**
     * The revision is read just before the trade, on the server thread. After a commit, only the
     * invalidateDerived and syncAccount calls are shielded by afterCommit. An exception from
     * publishLevel or notifications still propagates after the account has changed.
     */
    private static boolean commit(ServerPlayer player, String id, int previous, int next,
                                  int pointDelta, SkillChange.Kind kind) {
        ServerThreadAccess.require(player);
        AbilityData data = player.getData(AbilityData.DATA);
        AbilityTransactions.Rules rules = AbilityTransactions.rules();
        AbilityAccount.Result result = data.trade(data.snapshot().revision(), id, previous, next, pointDelta,
                rules.maximumPoints(), rules.maximumLifetimeGain());
        if (!result.committed()) {
            AbilityTransactions.observer().rejected(player);
            return false;
        }
        AbilityTransactions.afterCommit(player, "invalidateDerived",
                () -> AbilityTransactions.observer().invalidateDerived(player));
        SkillStateService.get().publishLevel(player, id, previous, next);
        AbilityTransactions.afterCommit(player, "syncAccount",
                () -> AbilityTransactions.observer().syncAccount(player));
        // Notifications are sent last and carry the skill's current enabled flag alongside the old
        // and new levels.
        SkillNotifications.committed(new SkillChange(player, id, kind,
                previous, next, data.isSkillEnabled(id)));
        return true;
    }
}
