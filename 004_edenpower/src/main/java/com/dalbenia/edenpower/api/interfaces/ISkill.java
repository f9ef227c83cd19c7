/*
 * Contract for a single skill definition: display data, per-level prices, purchase and refund
 * rules, value sets and modifiers, and links to other skills through incompatibility and
 * prerequisite lists. Purchase and refund checks take a SkillContext. A bulk purchase check
 * reports a BulkPurchaseResult, while a bulk refund check returns an int. Raw incompatibility and
 * prerequisite lists sit beside variants that take the full list of skill IDs.
 */
package com.dalbenia.edenpower.api.interfaces;

import com.dalbenia.edenpower.api.Enums;
import com.dalbenia.edenpower.api.records.BulkPurchaseResult;
import com.dalbenia.edenpower.api.records.Modifier;
import com.dalbenia.edenpower.api.records.SkillContext;
import com.dalbenia.edenpower.api.records.ValueSet;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public interface ISkill {
    @NotNull
    String getID();
    int getMaximumLevel();
    @NotNull
    List<Integer> getPrices();
    int getPrice(int level);
    Enums.SkillType getType();
    String getCategory();
    boolean isPurchasable();
    boolean isRefundable();
    boolean isVisible();
    @NotNull
    String getIcon();
    @NotNull
    String getDisplayName();
    @NotNull
    String getDescription();
    @NotNull
    Map<String, ValueSet> getValues();
    @Nullable
    ValueSet getValueSet(@NotNull String id);
    List<Modifier> getModifiers();
    boolean canBuy(@NotNull SkillContext pd, boolean force);
    boolean canRefund(@NotNull SkillContext pd);
    @NotNull
    BulkPurchaseResult checkBulkBuy(@NotNull SkillContext pd, boolean force);
    int checkBulkRefund(@NotNull SkillContext pd);
    int getRequiredLevel();
    boolean isSkillIncompatible(@NotNull String skillID);
    @NotNull
    List<String> getRawIncompatibilities();
    void addIncompatibility(@NotNull String skillID);
    void removeIncompatibility(@NotNull String skillID);
    @NotNull
    List<String> getIncompatibilities(@NotNull List<String> allSkills);
    @NotNull
    List<String> getRawPrerequisites();
    @NotNull
    List<String> getPrerequisites(@NotNull List<String> allSkills);
    void removePrerequisite(@NotNull String skillID);
    /**
     * Passes when the skill needs level 1 or less, when level is -1, or when level reaches the
     * requirement. For a requirement of 5, level 3 fails, while level 5 and -1 both pass.
     */
    default boolean meetsLevelRequirement(int level) {
        return getRequiredLevel() <= 1 || level == -1 || level >= getRequiredLevel();
    }

    boolean isAvailable(@NotNull SkillContext pd);
}
