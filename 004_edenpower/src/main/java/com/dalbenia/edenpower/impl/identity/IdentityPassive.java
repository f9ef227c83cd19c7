/*
 * A passive bonus driven by journal entry counts. Its supplied numbers are clamped each time they
 * are read.
 */
package com.dalbenia.edenpower.impl.identity;

import java.util.function.IntSupplier;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

public record IdentityPassive(
		@NotNull String journalId,
		@NotNull IdentityJournalSource journalSource,
		@NotNull String nameKey,
		@NotNull String descriptionKey,
		@NotNull IntSupplier step,
		@NotNull IntSupplier maxBonus,
		@NotNull IntSupplier discoveryXp,
		@NotNull IntSupplier entryStep
) {
	public int stepValue() {
		// Clamped to at least 1, which keeps bonusFor from dividing by zero.
		return Math.max(1, step.getAsInt());
	}

	public int maxBonusValue() {
		return Math.max(0, maxBonus.getAsInt());
	}

	public int discoveryXpValue() {
		return Math.max(0, discoveryXp.getAsInt());
	}

	public int entryStepValue() {
		return Math.max(1, entryStep.getAsInt());
	}

	public int bonusFor(int entryCount) {
		// With step 5 and maxBonus 3, 12 entries give 12 / 5 = 2, and 40 entries give 8, capped to
		// 3. A negative count gives 0.
		return Math.min(maxBonusValue(), Math.max(0, entryCount) / stepValue());
	}

	public @NotNull Component describe() {
		// The translation gets three arguments in this order: entry step, step and max bonus.
		return Component.translatable(descriptionKey, entryStepValue(), stepValue(), maxBonusValue());
	}
}
