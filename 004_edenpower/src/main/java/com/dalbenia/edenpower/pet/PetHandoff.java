package com.dalbenia.edenpower.pet;

import java.util.function.BooleanSupplier;

/**
 * Moves a pet from the world into the store: the write comes first, then the entity is removed.
 * If the entity is still there afterwards, the write is undone, so the pet never exists twice.
 */
final class PetHandoff {
    private PetHandoff() {}

    /**
     * False when the write is refused or the entity survives its removal. An exception from remove
     * propagates after the undo has run, unless the entity is gone anyway.
     */
    static boolean capture(BooleanSupplier write, Runnable remove, BooleanSupplier removed, Runnable undo) {
        if (!write.getAsBoolean()) return false;
        try {
            remove.run();
        } catch (RuntimeException e) {
            if (!removed.getAsBoolean()) throw e;
        } finally {
            if (!removed.getAsBoolean()) undo.run();
        }
        return removed.getAsBoolean();
    }
}
