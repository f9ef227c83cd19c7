/*
 * Filters an owner's pet records down to those not marked dead, keeping their order.
 */
package com.dalbenia.edenpower.pet;

import java.util.List;

public final class PetQuery {
    public static final int BATCH_SIZE = 50;

    private PetQuery() {}

    public static List<PetRecord> living(List<PetRecord> owned) {
        return owned.stream().filter(r -> !r.dead()).toList();
    }
}
