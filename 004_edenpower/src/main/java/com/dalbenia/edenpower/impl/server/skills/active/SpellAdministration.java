/*
 * Applies an administrative change to one spell's level or proficiency, or resets it, on the
 * server thread. change validates the id and value, computes the next state through
 * ActiveSkillProgress, writes proficiency and level into SpellData and adjusts lock and enable
 * flags. It builds the Result from the written values, then queues follow-up work through
 * SpellProgressionEffects.afterCommit: effect cleanup, level publication, unlock and enable
 * projection, mana refresh, proficiency projection, and for a new unlock a message and loadout
 * update. Refusals return before any data is written.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.core.ServerThreadAccess;
import com.dalbenia.edenpower.impl.core.skill.SkillProjection;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.impl.spell.SpellFacts;
import com.dalbenia.edenpower.impl.spell.SpellProgressionEffects;
import com.dalbenia.edenpower.impl.spell.SpellProgressionSync;
import com.dalbenia.edenpower.spell.SpellManaGrowth;

import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * 管理操作修改法术等级与熟练度的事务。
 */
public final class SpellAdministration {
    public enum Field {LEVEL, PROFICIENCY}

    public enum Status {APPLIED, UNKNOWN, LEVEL_OUT_OF_RANGE, NOT_UNLOCKED, INVALID_VALUE}

    /** 事务结束后供入口线程使用的稳定结果。 */
    public record Result(Status status, String displayName, int maximum, int before, int level,
                         int proficiency, int manaDelta) {
    }

    private SpellAdministration() {
    }

    /**
     * 提交法术等级或熟练度；设定等级为零时锁定并禁用该法术。
     */
    public static Result change(ServerPlayer player, String id, Field field,
                                boolean reset, int value) {
        ServerThreadAccess.require(player);
        Objects.requireNonNull(field);
        SkillView skill = SpellUnlockService.definition(id);
        // An unknown id or a maximum below one refuses with maximum 0.
        if (skill == null || skill.getMaximumLevel() < 1) return refused(Status.UNKNOWN, 0);
        // The usable maximum is capped at 99; e.g. a definition maximum of 150 gives 99.
        int maximum = Math.min(99, skill.getMaximumLevel());
        // A reset ignores value, so a negative value is refused only when not resetting.
        if (!reset && value < 0) return refused(Status.INVALID_VALUE, maximum);
        if (!reset && field == Field.LEVEL && value > maximum) {
            return refused(Status.LEVEL_OUT_OF_RANGE, maximum);
        }
        String key = skill.getID();
        var data = player.getData(SpellData.DATA);
        int before = data.getSkillLevel(key);
        boolean unlocked = data.isActiveSkillUnlocked(key);
        // Proficiency can only be set on an unlocked spell whose current level lies in 1..maximum.
        if (!reset && field == Field.PROFICIENCY
                && (!unlocked || before <= 0 || before > maximum)) {
            return refused(Status.NOT_UNLOCKED, maximum);
        }
        // Reset takes priority, then a level set, then a proficiency change.
        ActiveSkillProgress.State next = reset ? ActiveSkillProgress.reset(unlocked)
                : field == Field.LEVEL ? ActiveSkillProgress.setLevel(value, maximum)
                : ActiveSkillProgress.proficiency(before, maximum, value);
        // Sinks are taken before any data write and are used by the queued callbacks below.
        var effects = SpellProgressionEffects.sink();
        var projection = SpellProgressionSync.sink();
        var levels = SkillProjection.sink();
        var facts = SpellFacts.sink();
        boolean setLevel = !reset && field == Field.LEVEL;
        data.setActiveSkillProficiency(key, next.proficiency());
        data.setSkillLevel(key, next.level());
        boolean newlyUnlocked = false;
        // Level 0 locks and disables; a positive level clears the command lock and unlocks,
        // enabling only if the unlock is new, so a spell that was unlocked but disabled stays
        // disabled.
        if (setLevel) {
            if (next.level() == 0) {
                data.lockActiveSkill(key);
                data.setSkillEnabled(key, false);
            } else {
                data.clearActiveSkillCommandLock(key);
                newlyUnlocked = data.unlockActiveSkill(key);
                if (newlyUnlocked) data.setSkillEnabled(key, true);
            }
        } else if (next.level() == 0) {
            data.setSkillEnabled(key, true);
        }
        // Read after all flag writes so the enable projection carries the final value.
        boolean enabled = data.isSkillEnabled(key);
        // manaDelta is the bonus after minus the bonus before, each with its own unlocked flag;
        // e.g. unlocking at level 3 from level 0 gives bonus(true, 3) - bonus(false, 0).
        var result = new Result(Status.APPLIED, skill.getDisplayName(), maximum, before,
                next.level(), next.proficiency(),
                SpellManaGrowth.bonus(data.isActiveSkillUnlocked(key), next.level())
                        - SpellManaGrowth.bonus(unlocked, before));
        SpellProgressionEffects.afterCommit(player, key, "管理执行清理", () -> effects.cancel(player, key));
        SpellProgressionEffects.afterCommit(player, key, "管理等级事实", () ->
                SkillStateService.get().publishLevel(player, key, before, next.level()));
        // Unlock and enable projections are queued only for level sets.
        if (setLevel) {
            SpellProgressionEffects.afterCommit(player, key, "管理解锁投影", () ->
                    SpellUnlockService.syncUnlocks(player));
            SpellProgressionEffects.afterCommit(player, key, "管理启停投影", () ->
                    levels.enabled(player, key, enabled));
        }
        SpellProgressionEffects.afterCommit(player, key, "管理法力派生", () -> effects.refreshMana(player));
        SpellProgressionEffects.afterCommit(player, key, "管理训练投影", () ->
                projection.proficiency(player, key, next.proficiency()));
        if (newlyUnlocked) {
            SpellProgressionEffects.afterCommit(player, key, "管理解锁提示", () ->
                    player.displayClientMessage(Component.translatable(
                            "gui.eden_power.active_skill.unlocked",
                            Component.translatable(skill.getDisplayName()))
                            .withStyle(ChatFormatting.GOLD), false));
            SpellProgressionEffects.afterCommit(player, key, "管理装备事实",
                    () -> facts.loadoutChanged(player));
        }
        return result;
    }

    /**
     * A refusal carries only the status and maximum; name and numbers are empty or zero.
     */
    private static Result refused(Status status, int maximum) {
        return new Result(status, "", maximum, 0, 0, 0, 0);
    }
}
