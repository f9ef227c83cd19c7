/*
 * Immutable description of an identity: ID, icon item, display name, description, a list of XP
 * bonuses and an optional passive. The bonus list is copied at construction, so later changes to
 * the caller's list do not reach it, and List.copyOf rejects null elements. Bonus XP combines a
 * bonus's own amount with the passive's journal-based bonus.
 */
package com.dalbenia.edenpower.api.model;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Identity {

    private final String id;

    private final Item icon;

    private final String displayName;

    private final String description;

    private final List<IdentityBonus> bonuses;

    @Nullable
    private final IdentityPassive passive;

    public Identity(@NotNull String id, @NotNull Item icon, @NotNull String displayName, @NotNull String description, @NotNull List<IdentityBonus> bonuses) {
        this(id, icon, displayName, description, bonuses, null);
    }

    public Identity(@NotNull String id, @NotNull Item icon, @NotNull String displayName, @NotNull String description, @NotNull List<IdentityBonus> bonuses, @Nullable IdentityPassive passive) {
        this.id = id;
        this.icon = icon;
        this.displayName = displayName;
        this.description = description;
        this.bonuses = List.copyOf(bonuses);
        this.passive = passive;
    }

    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public ItemStack iconStack() {
        return new ItemStack(icon);
    }

    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    @NotNull
    public String getDescription() {
        return description;
    }

    @NotNull
    public List<IdentityBonus> getBonuses() {
        return bonuses;
    }

    @Nullable
    public IdentityPassive getPassive() {
        return passive;
    }

    /**
     * Adds the passive's journal bonus to the bonus's clamped amount. With no passive the result
     * is just extraXp. An amount of 3 plus a passive bonus of 2 gives 5.
     */
    public int effectiveBonusXp(@NotNull IdentityBonus bonus, int journalCount) {
        int xp = bonus.extraXp();
        if (passive != null) {
            xp += passive.bonusFor(journalCount);
        }
        return xp;
    }
}
