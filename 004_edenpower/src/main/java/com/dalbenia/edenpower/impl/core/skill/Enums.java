/*
 * Groups the skill module's enum constants: skill types, reset scopes, tooltip modes, sort
 * direction and sort categories, with no logic of their own.
 */
package com.dalbenia.edenpower.impl.core.skill;

public final class Enums {
    private Enums() {}

    public enum SkillType {
        GENERIC,
        CUSTOM,
        IMMUTABLE
    }

    public enum ResetType {
        ALL,
        METADATA,
        SKILLS,
        LIMITS,
        STATS,
        IDENTITY,
        SHUTDOWN
    }

    public enum TooltipType {
        REFUND,
        PURCHASE
    }

    public enum SortingDirection {
        ASCENDING,
        DESCENDING
    }

    public enum SortingCategory {
        ALL,
        BOOKMARKS,
        IDENTITY,
        BESTIARY
    }
}
