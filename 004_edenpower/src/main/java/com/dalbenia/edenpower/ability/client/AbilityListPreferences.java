/*
 * Holds the single installed source of local list preferences. Filter bundles the main sorting
 * category, a category name, the maxed and disabled toggles, the sort direction and an optional
 * comparator, all read by AbilityLists. install() may run only once, and source() throws until it
 * has.
 */
package com.dalbenia.edenpower.ability.client;

import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.core.skill.SkillView;

import java.util.Comparator;
import java.util.Objects;

/** 能力列表的本机偏好来源。 */
public final class AbilityListPreferences {
    public record Filter(Enums.SortingCategory main, String category, boolean showMaxed, boolean showDisabled,
                         boolean descending, Comparator<SkillView> comparator) {}

    public interface Source {
        Filter filter();
    }

    private static volatile Source source;

    private AbilityListPreferences() {}

    public static synchronized void install(Source value) {
        Objects.requireNonNull(value);
        if (source != null) {
            throw new IllegalStateException("能力页面偏好已装配");
        }
        source = value;
    }

    public static Source source() {
        if (source == null) {
            throw new IllegalStateException("能力页面偏好尚未装配");
        }
        return source;
    }
}
