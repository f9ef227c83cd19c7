/*
 * Immutable record of a skill change already committed on the server, which SkillStateService
 * hands to SkillNotifications.
 */
package com.dalbenia.edenpower.impl.core.skill;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

/** 已经提交给服务端的技能事实。 */
public record SkillChange(
        ServerPlayer player,
        String skillId,
        Kind kind,
        int oldLevel,
        int newLevel,
        boolean enabled) {

    public enum Kind {
        LEVEL,
        TOGGLE,
        PURCHASE,
        REFUND
    }

    /**
     * Rejects null parts, blank ids and negative levels, so every instance carries a real id and
     * levels of zero or more.
     */
    public SkillChange {
        Objects.requireNonNull(player, "玩家不能为空");
        Objects.requireNonNull(skillId, "技能标识不能为空");
        Objects.requireNonNull(kind, "事实类型不能为空");
        if (skillId.isBlank() || oldLevel < 0 || newLevel < 0) {
            throw new IllegalArgumentException("技能提交事实无效");
        }
    }
}
