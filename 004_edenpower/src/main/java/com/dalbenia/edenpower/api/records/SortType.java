/*
 * Pairs a sort name and an optional skill comparator with u/v coordinates for a button's normal
 * and hover states.
 */
package com.dalbenia.edenpower.api.records;

import com.dalbenia.edenpower.api.interfaces.ISkill;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

/**
 * 排序类型定义
 */
public record SortType(
        String name,
        @Nullable Comparator<ISkill> comparator,
        int u, int v,           // 默认状态
        int uHover, int vHover  // 悬停状态
) {
    @Nullable
    @Override
    public Comparator<ISkill> comparator() { return comparator; }
}
