/*
 * Immutable definition of one skill: its identity, level cap, prices, type, display strings, and
 * optional modifiers, named value tables, behavior and configuration. The compact constructor
 * copies prices, modifiers and customValues into unmodifiable collections, so later changes to the
 * caller's collections do not show through. A null collection stays null; it does not become
 * empty. The accessors return the components unchanged and only add nullability annotations.
 */
package com.dalbenia.edenpower.impl.definition;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.Enums;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record SkillPrefab(
        boolean active,
        @NotNull String id,
        int maximumLevel,
        @NotNull List<Integer> prices,
        @NotNull Enums.SkillType type,
        @NotNull String category,
        @NotNull String icon,
        @NotNull String displayName,
        @NotNull String description,
        @Nullable List<Modifier> modifiers,
        @Nullable Map<String, ValueSet> customValues,
        @Nullable SkillBehavior behavior,
        @Nullable SkillConfiguration config
) {
    public SkillPrefab {
        // List.copyOf and Map.copyOf throw NullPointerException on null elements, keys or values,
        // so every entry must be non-null.
        prices = prices == null ? null : List.copyOf(prices);
        modifiers = modifiers == null ? null : List.copyOf(modifiers);
        customValues = customValues == null ? null : Map.copyOf(customValues);
    }
    @Override
    @NotNull
    public String id() { return id; }
    @NotNull
    public List<Integer> prices() { return prices; }
    @Override
    @NotNull
    public Enums.SkillType type() { return type; }
    @NotNull
    public String category() { return category; }
    @NotNull
    public String icon() { return icon; }
    @NotNull
    public String displayName() { return displayName; }
    @NotNull
    public String description() { return description; }
    @Nullable
    public List<Modifier> modifiers() { return modifiers; }
    @Nullable
    public Map<String, ValueSet> customValues() { return customValues; }
    @Nullable
    public SkillBehavior behavior() { return behavior; }
    @Nullable
    public SkillConfiguration config() { return config; }
}
