/*
 * Detaches a mount's riders before a capture callback stores the mount, and seats the riders again
 * if storage does not complete. capture returns "passengers" when dismounting fails, "stored" on
 * success and "save_failed" otherwise.
 */
package com.dalbenia.edenpower.pet;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Coordinates all rider byproducts as one mount transfer unit.
 */
public final class PetRiderTransfer {
    private PetRiderTransfer() {
    }

    /**
     * A mount that is itself riding is refused outright.
     */
    static String capture(LivingEntity mount, BooleanSupplier capture) {
        if (mount.isPassenger()) {
            return "passengers";
        }
        // A fixed copy is needed because stopRiding changes the live passenger list during the
        // loop.
        List<Entity> riders = List.copyOf(mount.getPassengers());
        boolean stored = false;
        try {
            for (Entity rider : riders) {
                rider.stopRiding();
                // A rider that will not dismount aborts the capture, and the finally block seats
                // the others again.
                if (rider.getVehicle() == mount) {
                    return "passengers";
                }
            }
            // Checked again after dismounting in case something re-seated or mounted during the
            // loop.
            if (mount.isVehicle() || mount.isPassenger()) {
                return "passengers";
            }
            stored = capture.getAsBoolean();
            return stored ? "stored" : "save_failed";
        } catch (RuntimeException ex) {
            PetLog.LOGGER.warn("坐骑乘客交接失败，未删除的坐骑保留在世界", ex);
            return "save_failed";
        } finally {
            // Riders are restored only when storage failed and the mount is still in the world to
            // ride.
            if (!stored && !mount.isRemoved()) {
                restore(mount, riders);
            }
        }
    }

    private static void restore(LivingEntity mount, List<Entity> riders) {
        for (Entity rider : riders) {
            // Skips riders that are dead, removed, already riding something else or now in another
            // level.
            if (!rider.isAlive() || rider.isRemoved() || rider.isPassenger() || rider.level() != mount.level()) {
                continue;
            }
            try {
                rider.startRiding(mount, false);
            } catch (RuntimeException ex) {
                PetLog.LOGGER.warn("收容失败后乘客无法重新骑乘，双方仍保留在世界", ex);
            }
        }
    }
}
