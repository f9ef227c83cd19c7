/*
 * Exposes one catalog skill through the public ISkill interface. Getters pass straight through,
 * while value sets and modifiers are copied into API records on each call, with enums mapped by
 * constant name. Purchase and refund checks convert the API context into the internal SkillContext
 * and hand off to SkillQueries. The reference editors never touch the wrapped skill. Each one
 * reads the catalog's current copy, builds new lists and registers a replacement, so successive
 * edits build on one another.
 */
package com.dalbenia.edenpower.impl.core.skill;

import com.dalbenia.edenpower.api.interfaces.ISkill;
import com.dalbenia.edenpower.api.records.Modifier;
import com.dalbenia.edenpower.api.records.ValueSet;
import com.dalbenia.edenpower.impl.ability.AbilityTransactions;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.progression.SkillQueries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.jetbrains.annotations.NotNull;

/**
 * The public API's ISkill over one catalog skill; the rules are SkillQueries'. force lets a
 * purchase pass while the purchase system is off.
 */
public record SkillViewAdapter(SkillView skill) implements ISkill {
    public @NotNull String getID() { return skill.getID(); }
    public int getMaximumLevel() { return skill.getMaximumLevel(); }
    public @NotNull List<Integer> getPrices() { return skill.getPrices(); }
    public int getPrice(int level) { return skill.getPrice(level); }
    /**
     * Enum.valueOf throws IllegalArgumentException when the internal type's name has no API
     * constant.
     */
    public com.dalbenia.edenpower.api.Enums.SkillType getType() { return com.dalbenia.edenpower.api.Enums.SkillType.valueOf(skill.getType().name()); }
    public String getCategory() { return skill.getCategory(); }
    public boolean isPurchasable() { return skill.isPurchasable(); }
    public boolean isRefundable() { return skill.isRefundable(); }
    public boolean isVisible() { return skill.isVisible(); }
    public @NotNull String getIcon() { return skill.getIcon(); }
    public @NotNull String getDisplayName() { return skill.getDisplayName(); }
    public @NotNull String getDescription() { return skill.getDescription(); }

    public @NotNull Map<String, ValueSet> getValues() {
        // A new map on each call: it keeps the iteration order of the source map, and edits to it
        // do not reach the skill.
        Map<String, ValueSet> values = new LinkedHashMap<>();
        skill.getValues().forEach((key, value) -> values.put(key, new ValueSet(value.values(), value.unit())));
        return values;
    }

    public ValueSet getValueSet(@NotNull String id) {
        var value = skill.getValueSet(id);
        // Null when the skill has no value set under this id.
        return value == null ? null : new ValueSet(value.values(), value.unit());
    }

    public List<Modifier> getModifiers() {
        // Each internal modifier becomes an API record, with its operation mapped by name as
        // above.
        return skill.getModifiers().stream().map(m -> new Modifier(m.attribute(),
                AttributeModifier.Operation.valueOf(m.operation().name()), m.values(), m.unit())).toList();
    }

    private static SkillContext context(com.dalbenia.edenpower.api.records.SkillContext pd) {
        // Field-by-field copy of level, player level, skill points and owned ids.
        return new SkillContext(pd.skillLvl(), pd.playerLvl(), pd.playerSP(), pd.ownedSkillIds());
    }

    public boolean canBuy(@NotNull com.dalbenia.edenpower.api.records.SkillContext pd, boolean force) {
        // AbilityTransactions.rules() is read on every call, so a change to the purchase setting
        // applies at once.
        return SkillQueries.canBuy(skill, context(pd), force || AbilityTransactions.rules().purchaseEnabled());
    }

    public boolean canRefund(@NotNull com.dalbenia.edenpower.api.records.SkillContext pd) { return SkillQueries.canRefund(skill, context(pd)); }

    public @NotNull com.dalbenia.edenpower.api.records.BulkPurchaseResult checkBulkBuy(@NotNull com.dalbenia.edenpower.api.records.SkillContext pd, boolean force) {
        // The internal BulkPurchaseResult of this package is converted into the API record of the
        // same name.
        BulkPurchaseResult result = SkillQueries.buy(skill, context(pd), force || AbilityTransactions.rules().purchaseEnabled());
        return new com.dalbenia.edenpower.api.records.BulkPurchaseResult(result.levelToAdd(), result.spToWithdraw());
    }

    public int checkBulkRefund(@NotNull com.dalbenia.edenpower.api.records.SkillContext pd) { return SkillQueries.refund(skill, context(pd)); }
    public boolean isAvailable(@NotNull com.dalbenia.edenpower.api.records.SkillContext pd) { return SkillQueries.available(skill, context(pd)); }
    public int getRequiredLevel() { return skill.getRequiredLevel(); }
    public boolean isSkillIncompatible(@NotNull String skillID) { return skill.isSkillIncompatible(skillID); }
    public @NotNull List<String> getRawIncompatibilities() { return skill.getRawIncompatibilities(); }
    public @NotNull List<String> getIncompatibilities(@NotNull List<String> allSkills) { return skill.getIncompatibilities(allSkills); }
    public @NotNull List<String> getRawPrerequisites() { return skill.getRawPrerequisites(); }
    public @NotNull List<String> getPrerequisites(@NotNull List<String> allSkills) { return skill.getPrerequisites(allSkills); }

    /**
     * Definitions are immutable: a change publishes a new copy of this skill in the catalog, and
     * the next change starts from that copy.
     */
    public void addIncompatibility(@NotNull String skillID) {
        // Copies from current() rather than the wrapped skill, so additions made earlier are kept.
        List<String> incompatible = new ArrayList<>(current().getRawIncompatibilities());
        // Adding an id that is already present leaves one entry, but the skill is still registered
        // again.
        if (!incompatible.contains(skillID)) incompatible.add(skillID);
        references(incompatible, current().getRawPrerequisites());
    }

    public void removeIncompatibility(@NotNull String skillID) {
        // Removes every occurrence of the id; an absent id re-registers the list unchanged.
        references(current().getRawIncompatibilities().stream().filter(id -> !id.equals(skillID)).toList(), current().getRawPrerequisites());
    }

    public void removePrerequisite(@NotNull String skillID) {
        // Incompatibilities are passed through unchanged, and only the prerequisites are filtered.
        references(current().getRawIncompatibilities(), current().getRawPrerequisites().stream().filter(id -> !id.equals(skillID)).toList());
    }

    private void references(List<String> incompatible, List<String> prerequisites) {
        // current() is read again here, so the replacement is the latest registered copy with the
        // given lists swapped in.
        SkillCatalog.get().registerSkill(current().withReferences(incompatible, prerequisites));
    }

    /** The catalog's copy of this skill, which an earlier change may have replaced; this one if none is registered. */
    private Skill current() {
        Skill registered = SkillCatalog.get().getSkill(getID());
        // The cast requires that the wrapped view is a Skill whenever the catalog has none
        // registered under this id; otherwise it throws ClassCastException.
        return registered != null ? registered : (Skill) skill;
    }
}
