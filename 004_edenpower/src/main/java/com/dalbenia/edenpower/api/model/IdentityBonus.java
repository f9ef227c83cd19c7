/*
 * Pairs an XP source with a supplier of extra XP, and renders a chat line naming the source and
 * the bonus.
 */
package com.dalbenia.edenpower.api.model;

import java.util.function.IntSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.NotNull;

public record IdentityBonus(@NotNull IdentityXpSource source, @NotNull IntSupplier amount) {

    private static final String UNIT_KEY = "identity.eden_power.unit.vanilla_xp";

    /**
     * The supplier is read again on every call, and a negative value becomes 0.
     */
    public int extraXp() {
        return Math.max(0, amount.getAsInt());
    }

    public Component describe() {
        return describe(extraXp());
    }

    /**
     * Builds the source label, then " +N", then the unit text, so a negative amount shows as +0.
     */
    public Component describe(int amount) {
        MutableComponent line = Component.translatable(source.labelKey());
        line.append(Component.literal(" +" + Math.max(0, amount)));
        line.append(Component.translatable(UNIT_KEY));
        return line;
    }
}
