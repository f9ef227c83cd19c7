package com.dalbenia.edenpower.pet.client;

import java.util.UUID;

/**
 * Applies server notices about changed pets to the client-side caches.
 */
public final class PetClientMessages {

    /** Invalidates the pet's cached detail; {@code roster} also rebuilds the
     *  pet page's roster. */
    public static void invalidate(UUID id, boolean appearance, boolean roster) {
        PetDetailClient.invalidate(id, appearance);
        // The roster is rebuilt only on request; the detail is always invalidated.
        if (roster) PetPage.invalidateRoster();
    }

    private PetClientMessages() {
    }
}
