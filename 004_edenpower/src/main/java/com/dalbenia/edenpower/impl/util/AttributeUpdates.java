/*
 * Writes a transient attribute modifier only when the instance does not already hold one with the
 * same id, amount and operation, so repeated calls with unchanged values leave the attribute
 * untouched. setTransient looks up the current modifier by id and hands the comparison to matches.
 */
package com.dalbenia.edenpower.impl.util;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Transient modifier writes that skip replacing an identical existing modifier. */
public final class AttributeUpdates {
    public static void setTransient(AttributeInstance attribute, ResourceLocation id, double amount,
                                    AttributeModifier.Operation operation) {
        AttributeModifier current = attribute.getModifier(id);
        if (matches(current, amount, operation)) return;
        attribute.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
    }

    /**
     * A missing modifier never matches. Amounts compare with Double.compare, so NaN equals NaN
     * while 0.0 and -0.0 count as different and trigger a rewrite.
     */
    static boolean matches(AttributeModifier current, double amount, AttributeModifier.Operation operation) {
        return current != null
                && Double.compare(current.amount(), amount) == 0
                && current.operation() == operation;
    }

    private AttributeUpdates() {
    }
}
