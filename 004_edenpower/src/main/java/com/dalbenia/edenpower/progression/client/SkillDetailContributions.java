/*
 * Holds a list of skill-detail content contributions that is installed once, and picks the single
 * contribution that accepts a given skill. install must run before any forSkill call, and a second
 * install or an early lookup throws. Content's defaults describe a contribution that adds nothing,
 * so an implementation overrides only the hooks it needs. A skill that no contribution accepts
 * falls back to PLAIN.
 */
package com.dalbenia.edenpower.progression.client;

import com.dalbenia.edenpower.impl.core.skill.SkillView;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;

/**
 * 技能详情的内容贡献门面。
 * 导航和界面只依赖本协议；具体技能或能力贡献由组合层装配。
 */
public final class SkillDetailContributions {
    /**
     * Stays null until install. It is volatile so that lookups, which do not take the lock, see
     * the installed immutable copy.
     */
    private static volatile java.util.List<Content> contents;
    public interface Content {
        boolean accepts(SkillView skill);
        default List<Component> allocation(SkillView skill, int available) { return null; }
        default String description(SkillView skill, int level, String key) { return null; }
        default String computed(SkillView skill, int level, String key) { return key; }
        default boolean omitValue(String key) { return false; }

        default String valueText(SkillView skill, String valueKey, float value) { return null; }

        default boolean locked(SkillView skill) { return false; }

        default Component condition(SkillView skill) { return null; }

        default List<Component> maskAllocation(int available) { return List.of(); }

        default List<Component> lockedActions() { return List.of(); }

        default List<Component> lockedActions(SkillView skill) { return lockedActions(); }

        /** 锁定态由具体贡献关闭启用开关，同一技能不能靠装配顺序竞争。 */
        default boolean hideEnabledToggle(SkillView skill) { return false; }

        default Object snapshot() { return this; }
    }

    private SkillDetailContributions() { }

    public static synchronized void install(List<Content> values) {
        Objects.requireNonNull(values);
        if (contents != null) {
            throw new IllegalStateException("技能详情贡献已装配");
        }
        // List.copyOf detaches the stored list from the caller's list and rejects null elements.
        contents = List.copyOf(values);
    }

    public static Content forSkill(SkillView skill) {
        if (contents == null) {
            throw new IllegalStateException("技能详情贡献尚未装配");
        }
        Content found = null;
        // Scans every contribution instead of stopping at the first match, so two contributions
        // accepting the same skill fail loudly rather than depending on list order.
        for (Content candidate : contents) {
            if (candidate.accepts(skill)) {
                if (found != null) {
                    throw new IllegalStateException("技能详情贡献重复：" + skill.getID());
                }
                found = candidate;
            }
        }
        return found == null ? PLAIN : found;
    }

    /**
     * Accepts nothing and keeps every default; for example, computed returns the key unchanged and
     * lockedActions returns an empty list.
     */
    private static final Content PLAIN = new Content() {
        @Override public boolean accepts(SkillView skill) { return false; }
    };
}
