/*
 * Holds optional per-skill settings in which null means "use the default": the three flags default
 * to true and the level requirement defaults to 0. The reference lists lose their duplicates, keep
 * first-seen order and are stored as unmodifiable copies, and a null list becomes an empty one.
 * withReferences returns the same instance when both given lists equal the stored ones; otherwise
 * it builds a new configuration that keeps the other settings.
 */
package com.dalbenia.edenpower.impl.definition;

import java.util.LinkedHashSet;
import java.util.List;

public final class SkillConfiguration {
    private final Integer levelRequirement;
    private final Boolean refundable;
    private final Boolean purchasable;
    private final Boolean visible;
    private final List<String> incompatibleSkills;
    private final List<String> skillPrerequisites;

    public SkillConfiguration() {
        this(null, null, null, null, null, null);
    }

    public SkillConfiguration(
            Integer levelRequirement,
            List<String> incompatibleSkills,
            List<String> skillPrerequisites,
            Boolean refundable,
            Boolean purchasable,
            Boolean visible) {
        this.levelRequirement = levelRequirement;
        this.refundable = refundable;
        this.purchasable = purchasable;
        this.visible = visible;
        this.incompatibleSkills = unique(incompatibleSkills);
        this.skillPrerequisites = unique(skillPrerequisites);
    }

    private static List<String> unique(List<String> values) {
        // For example, ["a", "b", "a"] becomes ["a", "b"]. List.copyOf throws NullPointerException
        // if any element is null.
        return values == null ? List.of() : List.copyOf(new LinkedHashSet<>(values));
    }

    public boolean refundable() {
        return refundable == null || refundable;
    }

    public boolean purchasable() {
        return purchasable == null || purchasable;
    }

    public boolean visible() {
        return visible == null || visible;
    }

    public int levelRequirement() {
        return levelRequirement == null ? 0 : levelRequirement;
    }

    public List<String> incompatibleSkills() {
        return incompatibleSkills;
    }

    public List<String> skillPrerequisites() {
        return skillPrerequisites;
    }

    public SkillConfiguration withReferences(List<String> incompatibleSkills, List<String> skillPrerequisites) {
        // The lists are compared as passed, before duplicates are removed. A list that contains
        // duplicates, or a null list, never matches, so those cases always produce a new instance.
        if (this.incompatibleSkills.equals(incompatibleSkills)
                && this.skillPrerequisites.equals(skillPrerequisites)) {
            return this;
        }
        return new SkillConfiguration(
                levelRequirement,
                incompatibleSkills,
                skillPrerequisites,
                refundable,
                purchasable,
                visible
        );
    }
}
