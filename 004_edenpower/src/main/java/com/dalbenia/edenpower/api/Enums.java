/*
 * Five nested enums used as plain constant sets. They carry no fields or behaviour, so any meaning
 * comes from the code that switches on them.
 */
package com.dalbenia.edenpower.api;

public class Enums {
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
        ALL, BOOKMARKS, IDENTITY, BESTIARY;
    }
}
