/*
 * Holds a distance from 0 (first person) to 1 (third person) that each advance moves toward the
 * target type. The distance is exposed both as progress and as a sine-eased zoom scale.
 */
package com.dalbenia.edenpower.pet.client;

import net.minecraft.client.CameraType;

final class PetMountCameraTransition {
    private float distance;
    private CameraType target = CameraType.FIRST_PERSON;
    private CameraType thirdPerson = CameraType.THIRD_PERSON_BACK;
    private boolean active;

    void start(CameraType current, CameraType next) {
        // Restarting during an active transition keeps the current distance, so a reversal
        // continues from where the camera is.
        if (!active) {
            distance = current.isFirstPerson() ? 0.0F : 1.0F;
            thirdPerson = current.isMirrored() ? CameraType.THIRD_PERSON_FRONT : CameraType.THIRD_PERSON_BACK;
        }
        target = next;
        if (!next.isFirstPerson()) thirdPerson = next;
        // No animation is needed when the distance already equals the target's end value, e.g.
        // THIRD_PERSON_BACK to THIRD_PERSON_FRONT from distance 1.
        active = distance != (next.isFirstPerson() ? 0.0F : 1.0F);
    }

    void advance(float deltaTicks) {
        if (!active || !Float.isFinite(deltaTicks) || deltaTicks <= 0.0F) return;
        // Steps 0.15 per tick toward first person and 0.1 toward third, so a full zoom-in takes
        // about 7 ticks and a zoom-out about 10.
        distance = Math.clamp(distance + deltaTicks * (target.isFirstPerson() ? -0.15F : 0.1F), 0.0F, 1.0F);
        // Float steps of 0.1 may not land exactly on 1, so a near hit snaps to the end value and
        // stops.
        if (Math.abs(distance - (target.isFirstPerson() ? 0.0F : 1.0F)) < 1.0E-5F) {
            distance = target.isFirstPerson() ? 0.0F : 1.0F;
            active = false;
        }
    }

    boolean active() { return active; }

    CameraType target() { return target; }

    /**
     * While animating, a third-person type is shown so the camera renders from outside even when
     * zooming in.
     */
    CameraType shown() { return active ? thirdPerson : target; }

    float progress() { return distance; }

    float zoomScale() { return (float) Math.sin(distance * Math.PI / 2.0); }

    void cancel() {
        active = false;
        distance = target.isFirstPerson() ? 0.0F : 1.0F;
    }
}
