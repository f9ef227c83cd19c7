/*
 * Holds the single client-side Source for skill-detail data: levels, SP, table version, skill
 * views, context and per-id enabled flags. install may succeed only once. source throws before it,
 * and a repeat install throws, so the installed source cannot be swapped later.
 */
package com.dalbenia.edenpower.progression.client;

import com.dalbenia.edenpower.impl.core.skill.SkillContext;
import com.dalbenia.edenpower.impl.core.skill.SkillView;

import java.util.Objects;

/**
 * 技能详情客户端投影入口。
 * 生产和界面只保存该源接口，实际实现仅装配一次。
 */
public final class SkillDetailState {
    /**
     * Volatile because source() reads it without synchronization.
     */
    private static volatile Source source;

    private SkillDetailState() { }

    public static synchronized void install(Source value) {
        Objects.requireNonNull(value);
        if (source != null) {
            throw new IllegalStateException("技能详情投影已装配");
        }
        source = value;
    }

    public static Source source() {
        if (source == null) {
            throw new IllegalStateException("技能详情投影尚未装配");
        }
        return source;
    }

    public interface Source {
        int getSkillLevel(String id);
        int getLvl();
        int getSP();
        int getSkillTableVersion();
        SkillView getSkill(String id);
        SkillContext getCurrentContext(String id);
        boolean isSkillEnabled(String id);
    }
}
