/*
 * Holds one immutable skill definition behind SkillView. The public constructors check their input
 * and copy it, and the getters hand back the stored values. Purchase, refund, visibility, level
 * requirement and skill references are all read from the SkillConfiguration. withReferences and
 * withOwner return the same instance when nothing would change. Otherwise they build a copy
 * through the private constructor, and that copy shares the lists and map that were already
 * copied.
 */
package com.dalbenia.edenpower.impl.server.model;

import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.Modifier;
import com.dalbenia.edenpower.impl.definition.SkillConfiguration;
import com.dalbenia.edenpower.impl.definition.ValueSet;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 技能定义。
 */
public final class Skill implements SkillView {
    private final boolean active;
    private final String id;
    private final com.dalbenia.edenpower.impl.definition.SkillOwner owner;
    private final int maximumLevel;
    private final List<Integer> prices;
    private final Enums.SkillType type;
    private final String category;
    private final String icon;
    private final String displayName;
    private final String description;
    private final List<Modifier> modifiers;
    private final Map<String, ValueSet> customValues;
    private final SkillConfiguration config;

    /**
     * Delegates to the full constructor with the owner fixed to ABILITY, so every check and copy
     * happens there.
     */
    public Skill(boolean active,
                 String id,
                 int maximumLevel,
                 List<Integer> prices,
                 Enums.SkillType type,
                 String category,
                 String icon,
                 String displayName,
                 String description,
                 List<Modifier> modifiers,
                 Map<String, ValueSet> customValues,
                 SkillConfiguration config) {
        this(active, id, maximumLevel, prices, type, category, icon, displayName, description,
                modifiers, customValues, config, com.dalbenia.edenpower.impl.definition.SkillOwner.ABILITY);
    }

    public Skill(boolean active,
                 String id,
                 int maximumLevel,
                 List<Integer> prices,
                 Enums.SkillType type,
                 String category,
                 String icon,
                 String displayName,
                 String description,
                 List<Modifier> modifiers,
                 Map<String, ValueSet> customValues,
                 SkillConfiguration config,
                 com.dalbenia.edenpower.impl.definition.SkillOwner owner) {
        // The null and blank check must come before lowercasing, or a null id would fail with a
        // NullPointerException instead of this message.
        if (id == null || id.isBlank()) throw new IllegalArgumentException("技能标识不能为空");
        // Zero is accepted as a maximum level; nothing checks it against the number of prices.
        if (maximumLevel < 0) throw new IllegalArgumentException("技能等级上限不能为负数");
        this.active = active;
        // Locale.ROOT keeps lowercasing the same whatever the default locale is, so "ID" always
        // becomes "id". SkillDataRegistry lowercases prefab ids the same way, and bind relies on
        // that to match them.
        this.id = id.toLowerCase(java.util.Locale.ROOT);
        this.owner = Objects.requireNonNull(owner, "技能归属不能为空");
        this.maximumLevel = maximumLevel;
        // List.copyOf rejects null elements, so a null price fails here, before the negative check
        // would try to unbox it.
        this.prices = prices == null ? List.of() : List.copyOf(prices);
        if (this.prices.stream().anyMatch(p -> p < 0)) throw new IllegalArgumentException("价格不能为负数");
        this.type = Objects.requireNonNull(type);
        this.category = Objects.requireNonNull(category);
        this.icon = Objects.requireNonNull(icon);
        this.displayName = Objects.requireNonNull(displayName);
        this.description = Objects.requireNonNull(description);
        this.modifiers = modifiers == null ? List.of() : List.copyOf(modifiers);
        // Copying into a LinkedHashMap keeps the source map's iteration order and allows null
        // values, which Map.copyOf would reject; only the unmodifiable wrapper is exposed.
        this.customValues = customValues == null
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(customValues));
        // A missing configuration becomes a default SkillConfiguration, so the delegating getters
        // never see null.
        this.config = config == null ? new SkillConfiguration() : config;
    }

    /**
     * Skips validation because the source already passed it, and reuses its immutable lists and
     * map instead of copying them again.
     */
    private Skill(Skill source,
                  SkillConfiguration config,
                  com.dalbenia.edenpower.impl.definition.SkillOwner owner) {
        this.active = source.active;
        this.id = source.id;
        this.owner = Objects.requireNonNull(owner);
        this.maximumLevel = source.maximumLevel;
        this.prices = source.prices;
        this.type = source.type;
        this.category = source.category;
        this.icon = source.icon;
        this.displayName = source.displayName;
        this.description = source.description;
        this.modifiers = source.modifiers;
        this.customValues = source.customValues;
        this.config = config;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public com.dalbenia.edenpower.impl.definition.SkillOwner getOwner() {
        return owner;
    }

    @Override
    public int getMaximumLevel() {
        return maximumLevel;
    }

    @Override
    public List<Integer> getPrices() {
        return prices;
    }

    @Override
    public int getPrice(int level) {
        // Levels are 1-based and do not consult maximumLevel. With prices [10, 20], level 1 gives
        // 10, while level 0, a negative level or level 3 gives Integer.MAX_VALUE, a price nothing
        // can meet.
        return level > 0 && level <= prices.size() ? prices.get(level - 1) : Integer.MAX_VALUE;
    }

    @Override
    public Enums.SkillType getType() {
        return type;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public boolean isPurchasable() {
        return config.purchasable();
    }

    @Override
    public boolean isRefundable() {
        return config.refundable();
    }

    @Override
    public boolean isVisible() {
        return config.visible();
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Map<String, ValueSet> getValues() {
        return customValues;
    }

    @Override
    public ValueSet getValueSet(String key) {
        return customValues.get(key);
    }

    @Override
    public List<Modifier> getModifiers() {
        return modifiers;
    }

    public SkillConfiguration configuration() {
        return config;
    }

    @Override
    public int getRequiredLevel() {
        return config.levelRequirement();
    }

    @Override
    public boolean isSkillIncompatible(String id) {
        // Matches by exact string equality; the given id is not lowercased here.
        return config.incompatibleSkills().contains(id);
    }

    @Override
    public List<String> getRawIncompatibilities() {
        return config.incompatibleSkills();
    }

    @Override
    public List<String> getRawPrerequisites() {
        return config.skillPrerequisites();
    }

    @Override
    public List<String> getIncompatibilities(List<String> owned) {
        // Returns the owned ids that this skill lists as incompatible, in the order of owned. For
        // example, owned [a, b, c] with incompatible [c, a] gives [a, c]. The early return skips
        // the stream when either side is empty.
        if (config.incompatibleSkills().isEmpty() || owned.isEmpty()) return List.of();
        return owned.stream().filter(config.incompatibleSkills()::contains).toList();
    }

    @Override
    public List<String> getPrerequisites(List<String> owned) {
        if (config.skillPrerequisites().isEmpty()) return List.of();
        // Returns the prerequisites still missing from owned, in configuration order. For example,
        // prerequisites [x, y] with owned [y] give [x]; an empty result means every prerequisite
        // is met.
        return config.skillPrerequisites().stream().filter(id -> !owned.contains(id)).toList();
    }

    public Skill withReferences(List<String> incompatible, List<String> prerequisites) {
        var updated = config.withReferences(incompatible, prerequisites);
        // Returns this same instance when the configuration is equal, so callers can tell by
        // identity that nothing changed.
        if (updated.equals(config)) return this;
        return new Skill(this, updated, owner);
    }

    public Skill withOwner(com.dalbenia.edenpower.impl.definition.SkillOwner owner) {
        // Compares the owners by identity and returns this same instance when they match.
        if (this.owner == owner) return this;
        return new Skill(this, config, owner);
    }
}
