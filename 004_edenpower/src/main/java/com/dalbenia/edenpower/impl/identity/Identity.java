/*
 * Describes one selectable identity: its id, icon item, display text, list of XP bonuses and an
 * optional passive. effectiveBonusXp combines a bonus with the passive's journal-based extra.
 */
package com.dalbenia.edenpower.impl.identity;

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
		// List.copyOf makes the bonus list unmodifiable, and it rejects null elements.
		this.bonuses = List.copyOf(bonuses);
		this.passive = passive;
	}

	@NotNull
	public String getId() {
		return id;
	}

	@NotNull
	public ItemStack iconStack() {
		// Returns a new stack on each call, so callers can change it freely.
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
	 * Adds the bonus's clamped extraXp to the passive's bonus for the journal count. For example,
	 * extraXp 4 with a passive of step 5 and max 3, at 12 entries, gives 4 + 2 = 6. With no
	 * passive the result is the bonus alone.
	 */
	public int effectiveBonusXp(@NotNull IdentityBonus bonus, int journalCount) {
		int xp = bonus.extraXp();
		if (passive != null)
			xp += passive.bonusFor(journalCount);
		return xp;
	}
}
