package com.dalbenia.edenpower;

/**
 * 全局常量类
 * <p>
 * 存放模组中通用的静态常量定义
 * </p>
 */
public class Constants {
    /**
     * 技能的最大等级限制
     */
    public static final int SKILL_MAX_LEVEL = 99;
}
