/*
 * Read-only view of a skill definition: identity, owner, level cap and prices, display data,
 * per-key value tables and modifiers, and prerequisite and incompatibility lists. Only
 * meetsLevelRequirement has a body.
 */
package com.dalbenia.edenpower.impl.core.skill;

import com.dalbenia.edenpower.impl.definition.Modifier;
import com.dalbenia.edenpower.impl.definition.SkillOwner;
import com.dalbenia.edenpower.impl.definition.ValueSet;

import java.util.List;
import java.util.Map;

public interface SkillView {
    String getID();

    SkillOwner getOwner();

    int getMaximumLevel();

    List<Integer> getPrices();

    int getPrice(int level);

    Enums.SkillType getType();

    String getCategory();

    boolean isPurchasable();

    boolean isRefundable();

    boolean isVisible();

    String getIcon();

    String getDisplayName();

    String getDescription();

    Map<String, ValueSet> getValues();

    ValueSet getValueSet(String key);

    List<Modifier> getModifiers();

    int getRequiredLevel();

    boolean isSkillIncompatible(String skillId);

    List<String> getRawIncompatibilities();

    List<String> getIncompatibilities(List<String> ids);

    List<String> getRawPrerequisites();

    List<String> getPrerequisites(List<String> ids);

    default boolean meetsLevelRequirement(int playerLevel) {
        // A required level of 1 or less always passes, and a playerLevel of -1 skips the check;
        // required 10 passes at 10 or -1 but fails at 9.
        return getRequiredLevel() <= 1 || playerLevel == -1 || playerLevel >= getRequiredLevel();
    }
}
