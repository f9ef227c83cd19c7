package com.dalbenia.edenpower.impl.server.active;

import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillStateAccess;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.server.model.Skill;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compares a player's stored skills with the loaded definitions and logs what no longer fits. It
 * only reports: the stored state stays as it is, so definitions that come back on a later reload
 * find it unchanged.
 */
@ApiStatus.Internal
public class DebugManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(DebugManager.class);

    /** 登录时检查：未装载的技能、超过上限的等级、未满足的前置和互斥的技能。 */
    public static void checkForInconsistencies(ServerPlayer player) {
        SkillStateAccess.View data = SkillStateService.get().view(player);
        List<String> owned = data.getOwnedSkillIds();
        for (String id : owned) {
            Skill skill = SkillCatalog.get().getSkill(id);
            if (skill == null) {
                LOGGER.warn("玩家 {} 持有未装载的技能 {}", player.getUUID(), id);
                continue;
            }
            int level = data.getSkillLevel(id);
            if (level > skill.getMaximumLevel()) {
                LOGGER.warn("玩家 {} 的技能 {} 等级 {} 超过上限 {}", player.getUUID(), id, level, skill.getMaximumLevel());
            }
            List<String> missing = skill.getPrerequisites(owned);
            if (!missing.isEmpty()) {
                LOGGER.warn("玩家 {} 的技能 {} 缺少前置技能 {}", player.getUUID(), id, missing);
            }
            List<String> conflicts = skill.getIncompatibilities(owned);
            if (!conflicts.isEmpty()) {
                LOGGER.warn("玩家 {} 的技能 {} 与已拥有的 {} 互斥", player.getUUID(), id, conflicts);
            }
        }
    }
}
