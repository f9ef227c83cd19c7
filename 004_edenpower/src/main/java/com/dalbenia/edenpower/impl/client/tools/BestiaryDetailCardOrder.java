/*
 * Returns the default card keys in their given order, as an unmodifiable copy unaffected by later
 * changes to the input.
 */
package com.dalbenia.edenpower.impl.client.tools;

import java.util.List;

public final class BestiaryDetailCardOrder {
    private BestiaryDetailCardOrder() {
    }

    public static List<String> orderForDisplay(List<String> defaults) {
        return List.copyOf(defaults);
    }
}
