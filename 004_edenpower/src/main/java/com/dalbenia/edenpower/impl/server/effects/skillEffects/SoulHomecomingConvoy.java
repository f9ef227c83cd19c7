/*
 * Moves a player's owned ride and every player sitting on it to one destination, as a unit.
 * travel() first checks that the recorded riders still match the ride's passengers, detaches them,
 * moves the ride and then the owner, moves the other riders to wherever the owner actually landed,
 * and remounts them all. Transfers does the actual resolving and moving, while this class decides
 * the order and checks each result. Failures before the owner moves only remount on the spot;
 * later failures call rollback(). changedWorlds is shared by movePlayer(), rollback() and
 * remount() to decide which clients get a vehicle resync.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.compat.SoulHomecomingSable;
import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingPoint;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.phys.Vec3;

/// Atomic movement plan for riding a tamed animal and all directly attached players.
final class SoulHomecomingConvoy {
    /**
     * Pairs a passenger with the point it left from; rollback() resolves that point to send the
     * player back.
     */
    record Rider(ServerPlayer player, SoulHomecomingPoint departure) {
    }

    /**
     * Transfers.vehicle returns the entity that now stands for the ride, which may not be the
     * original instance, or null on failure; resolve may return null, which rollback() skips.
     */
    interface Transfers {
        SoulHomecomingSable.Destination resolve(SoulHomecomingPoint point);
        SoulHomecomingSable.Destination actual(ServerPlayer player);
        boolean player(ServerPlayer player, SoulHomecomingSable.Destination destination);
        Entity vehicle(Entity ride, SoulHomecomingSable.Destination destination, Vec3 position);
    }

    record Arrival(Entity ride, SoulHomecomingSable.Destination destination) {
    }

    private final ServerPlayer owner;
    private final Entity originalRide;
    private final ServerLevel origin;
    /**
     * The ride's position minus the owner's position at construction; rollback() adds it to the
     * owner's departure point so the ride returns to the same place relative to the owner.
     */
    private final Vec3 rideOffset;
    private final List<Rider> riders;
    /**
     * Players whose level changed during this trip; remount() sends them no resync of the old
     * vehicle.
     */
    private final Set<ServerPlayer> changedWorlds = new HashSet<>();

    SoulHomecomingConvoy(ServerPlayer owner, Entity ride, List<Rider> riders) {
        this.owner = owner;
        originalRide = ride;
        origin = owner.serverLevel();
        rideOffset = ride.position().subtract(owner.position());
        // valid() compares this list with getPassengers() using equals, so the riders must be
        // given in the ride's passenger order.
        this.riders = List.copyOf(riders);
    }

    List<Rider> riders() {
        return riders;
    }

    /**
     * Requires that the owner can still carry the ride and that the passenger list is exactly the
     * riders, same players in the same order.
     */
    boolean valid() {
        return SoulHomecomingTravel.canCarry(owner, owner, originalRide)
                && originalRide.getPassengers().equals(riders.stream().map(Rider::player).toList());
    }

    Arrival travel(SoulHomecomingSable.Destination requestedLeader, Transfers transfers) {
        if (!valid()) {
            return null;
        }

        Entity ride = originalRide;
        // Riders are detached last-first. If one detach fails, the riders already detached are
        // remounted in place, with no vicinity check.
        for (Rider rider : riders.reversed()) {
            if (!SoulHomecomingTravel.detach(rider.player(), ride)) {
                remount(ride, true, false);
                return null;
            }
        }
        // After detaching, the ride must be empty, not riding anything, alive, and still owned by
        // this owner before it may be moved.
        if (!ride.getPassengers().isEmpty() || ride.isPassenger() || !ride.isAlive() || ride.isRemoved()
                || !(ride instanceof OwnableEntity ownable) || !owner.getUUID().equals(ownable.getOwnerUUID())) {
            remount(ride, true, false);
            return null;
        }

        // The ride is sent to the requested point before the owner moves.
        ride = transfers.vehicle(ride, requestedLeader, position(requestedLeader));
        if (ride == null) {
            // The failed transfer returned null, so the original entity is used for the remount.
            remount(ride = originalRide, true, false);
            return null;
        }
        if (!movePlayer(owner, requestedLeader, transfers)) {
            rollback(ride, transfers);
            return null;
        }

        SoulHomecomingSable.Destination leaderDestination = requestedLeader;
        // at() allows 0.1 blocks. If the owner landed elsewhere, the owner's actual destination
        // becomes the target for the ride and every other rider.
        if (!at(owner, leaderDestination)) {
            leaderDestination = transfers.actual(owner);
        }
        // If the ride is in another level or more than 1 block away (squared distance above 1)
        // from the leader's destination, it is moved once more. The same test is then repeated as
        // a final check.
        if (ride.level() != leaderDestination.level() || ride.position().distanceToSqr(position(leaderDestination)) > 1D) {
            Entity moved = transfers.vehicle(ride, leaderDestination, position(leaderDestination));
            if (moved == null) {
                rollback(ride, transfers);
                return null;
            }
            ride = moved;
        }
        if (ride.level() != leaderDestination.level() || ride.position().distanceToSqr(position(leaderDestination)) > 1D) {
            rollback(ride, transfers);
            return null;
        }

        // The owner has already moved, so only the other riders are moved here, and each must land
        // within 0.1 blocks of the leader destination.
        for (Rider rider : riders) {
            if (rider.player() != owner
                    && (!movePlayer(rider.player(), leaderDestination, transfers) || !at(rider.player(), leaderDestination))) {
                rollback(ride, transfers);
                return null;
            }
        }
        // A second pass over all riders, the owner included, after every move has finished.
        for (Rider rider : riders) {
            if (!rider.player().isAlive() || rider.player().isRemoved() || !at(rider.player(), leaderDestination)) {
                rollback(ride, transfers);
                return null;
            }
        }

        // The client still holds the old vehicle only if the ride entity is unchanged and it is
        // still in the origin level. Riders more than 8 blocks away (squared distance 64) are not
        // remounted.
        remount(ride, ride == originalRide && leaderDestination.level() == origin, true);
        return new Arrival(ride, leaderDestination);
    }

    /**
     * The level change is recorded even when the transfer reports failure.
     */
    private boolean movePlayer(ServerPlayer player, SoulHomecomingSable.Destination destination, Transfers transfers) {
        ServerLevel before = player.serverLevel();
        boolean moved = transfers.player(player, destination);
        if (player.serverLevel() != before) {
            changedWorlds.add(player);
        }
        return moved;
    }

    /**
     * Sends each rider back to the resolved departure point unless they are already there. The
     * ride is returned only when the owner's departure resolves into the origin level. The owner
     * is always among the riders, because valid() requires the owner to be a passenger.
     */
    private void rollback(Entity ride, Transfers transfers) {
        for (Rider rider : riders) {
            SoulHomecomingSable.Destination destination = transfers.resolve(rider.departure());
            if (destination != null && !at(rider.player(), destination)) {
                movePlayer(rider.player(), destination, transfers);
            }
        }
        SoulHomecomingSable.Destination leader = transfers.resolve(riders.stream()
                .filter(rider -> rider.player() == owner)
                .findFirst()
                .orElseThrow()
                .departure());
        if (leader == null || leader.level() != origin) {
            return;
        }
        // Example: owner departed from (10, 64, 10) with offset (1, 0, -2), so the ride goes to
        // (11, 64, 8).
        Vec3 anchor = position(leader).add(rideOffset);
        Entity rolledBack = transfers.vehicle(ride, leader, anchor);
        if (rolledBack != null) {
            remount(rolledBack, rolledBack == originalRide, true);
        }
    }

    /**
     * Mounts riders in list order, skipping those already on the ride. It stops at the first rider
     * who is riding something else, is too far away when vicinity is required, or fails to mount,
     * so the later riders stay off. Client syncing is done in the second loop instead of by
     * Travel.remount.
     */
    private void remount(Entity ride, boolean clientHasOldVehicle, boolean requireVicinity) {
        for (Rider rider : riders) {
            ServerPlayer player = rider.player();
            if (player.getVehicle() == ride) {
                continue;
            }
            if (player.isPassenger()
                    || requireVicinity && player.position().distanceToSqr(ride.position()) > 64D
                    || !SoulHomecomingTravel.remount(player, ride, false)) {
                break;
            }
        }
        if (!clientHasOldVehicle) {
            return;
        }
        for (Rider rider : riders) {
            if (rider.player().getVehicle() != ride || changedWorlds.contains(rider.player())) {
                continue;
            }
            SoulHomecomingTravel.syncRide(rider.player(), ride);
        }
    }

    /**
     * Same level and within 0.1 blocks (squared distance 0.01).
     */
    private static boolean at(ServerPlayer player, SoulHomecomingSable.Destination destination) {
        return player.serverLevel() == destination.level()
                && player.position().distanceToSqr(position(destination)) <= 0.01D;
    }

    private static Vec3 position(SoulHomecomingSable.Destination destination) {
        SoulHomecomingPoint point = destination.point();
        return new Vec3(point.x(), point.y(), point.z());
    }
}
