/*
 * Static helpers that decide whether a player may take a ride along, dismount and remount players
 * with matching client packets, and teleport a player within or across levels. canCarry and
 * ownsAndControls decide eligibility, detach and remount change the mount and sync it, and
 * teleportPlayer performs the actual move.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import java.util.Set;

import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

/// Low-level vehicle and teleport operations for Soul Homecoming.
final class SoulHomecomingTravel {
    private SoulHomecomingTravel() {
    }

    /**
     * The cast must carry no passengers. With no ride, it only needs to be riding nothing. A ride
     * must be alive, not a player, not itself riding, in the cast's level, and the cast's vehicle.
     * With one passenger, that passenger must be the cast. With more, the cast must be the
     * operator who owns and controls the ride, and every passenger must be a live, non-spectator
     * player sitting directly on it with nothing on top.
     */
    static boolean canCarry(ServerPlayer cast, ServerPlayer operator, Entity ridden) {
        if (!cast.getPassengers().isEmpty()) {
            return false;
        }
        if (ridden == null) {
            return !cast.isPassenger();
        }
        if (!ridden.isAlive() || ridden.isRemoved() || ridden instanceof ServerPlayer
                || ridden.isPassenger() || ridden.level() != cast.level()
                || cast.getVehicle() != ridden) {
            return false;
        }
        if (ridden.getPassengers().size() == 1) {
            return ridden.getPassengers().getFirst() == cast;
        }
        return cast == operator && ownsAndControls(operator, ridden)
                && ridden.getPassengers().stream().allMatch(passenger -> passenger instanceof ServerPlayer rider
                && rider.isAlive() && !rider.isRemoved() && !rider.isSpectator()
                && rider.level() == ridden.level() && rider.getVehicle() == ridden
                && rider.getPassengers().isEmpty());
    }

    /**
     * Operator must ride it, own it by UUID and be its controlling passenger.
     */
    static boolean ownsAndControls(ServerPlayer operator, Entity ridden) {
        return ridden != null && operator.getVehicle() == ridden
                && ridden.getPassengers().contains(operator)
                && ridden instanceof OwnableEntity ownable
                && operator.getUUID().equals(ownable.getOwnerUUID())
                && ridden.getControllingPassenger() == operator;
    }

    /**
     * True for another player sharing the owner's vehicle when the owner may carry that vehicle.
     */
    static boolean accompanies(ServerPlayer candidate, ServerPlayer owner) {
        Entity ridden = owner.getVehicle();
        return candidate != owner && ridden != null && candidate.getVehicle() == ridden
                && canCarry(owner, owner, ridden);
    }

    /// Dismounts the player from the expected vehicle and sends the updated passenger list to its client.
    static boolean detach(ServerPlayer passenger, Entity expectedVehicle) {
        if (expectedVehicle == null) {
            return !passenger.isPassenger();
        }
        if (passenger.getVehicle() != expectedVehicle) {
            return false;
        }
        passenger.stopRiding();
        // stopRiding may leave the player mounted, so the dismount is checked before the client is
        // told.
        if (passenger.isPassenger()) {
            return false;
        }
        passenger.connection.send(new ClientboundSetPassengersPacket(expectedVehicle));
        return true;
    }

    /// Mounts the player on the vehicle, optionally resyncing the vehicle to the player's client.
    static boolean remount(ServerPlayer passenger, Entity ridden, boolean clientHasOldVehicle) {
        if (ridden == null || !ridden.isAlive() || ridden.isRemoved()
                || ridden.level() != passenger.level() || !passenger.isAlive() || passenger.isRemoved()
                || passenger.isSpectator()) {
            return false;
        }
        // The mount is forced and then confirmed by reading back the vehicle.
        if (!passenger.startRiding(ridden, true) || passenger.getVehicle() != ridden) {
            return false;
        }
        if (clientHasOldVehicle) {
            syncRide(passenger, ridden);
        }
        return true;
    }

    /**
     * Sends the vehicle's position and passenger list. The vehicle-move packet goes only to the
     * player who controls it.
     */
    static void syncRide(ServerPlayer player, Entity ridden) {
        player.connection.send(new ClientboundTeleportEntityPacket(ridden));
        player.connection.send(new ClientboundSetPassengersPacket(ridden));
        if (ridden.getControllingPassenger() == player) {
            player.connection.send(new ClientboundMoveVehiclePacket(ridden));
        }
    }

    /**
     * Within one level the teleport uses absolute coordinates (empty relative set). Across levels
     * the player is given back their own camera, dismounted (failing if still riding) and woken,
     * then moved with zero velocity. Success means changeDimension returned non-null.
     */
    static boolean teleportPlayer(ServerPlayer player, ServerLevel level, Vec3 destination, float yaw, float pitch) {
        if (player.serverLevel() == level) {
            return player.teleportTo(level, destination.x, destination.y, destination.z,
                    Set.of(), yaw, pitch);
        }
        player.setCamera(player);
        player.stopRiding();
        if (player.isPassenger()) {
            return false;
        }
        if (player.isSleeping()) {
            player.stopSleepInBed(true, true);
        }
        return player.changeDimension(new DimensionTransition(
                level, destination, Vec3.ZERO, yaw, pitch, DimensionTransition.PLACE_PORTAL_TICKET)) != null;
    }
}
