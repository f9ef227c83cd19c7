package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.impl.client.tools.NameOrder;
import com.dalbenia.edenpower.network.SPetPayload;

import java.util.List;

/** Stable display ordering for pet cards. */
final class PetCardOrder {
    private PetCardOrder() {}

    /** UUID tie-breaking keeps duplicate display names deterministic and stable. */
    static List<SPetPayload.Row> orderForDisplay(List<SPetPayload.Row> pets) {
        // The id string breaks ties between equal names, so the order stays fixed across
        // refreshes; the result is unmodifiable.
        return pets.stream()
                .sorted(NameOrder.comparing(SPetPayload.Row::name, row -> row.id().toString()))
                .toList();
    }
}
