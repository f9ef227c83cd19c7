/*
 * Config-driven passive bonus for an identity. Each supplier is read and clamped on every call.
 * The bonus grows with the journal entry count up to a cap.
 */
package com.dalbenia.edenpower.api.model;

import java.util.function.IntSupplier;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

public record IdentityPassive(@NotNull String journalId,
                              @NotNull IdentityJournalSource journalSource,
                              @NotNull String nameKey,
                              @NotNull String descriptionKey,
                              @NotNull IntSupplier step,
                              @NotNull IntSupplier maxBonus,
                              @NotNull IntSupplier discoveryXp,
                              @NotNull IntSupplier entryStep) {

    /**
     * The floor of 1 keeps bonusFor from dividing by zero.
     */
    public int stepValue() {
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

    /**
     * Integer division gives one bonus point per full step. With step 3 and cap 4, 10 entries give
     * 3, and 20 entries give 6, which the cap cuts to 4.
     */
    public int bonusFor(int entryCount) {
        return Math.min(maxBonusValue(), Math.max(0, entryCount) / stepValue());
    }

    @NotNull
    public Component describe() {
        return Component.translatable(descriptionKey, entryStepValue(), stepValue(), maxBonusValue());
    }
}
