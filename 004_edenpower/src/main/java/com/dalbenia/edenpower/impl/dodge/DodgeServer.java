/*
 * Runs flash dodge on the server. Per-player charge state and client-sync trackers live in two
 * static maps keyed by UUID. tick recharges a player's charges and syncs them to that player;
 * tryDodge spends a charge to move the player along a cleaned-up direction. The landing search
 * walks back from the maximum distance and tests each spot, flat and then one block up, with the
 * world collision check and a swept-box test against the collected block shapes. tick drops a
 * player's state only when their level is 0; forget and clear remove entries from both maps.
 */
package com.dalbenia.edenpower.impl.dodge;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;
import com.dalbenia.edenpower.impl.server.skills.active.ActiveSkillManager;
import com.dalbenia.edenpower.network.SDodgeStatePayload;
import com.dalbenia.edenpower.network.SPhasingAfterimagePayload;
import com.dalbenia.edenpower.network.SSoulSplitPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server side flash dodge (闪身): charge management, the reposition, i-frames, and the afterimage broadcast. */
public final class DodgeServer {
    /**
     * Entries are created on first use by state().
     */
    private static final Map<UUID, DodgeState> STATES = new HashMap<>();
    /**
     * A missing tracker means the next sync is sent and marked as initial.
     */
    private static final Map<UUID, DodgeSyncTracker> SYNC = new HashMap<>();

    private DodgeServer() {}

    public static void tick(ServerPlayer player) {
        int level = DodgeSkill.level(player);
        // At level 0 a zeroed, disabled sync still goes out once. After that the tracker sees no
        // change and no heartbeat, because 0 < 0 is false, so nothing more is sent.
        if (level <= 0) {
            STATES.remove(player.getUUID());
            sync(player, null, 0, false);
            return;
        }
        DodgeState state = state(player, level);
        int recharge = DodgeSkill.rechargeTicks(level);
        state.tick(now(player), recharge);
        // Reports the duration of the cycle that is running now. A changed recharge time only
        // shows once the state restarts its countdown.
        sync(player, state, state.rechargeDurationTicks(), DodgeSkill.enabled(player));
    }

    /** {@code direction} is the player's horizontal input; the server sanitizes it before moving. */
    public static void tryDodge(ServerPlayer player, Vec3 direction) {
        int level = DodgeSkill.level(player);
        if (level <= 0 || !DodgeSkill.enabled(player)) return;
        if (player.isRemoved() || !player.isAlive() || player.isSpectator() || player.isSleeping() || player.isPassenger() || player.isVehicle()) return;
        DodgeState state = state(player, level);
        // With no charge left, the method returns before anything is interrupted or moved.
        if (state.charges() <= 0) return;
        ServerLevel world = player.serverLevel();
        long now = now(player);
        Vec3 velocity = player.getDeltaMovement();
        ActiveSkillManager.get().interruptOnInput(player);
        SoulHomecomingEffect.endChannel(player);
        player.stopUsingItem();
        player.resetAttackStrengthTicker();
        Vec3 origin = player.position();
        // Null, non-finite or near-zero input falls back to the player's yaw.
        Vec3 dir = DodgeDirection.sanitize(direction, player.getYRot());
        double maxDistance = DodgeSkill.distance(level);
        // Find the farthest endpoint along the input vector that the body fits into,
        // either on the flat path or one block up. Positions are sampled every 0.25 blocks.
        AABB box = player.getBoundingBox();
        // The region covers the whole dash path plus one block up, so the obstacle list holds
        // every shape that any tested offset can reach.
        AABB region = box.expandTowards(dir.scale(maxDistance)).expandTowards(0.0, 1.0, 0.0);
        List<AABB> obstacles = new ArrayList<>();
        // Block shapes are turned into boxes once and reused for every sampled offset.
        for (VoxelShape shape : world.getCollisions(player, region)) obstacles.addAll(shape.toAabbs());
        Vec3 target = findLanding(origin, dir, maxDistance, offset ->
                world.noCollision(player, box.move(offset)) && clearPath(box, offset, obstacles));
        // Captured before the move, so the afterimage shows the player at the old position.
        SPhasingAfterimagePayload packet = new SPhasingAfterimagePayload(SSoulSplitPayload.capture(player, 30));
        // When findLanding finds no free spot it returns the origin, so there is no teleport. The
        // charge, sound and afterimage still happen.
        boolean moved = target.distanceToSqr(origin) > 1.0E-6;
        if (moved)
            player.connection.teleport(target.x, target.y, target.z, player.getYRot(), player.getXRot());
        // Restore momentum and confirm it to the client, so the client doesn't keep
        // reconciling its own stale velocity.
        player.setDeltaMovement(velocity);
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
        // The afterimage from the old position goes to nearby players and to the dodger.
        PacketDistributor.sendToPlayersNear(world, player, origin.x, origin.y, origin.z, 96.0, packet);
        PacketDistributor.sendToPlayer(player, packet);
        world.playSound(null, player.getX(), player.getY(), player.getZ(), DodgeSounds.DODGE.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        int recharge = DodgeSkill.rechargeTicks(level);
        // The return value is ignored because charges were checked above. This sets the i-frame
        // end and restarts the recharge countdown.
        state.spend(now, recharge, DodgeSkill.iframeTicks(level));
        sync(player, state, recharge, true);
    }

    public static boolean isInvincible(ServerPlayer player) {
        // A player with no state is never invincible.
        DodgeState state = STATES.get(player.getUUID());
        return state != null && state.isInvincible(now(player));
    }

    public static void forget(ServerPlayer player) {
        if (player == null) return;
        STATES.remove(player.getUUID());
        SYNC.remove(player.getUUID());
    }

    /** Ends the current i-frames and forces a full resync. */
    public static void clearInvincibility(ServerPlayer player) {
        DodgeState state = STATES.get(player.getUUID());
        if (state != null) state.clearInvincibility();
        invalidateSync(player);
    }

    /** Resets the last-sent snapshot, so the next tick always resends the full sync state to this client. */
    public static void invalidateSync(ServerPlayer player) {
        SYNC.remove(player.getUUID());
    }

    public static void clear() {
        STATES.clear();
        SYNC.clear();
    }

    private static void sync(ServerPlayer player, DodgeState state, int rechargeTicks, boolean enabled) {
        UUID id = player.getUUID();
        DodgeSyncTracker tracker = SYNC.get(id);
        // Tells the client that this is the first packet since the tracker was created or
        // invalidated.
        boolean initial = tracker == null;
        if (initial) SYNC.put(id, tracker = new DodgeSyncTracker());
        int charges = state == null ? 0 : state.charges();
        int maxCharges = state == null ? 0 : state.maxCharges();
        // The deadline is 0 when there is no state or charges are full, the same as the tracker,
        // which also zeroes it when charges reach the maximum.
        long rechargeAt = state == null || charges == maxCharges ? 0 : state.nextRechargeGameTime();
        long now = now(player);
        // The tracker records these values only when it returns true, so a skipped packet leaves
        // its snapshot unchanged.
        if (!tracker.update(charges, maxCharges, rechargeTicks, rechargeAt, enabled, now)) return;
        SDodgeStatePayload packet = new SDodgeStatePayload(player.getId(), player.level().dimension().location(),
                charges, maxCharges, rechargeTicks, now, rechargeAt, enabled, initial);
        PacketDistributor.sendToPlayer(player, packet);
    }

    private static long now(ServerPlayer player) {
        // Overworld time is one clock shared by every dimension, so the stored deadlines stay
        // comparable after the player changes dimension.
        return player.server.overworld().getGameTime();
    }

    private static DodgeState state(ServerPlayer player, int level) {
        int maxCharges = DodgeSkill.maxCharges(level);
        DodgeState state = STATES.get(player.getUUID());
        if (state == null) {
            // A new state starts with full charges.
            state = new DodgeState(maxCharges, now(player), DodgeSkill.rechargeTicks(level));
            STATES.put(player.getUUID(), state);
        }
        // Runs on every call, so a level change adjusts the maximum; going from 2 to 3 charges
        // grants one charge.
        state.resize(maxCharges);
        return state;
    }

    /**
     * Whether the displacement from the start to {@code offset} is clear of the obstacles:
     * the body sweeps up first, then horizontally.
     */
    static boolean clearPath(AABB box, Vec3 offset, List<AABB> obstacles) {
        // Splits the move into a rise followed by a horizontal slide. An offset (2, 1, 0) sweeps
        // the box up 1 and then moves the raised box 2 along X.
        Vec3 vertical = new Vec3(0.0, offset.y, 0.0);
        Vec3 horizontal = new Vec3(offset.x, 0.0, offset.z);
        for (AABB obstacle : obstacles) {
            // If any obstacle is hit on either leg, the path fails.
            if (sweepsInto(box, vertical, obstacle)) return false;
            AABB risen = box.move(vertical);
            if (sweepsInto(risen, horizontal, obstacle)) return false;
        }
        return true;
    }

    /** Slab test: does the box moved by {@code delta} strictly overlap with the obstacle? */
    static boolean sweepsInto(AABB box, Vec3 delta, AABB obstacle) {
        Vec3 center = box.getCenter();
        // Grows the obstacle by half the box's size on each axis, so the box can be treated as its
        // center point moving along delta.
        AABB grown = obstacle.inflate(box.getXsize() * 0.5, box.getYsize() * 0.5, box.getZsize() * 0.5);
        double enter = 0.0;
        double leave = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            double start = axis == 0 ? center.x : axis == 1 ? center.y : center.z;
            double move = axis == 0 ? delta.x : axis == 1 ? delta.y : delta.z;
            double min = axis == 0 ? grown.minX : axis == 1 ? grown.minY : grown.minZ;
            double max = axis == 0 ? grown.maxX : axis == 1 ? grown.maxY : grown.maxZ;
            // With no motion on an axis, the center must lie strictly inside. A box that only
            // touches a surface, such as standing on a floor, does not count.
            if (move == 0.0) {
                if (start <= min || start >= max) return false;
            } else {
                // near and far are the fractions of delta at which the center crosses the slab
                // bounds. Starting enter and leave at 0 and 1 limits the test to the move itself.
                // For example, center x 0, move 2, bounds [1, 1.6] give 0.5 and 0.8.
                double near = (min - start) / move;
                double far = (max - start) / move;
                enter = Math.max(enter, Math.min(near, far));
                leave = Math.min(leave, Math.max(near, far));
                // Strict comparison: an overlap of a single instant, which is a touch, is not a
                // hit.
                if (enter >= leave) return false;
            }
        }
        return enter < leave;
    }

    /** Farthest free endpoint ≤ maxDistance along the direction, sampled every 0.25 blocks: flat path first, step-up as fallback. */
    static Vec3 findLanding(Vec3 start, Vec3 direction, double maxDistance, Predicate<Vec3> free) {
        double step = 0.25;
        // The tolerance lets the last sample at 0.25 pass despite rounding. For maxDistance 2 it
        // tests 2.0, 1.75, … 0.25: eight distances, each flat and then one block up.
        for (double distance = maxDistance; distance >= step - 1.0E-6; distance -= step) {
            Vec3 offset = direction.scale(distance);
            if (free.test(offset)) return start.add(offset);
            Vec3 stepUp = offset.add(0.0, 1.0, 0.0);
            if (free.test(stepUp)) return start.add(stepUp);
        }
        // If no spot is free, the start is returned and the player does not move.
        return start;
    }
}
