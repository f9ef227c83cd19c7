/*
 * Computes a percentage bonus from each registered identity's proficiency level and journal
 * progress, and applies it to a base amount. bonusAmount reads the player's IdentityData and
 * passes its getters to totalBonusPercent, which sums bonusPercent over IdentityRegistry.getAll.
 * The fractional part of the result is rounded up at random.
 */
package com.dalbenia.edenpower.impl.server.identity;

import com.dalbenia.edenpower.impl.identity.Identity;
import com.dalbenia.edenpower.impl.identity.IdentityData;
import com.dalbenia.edenpower.impl.identity.IdentityPassive;
import com.dalbenia.edenpower.impl.identity.IdentityProficiency;

import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * 汇总各身份的智慧加成：熟练度等级乘以日志完成度。
 */
@ApiStatus.Internal
public final class IdentityWisdomLight {

    private IdentityWisdomLight() {
    }

    /** 累加所有已注册身份的加成百分比；熟练度与日志条数由调用方提供。 */
    public static float totalBonusPercent(ToIntFunction<String> proficiencyPoints,
                                          ToIntFunction<String> journalEntries) {
        float total = 0.0F;
        for (Identity profession : IdentityRegistry.getAll()) {
            total += bonusPercent(profession, proficiencyPoints, journalEntries);
        }
        return total;
    }

    /** 单个身份的加成百分比。 */
    public static float bonusPercent(Identity profession,
                                    ToIntFunction<String> proficiencyPoints,
                                    ToIntFunction<String> journalEntries) {
        if (profession == null) {
            return 0.0F;
        }
        // Identities with no proficiency level or no passive contribute nothing.
        int level = IdentityProficiency.levelFor(proficiencyPoints.applyAsInt(profession.getId()));
        if (level <= 0) {
            return 0.0F;
        }
        IdentityPassive passive = profession.getPassive();
        if (passive == null) {
            return 0.0F;
        }
        // 日志满额所需条数：步长乘以最大加成
        long journalCap = (long) passive.stepValue() * passive.maxBonusValue();
        // A zero or negative cap would divide by zero or flip the sign, so such passives give 0;
        // the long product keeps large values from overflowing int.
        if (journalCap <= 0L) {
            return 0.0F;
        }
        int entries = Math.max(0, journalEntries.applyAsInt(passive.journalId()));
        // Example: step 5 and max bonus 4 give a cap of 20. Ten entries give a fill of 0.5, so
        // level 3 at 2 percent per level yields 3 * 2 * 0.5 = 3 percent; entries above the cap
        // still fill at most 1.
        float journalFill = Math.min(1.0F, (float) entries / (float) journalCap);
        float percent = level * percentPerLevel();
        // 乘法：日志空时智慧为 0，日志填满时回到线性满额
        return percent * journalFill;
    }

    public static float percentPerLevel() {
        return Math.max(0, IdentityConnections.rules().wisdomPercent().getAsInt());
    }

    /**
     * 基础值与额外值（负数按 0）相加，结果封顶于 Integer.MAX_VALUE。
     */
    public static int totalWithBonus(int base, int bonus) {
        // Example: a base of -5 and a bonus of 7 give 7; Integer.MAX_VALUE plus 1 stays at
        // Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, (long) Math.max(0, base) + Math.max(0, bonus));
    }

    public static int bonusAmount(ServerPlayer player, int base) {
        if (base <= 0) {
            return 0;
        }
        IdentityData identity = player.getData(IdentityData.DATA);
        float percent = totalBonusPercent(identity::getProfessionProficiency, identity::getJournalCount);
        if (percent <= 0.0F) {
            return 0;
        }
        // Example: a base of 50 at 3 percent gives a raw value of 1.5, so the result is 1 or,
        // about half the time, 2; on average it equals the raw value.
        double raw = (double) base * percent / 100.0D;
        // Very large products are capped here, before the int cast could wrap.
        if (raw >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        // 小数部分按概率向上取整
        int amount = (int) raw;
        if (player.getRandom().nextFloat() < raw - amount) {
            amount++;
        }
        return amount;
    }
}
