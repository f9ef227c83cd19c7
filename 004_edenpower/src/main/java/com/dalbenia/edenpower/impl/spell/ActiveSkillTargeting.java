package com.dalbenia.edenpower.impl.spell;

/**
 * 主动技能的选目标逻辑模式。
 */
public enum ActiveSkillTargeting {
    /** 自由技能：不要求锁定实体。 */
    FREE,
    /** 定向技能：必须锁定一个实体。 */
    TARGETED
}
