package com.dalbenia.edenpower.impl.client.tools;

import com.dalbenia.edenpower.impl.core.skill.SkillView;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

/**
 * Sort-mode descriptor.
 *
 * @param comparator the sort logic; may be {@code null}.
 * @param u          button texture U.
 * @param v          button texture V.
 * @param uHover     hover-state texture U.
 * @param vHover     hover-state texture V.
 */
public record SortType(String name, @Nullable Comparator<SkillView> comparator, int u, int v, int uHover, int vHover) {
    /** @return the sort logic; may be {@code null}. */
    @Override
    public @Nullable Comparator<SkillView> comparator() {
        // Overridden only to carry @Nullable, so callers must handle a missing comparator.
        return comparator;
    }
}
