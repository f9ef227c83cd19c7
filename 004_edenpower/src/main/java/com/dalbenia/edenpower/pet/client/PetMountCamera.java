/*
 * Decides whether the local player's camera should be switched to third person because they ride a
 * pet mount they own whose UUID is listed in the client config. Any resulting switch is handed to
 * PetMountCameraAnimation. The opt-in list is stored as UUID strings. Toggling flips an entry,
 * saves the list and then ticks at once, so the camera reacts right away. PetMountCameraState
 * remembers which mount is managed, so a switch is issued only on entering or leaving that
 * condition.
 */
package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.pet.PetConfig;
import com.dalbenia.edenpower.pet.PetMounts;
import com.dalbenia.edenpower.pet.PetRegistration;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public final class PetMountCamera {
    private static final PetMountCameraState STATE = new PetMountCameraState();

    private PetMountCamera() {}

    public static boolean enabled(UUID pet) {
        // Before the client config is loaded, no pet counts as enabled.
        return pet != null && PetConfig.CLIENT_SPEC.isLoaded() && PetConfig.MOUNT_AUTO_THIRD_PERSON_PETS.get().contains(pet.toString());
    }

    public static void toggle(UUID pet) {
        toggle(pet, PetConfig.MOUNT_AUTO_THIRD_PERSON_PETS::save);
    }

    static void toggle(UUID pet, Runnable save) {
        if (pet == null || !PetConfig.CLIENT_SPEC.isLoaded()) return;
        ArrayList<String> pets = new ArrayList<>(PetConfig.MOUNT_AUTO_THIRD_PERSON_PETS.get());
        var id = pet.toString();
        // removeIf returns true only when the id was present and removed, so an absent id is
        // appended and repeated toggles alternate.
        if (!pets.removeIf(id::equals)) pets.add(id);
        PetConfig.MOUNT_AUTO_THIRD_PERSON_PETS.set(pets);
        save.run();
        tick();
    }

    public static void tick() {
        var mc = Minecraft.getInstance();
        // A dead or absent player is treated as riding nothing, which releases any managed mount.
        Entity mount = mc.player != null && mc.player.isAlive() ? mc.player.getVehicle() : null;
        boolean eligible = mount != null && mount.isAlive() && PetMounts.isMount(mount)
                && PetRegistration.clientOwned(mount, mc.player.getUUID());
        UUID pet = mount == null ? null : mount.getUUID();
        apply(STATE.update(pet, eligible, enabled(pet)));
    }

    public static void clear() {
        // With no vehicle, a managed mount is dropped and yields a switch to first person; with
        // none managed this gives NONE.
        apply(STATE.update(null, false, false));
        PetMountCameraAnimation.reset();
    }

    private static void apply(PetMountCameraState.Change change) {
        if (change == PetMountCameraState.Change.NONE) return;
        PetMountCameraAnimation.change(change == PetMountCameraState.Change.THIRD_PERSON ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON);
    }
}
