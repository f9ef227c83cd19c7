/*
 * Adapts a skill view and a player's runtime context into calls on SkillPurchaseRules, which
 * decides every purchase, refund, prerequisite and incompatibility question. Each query first
 * requires the skill's owner to be ABILITY. For any other owner it returns false, a zero result or
 * a zero refund without consulting the rules. canBuy and buy pass the result of available into the
 * rules, so the level, prerequisite and incompatibility checks also gate buying.
 */
package com.dalbenia.edenpower.progression;

import com.dalbenia.edenpower.impl.core.skill.BulkPurchaseResult;
import com.dalbenia.edenpower.impl.core.skill.SkillContext;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.SkillOwner;

/**
 * 玩家技能查询——适配层只提供运行态语境，具体购买、退点、前置和互斥事实全部由核心层统一裁决。
 */
public final class SkillQueries {
    private SkillQueries() { }


    public static boolean available(SkillView skill, SkillContext context) {
        return SkillPurchaseRules.available(skill.getRequiredLevel(), context.playerLvl(), skill.getRawPrerequisites(), skill.getRawIncompatibilities(), context.ownedSkillIds());
    }

    public static boolean canBuy(SkillView skill, SkillContext context, boolean enabled) {
        return skill.getOwner() == SkillOwner.ABILITY && SkillPurchaseRules.canBuy(skill.getPrices(), skill.getMaximumLevel(), context.skillLvl(), context.playerSP(), skill.isPurchasable(), enabled, available(skill, context));
    }

    public static boolean canRefund(SkillView skill, SkillContext context) {
        return skill.getOwner() == SkillOwner.ABILITY && SkillPurchaseRules.canRefund(skill.getPrices(), context.skillLvl(), skill.isRefundable());
    }

    public static BulkPurchaseResult buy(SkillView skill, SkillContext context, boolean enabled) {
        // A non-ability skill yields a result built from two zeros and never reaches the rules.
        if (skill.getOwner() != SkillOwner.ABILITY) return new BulkPurchaseResult(0, 0);
        return SkillPurchaseRules.buy(skill.getPrices(), skill.getMaximumLevel(), context.skillLvl(), context.playerSP(), skill.isPurchasable(), enabled, available(skill, context));
    }

    public static int refund(SkillView skill, SkillContext context) {
        if (skill.getOwner() != SkillOwner.ABILITY) return 0;
        return SkillPurchaseRules.refund(skill.getPrices(), context.skillLvl(), skill.isRefundable());
    }
}
