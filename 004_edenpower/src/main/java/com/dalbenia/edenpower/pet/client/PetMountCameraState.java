/*
 * Remembers the UUID of the mount whose camera is managed and turns each tick's inputs into at
 * most one camera change.
 */
package com.dalbenia.edenpower.pet.client;

import java.util.UUID;

final class PetMountCameraState {
    private UUID managed;

    enum Change { NONE, THIRD_PERSON, FIRST_PERSON }

    Change update(UUID vehicle, boolean eligible, boolean enabled) {
        // A managed mount that is no longer enabled, eligible or ridden is released; moving
        // straight onto another enabled, eligible mount keeps third person instead.
        if (managed != null && (!enabled || !eligible || !managed.equals(vehicle))) {
            managed = null;
            if (enabled && eligible && vehicle != null) {
                managed = vehicle;
                return Change.THIRD_PERSON;
            }
            return Change.FIRST_PERSON;
        }
        if (managed == null && enabled && eligible && vehicle != null) {
            managed = vehicle;
            return Change.THIRD_PERSON;
        }
        return Change.NONE;
    }
}
