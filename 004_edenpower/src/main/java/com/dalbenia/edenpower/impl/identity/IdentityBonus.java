/*
 * Pairs an XP source with a supplier of extra XP and renders it as a translated line such as
 * "label +N unit".
 */
package com.dalbenia.edenpower.impl.identity;

import java.util.function.IntSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.NotNull;

public record IdentityBonus(@NotNull IdentityXpSource source, @NotNull IntSupplier amount) {
	private static final String UNIT_KEY = "identity.eden_power.unit.vanilla_xp";

	public int extraXp() {
		// The supplier is read on every call, and negative values become 0.
		return Math.max(0, amount.getAsInt());
	}

	public Component describe() {
		return describe(extraXp());
	}

	public Component describe(int amount) {
		MutableComponent line = Component.translatable(source.labelKey());
		// Negative amounts are shown as +0.
		line.append(Component.literal(" +" + Math.max(0, amount)));
		line.append(Component.translatable(UNIT_KEY));
		return line;
	}

}
