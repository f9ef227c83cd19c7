/*
 * Grants, revokes and advances unlock state for spell-owned skills on a player's SpellData. Every
 * public entry point checks for the server thread. Each raw id is first resolved through
 * definition, and all later work uses the skill's own ID as the key. Data changes are written at
 * once, while level facts, unlock and enable projections, the chat notice and mana or loadout
 * refreshes are handed to SpellProgressionEffects.afterCommit, each under its own label. The
 * progress methods move counters forward and go through unlock once a condition completes. If
 * progress changed but the skill did not unlock, they only schedule an unlock resync.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.core.ServerThreadAccess;
import com.dalbenia.edenpower.impl.core.skill.SkillProjection;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.core.skill.SkillValueLookup;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.SkillOwner;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.impl.spell.SpellFacts;
import com.dalbenia.edenpower.impl.spell.SpellProgressionEffects;
import com.dalbenia.edenpower.impl.spell.SpellProgressionSync;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * 法术技能解锁服务。
 */
public final class SpellUnlockService {
    private SpellUnlockService() {}

    /**
     * Returns null for a null or blank id, for an unknown skill, or for a skill whose owner is not
     * SPELL. The lookup is done in lower case with Locale.ROOT, so "Water_Conjuration" looks up
     * "water_conjuration".
     */
    static SkillView definition(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        SkillView skill = SkillValueLookup.serverSkill(id.toLowerCase(Locale.ROOT));
        return skill != null && skill.getOwner() == SkillOwner.SPELL ? skill : null;
    }

    public static boolean isUnlocked(ServerPlayer player, String id) {
        ServerThreadAccess.require(player);
        // Checks the resolved skill's ID, not the raw argument, so differently cased input reaches
        // the same record.
        SkillView skill = definition(id);
        return skill != null
                && player.getData(SpellData.DATA).isActiveSkillUnlocked(skill.getID());
    }

    public static boolean unlock(ServerPlayer player, String id) {
        if (player == null) {
            return false;
        }
        ServerThreadAccess.require(player);
        SkillView skill = definition(id);
        // A maximum level below 1 is refused here, because the clamp below would otherwise get a
        // lower bound of 1 that is greater than its upper bound.
        if (skill == null || skill.getMaximumLevel() < 1) {
            return false;
        }
        String key = skill.getID();
        SpellProgressionSync.Sink publishSpell = SpellProgressionSync.sink();
        SkillProjection.Sink publishSkills = SkillProjection.sink();
        SpellFacts.Sink publishFacts = SpellFacts.sink();
        SpellData data = player.getData(SpellData.DATA);
        // The old level is read before unlocking so the level fact published after commit
        // describes the real transition.
        int oldLevel = data.getSkillLevel(key);
        // A false result from unlockActiveSkill leaves the data untouched and schedules no
        // effects.
        if (!data.unlockActiveSkill(key)) {
            return false;
        }
        // The level is at least 1 and at most the skill's maximum, and an existing level inside
        // that range is kept. For example, an old level 0 with maximum 3 becomes 1, and an old
        // level 5 with maximum 3 becomes 3.
        int level = Math.clamp(Math.max(1, oldLevel), 1, skill.getMaximumLevel());
        data.setSkillEnabled(key, true);
        data.setSkillLevel(key, level);
        SpellProgressionEffects.afterCommit(player, key, "等级事实",
                () -> SkillStateService.get()
                .publishLevel(player, key, oldLevel, level));
        SpellProgressionEffects.afterCommit(player, key, "解锁投影",
                () -> syncUnlocks(player));
        SpellProgressionEffects.afterCommit(player, key, "启停投影",
                () -> publishSkills.enabled(player, key, true));
        // Shows a gold chat line, not an action-bar overlay, because the overlay flag is false.
        SpellProgressionEffects.afterCommit(player, key, "解锁提示", () -> player.displayClientMessage(
                Component.translatable("gui.eden_power.active_skill.unlocked",
                Component.translatable(skill.getDisplayName()))
                .withStyle(ChatFormatting.GOLD), false));
        SpellProgressionEffects.afterCommit(player, key, "装备事实",
                () -> publishFacts.loadoutChanged(player));
        return true;
    }

    /**
     * Clears the command lock on the canonical ID first, then delegates to unlock, which repeats
     * the definition and thread checks.
     */
    public static boolean unlockByCommand(ServerPlayer player, String id) {
        if (player == null) {
            return false;
        }
        ServerThreadAccess.require(player);
        SkillView skill = definition(id);
        if (skill == null || skill.getMaximumLevel() < 1) {
            return false;
        }
        SpellProgressionSync.Sink publishSpell = SpellProgressionSync.sink();
        SkillProjection.Sink publishSkills = SkillProjection.sink();
        SpellFacts.Sink publishFacts = SpellFacts.sink();
        player.getData(SpellData.DATA).clearActiveSkillCommandLock(skill.getID());
        return unlock(player, skill.getID());
    }

    /**
     * Unlike unlock, this has no maximum-level requirement. Lowercasing and the SPELL owner check
     * still apply through definition.
     */
    public static boolean lock(ServerPlayer player, String id) {
        if (player == null) {
            return false;
        }
        ServerThreadAccess.require(player);
        SkillView skill = definition(id);
        if (skill == null) {
            return false;
        }
        String key = skill.getID();
        SpellProgressionSync.Sink publishSpell = SpellProgressionSync.sink();
        SkillProjection.Sink publishSkills = SkillProjection.sink();
        SpellProgressionEffects.Sink publishEffects = SpellProgressionEffects.sink();
        SpellData data = player.getData(SpellData.DATA);
        // The return value comes only from lockActiveSkill. The skill is still disabled and all
        // four effects are still scheduled when nothing changed.
        boolean changed = data.lockActiveSkill(key);
        data.setSkillEnabled(key, false);
        // Scheduled first so a running execution of this skill is cancelled along with the lock.
        SpellProgressionEffects.afterCommit(player, key, "终止执行",
                () -> publishEffects.cancel(player, key));
        SpellProgressionEffects.afterCommit(player, key, "解锁投影",
                () -> syncUnlocks(player));
        SpellProgressionEffects.afterCommit(player, key, "启停投影",
                () -> publishSkills.enabled(player, key, false));
        SpellProgressionEffects.afterCommit(player, key, "法力派生",
                () -> publishEffects.refreshMana(player));
        return changed;
    }

    /**
     * Passes both the unlock set and the per-skill unlock progress from SpellData to the
     * progression sync sink.
     */
    public static void syncUnlocks(ServerPlayer player) {
        ServerThreadAccess.require(player);
        SpellData data = player.getData(SpellData.DATA);
        SpellProgressionSync.sink().unlocks(player, data.getActiveSkillUnlocks(),
                data.getActiveSkillUnlockProgress());
    }

    /** 推进解锁条件；满足后立即走统一解锁入口。 */
    public static boolean advanceUnlock(ServerPlayer player, String id) {
        return advanceUnlock(player, id, null);
    }

    /**
     * A null source uses the plain counter. A non-null source uses the unique variant, which is
     * keyed by that UUID.
     */
    public static boolean advanceUnlock(ServerPlayer player, String id, UUID source) {
        ServerThreadAccess.require(player);
        SkillView skill = definition(id);
        if (skill == null) {
            return false;
        }
        String key = skill.getID();
        SpellProgressionSync.Sink publishSpell = SpellProgressionSync.sink();
        SkillProjection.Sink publishSkills = SkillProjection.sink();
        SpellFacts.Sink publishFacts = SpellFacts.sink();
        SpellData data = player.getData(SpellData.DATA);
        int before = data.getActiveSkillUnlockProgress(key);
        boolean complete = source == null
                ? data.advanceActiveSkillUnlock(key)
                : data.advanceUniqueActiveSkillUnlock(key, source);
        // If the condition completes but unlock refuses, for example because the maximum level is
        // below 1, control falls through to the progress resync.
        if (complete && unlock(player, key)) {
            return true;
        }
        // Progress is compared before and after, so a call that leaves the counter as it was
        // schedules nothing.
        if (before != data.getActiveSkillUnlockProgress(key)) {
            SpellProgressionEffects.afterCommit(player, key, "条件进度",
                    () -> syncUnlocks(player));
        }
        return false;
    }

    /** 按历史总量推进解锁进度；已解锁时不做任何事。 */
    public static boolean advanceUnlockTo(ServerPlayer player, String id, int historicalTotal) {
        ServerThreadAccess.require(player);
        SkillView skill = definition(id);
        if (skill == null) {
            return false;
        }
        String key = skill.getID();
        SpellProgressionSync.Sink publishSpell = SpellProgressionSync.sink();
        SkillProjection.Sink publishSkills = SkillProjection.sink();
        SpellFacts.Sink publishFacts = SpellFacts.sink();
        SpellData data = player.getData(SpellData.DATA);
        // An unlocked skill returns false at once, before any progress is read or written.
        if (data.isActiveSkillUnlocked(key)) {
            return false;
        }
        int before = data.getActiveSkillUnlockProgress(key);
        // Progress is driven from an absolute total, not by a single step.
        boolean complete = data.advanceActiveSkillUnlockTo(key, historicalTotal);
        if (complete && unlock(player, key)) {
            return true;
        }
        if (before != data.getActiveSkillUnlockProgress(key)) {
            SpellProgressionEffects.afterCommit(player, key, "历史进度",
                    () -> syncUnlocks(player));
        }
        return false;
    }
}
