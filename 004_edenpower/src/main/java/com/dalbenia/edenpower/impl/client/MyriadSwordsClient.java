package com.dalbenia.edenpower.impl.client;

import com.dalbenia.edenpower.impl.util.MyriadSwordPath;
import com.dalbenia.edenpower.network.SSwordShadowFocusLaunchPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Purely visual mirror of unbound myriad swords swirling near each owner.
 *
 * The server is the source of truth for how many swords are banked; this cache is just the most recent
 * count it told us, dropped when the owner entity is no longer present.
 * Target-bound sword projectiles live in FLIGHTS and advance from their periodic server snapshot.
 */
public final class MyriadSwordsClient {

	private static final Map<Integer, Integer> COUNTS = new HashMap<>();
	private static final Map<Integer, List<Flight>> FLIGHTS = new HashMap<>();

	/**
	 * The level this cache currently mirrors. Compared against the live level
	 * each time the state is accessed, so a relog can never leave stale data behind.
	 */
	private static net.minecraft.client.multiplayer.ClientLevel boundLevel;

	/**
	 * clear() also resets boundLevel, so the new level is assigned after clearing.
	 */
	private static void bindLevel(net.minecraft.client.multiplayer.ClientLevel current) {
		if (boundLevel != current) {
			clear();
			boundLevel = current;
		}
	}

	/** Whether the mirror currently holds nothing to render (rendering-gate helper). */
	public static boolean isEmpty() {
		// Rebinding first means data from a previous level always reads as empty.
		bindLevel(Minecraft.getInstance().level);
		return COUNTS.isEmpty() && FLIGHTS.isEmpty();
	}

	private MyriadSwordsClient() {
	}

	/** Authoritative count sync. A reset clears every prior target binding for that owner. */
	public static void accept(int ownerId, int count, boolean resetFlights) {
		bindLevel(Minecraft.getInstance().level);
		// With no level, bindLevel has already cleared everything and nothing is stored.
		if (boundLevel == null)
			return;
		// A reset drops the owner's flights before the count is applied.
		if (resetFlights)
			FLIGHTS.remove(ownerId);
		// A count of zero or less removes the owner from the counts.
		if (count <= 0)
			COUNTS.remove(ownerId);
		else
			COUNTS.put(ownerId, count);
	}

	/** Adds or replaces one sword with the server's path state for this launch. */
	public static void acceptLaunch(SSwordShadowFocusLaunchPayload payload) {
		var level = Minecraft.getInstance().level;
		bindLevel(level);
		if (level == null)
			return;
		Flight flight = flightFrom(payload);
		var swords = FLIGHTS.computeIfAbsent(payload.ownerId(), ignored -> new ArrayList<>());
		// Keeps one flight per sword id for this owner; a repeated launch replaces the old one.
		swords.removeIf(existing -> existing.swordId == payload.swordId());
		swords.add(flight);
	}

	static Flight flightFrom(SSwordShadowFocusLaunchPayload payload) {
		Flight flight = new Flight(payload.ownerId(), payload.swordId(), payload.targetId());
		// Any stage other than HOMING is treated as FADE.
		flight.stage = payload.stage() == Flight.HOMING ? Flight.HOMING : Flight.FADE;
		flight.pos = payload.position();
		flight.prevPos = payload.position();
		flight.direction = safeDirection(payload.direction());
		flight.speed = Math.max(0.0, payload.speed());
		flight.floorY = payload.floorY();
		flight.launchDistance = Math.max(0.0, payload.launchDistance());
		flight.weavePhase = Math.max(0.0, payload.weavePhase());
		flight.flightTick = Math.max(0, payload.flightTick());
		flight.fadeAge = Math.max(0, payload.fadeAge());
		flight.waypoints = java.util.List.copyOf(payload.waypoints());
		// An index equal to the size means every waypoint has been passed, and aim() then uses the
		// target center.
		flight.waypointIndex = Mth.clamp(payload.waypointIndex(), 0, flight.waypoints.size());
		flight.stateGameTime = payload.stateGameTime();
		flight.weave = MyriadSwordPath.weave(
				MyriadSwordPath.seed(payload.ownerId(), payload.swordId(), payload.targetId()), payload.swordId());
		return flight;
	}

	private static Vec3 safeDirection(Vec3 direction) {
		// A non-finite or near-zero direction falls back to straight up; any other direction is
		// normalized to unit length.
		if (!Double.isFinite(direction.x) || !Double.isFinite(direction.y) || !Double.isFinite(direction.z)
				|| direction.lengthSqr() < 1.0E-9)
			return new Vec3(0.0, 1.0, 0.0);
		return direction.normalize();
	}

	public static void tick() {
		var level = Minecraft.getInstance().level;
		bindLevel(level);
		if (level == null || COUNTS.isEmpty() && FLIGHTS.isEmpty())
			return;
		// Drop counts whose owner entity is no longer present in this level.
		COUNTS.keySet().removeIf(ownerId -> level.getEntity(ownerId) == null);
		var flightOwners = FLIGHTS.entrySet().iterator();
		while (flightOwners.hasNext()) {
			var entry = flightOwners.next();
			Entity owner = level.getEntity(entry.getKey());
			if (owner == null) {
				// Flights of a missing owner are discarded.
				flightOwners.remove();
				continue;
			}
			var swords = entry.getValue();
			// Flights that report completion are removed; an owner left with no flights is dropped
			// too.
			swords.removeIf(flight -> flight.advanceTo(level, level.getGameTime()));
			if (swords.isEmpty())
				flightOwners.remove();
		}
	}

	/**
	 * The live map is returned, not a copy; the same applies to flights().
	 */
	public static Map<Integer, Integer> counts() {
		return COUNTS;
	}

	public static Map<Integer, List<Flight>> flights() {
		return FLIGHTS;
	}

	/** The union of owners with at least one sword of either kind. */
	public static ArrayList<Integer> ownerIds() {
		// Owners present in both maps are listed only once.
		var ids = new ArrayList<>(COUNTS.keySet());
		for (int ownerId : FLIGHTS.keySet()) {
			if (!COUNTS.containsKey(ownerId))
				ids.add(ownerId);
		}
		return ids;
	}

	public static void removeOwner(int ownerId) {
		COUNTS.remove(ownerId);
		FLIGHTS.remove(ownerId);
	}

	public static void clear() {
		COUNTS.clear();
		FLIGHTS.clear();
		boundLevel = null;
	}

	private static Vec3 targetCenter(Entity target) {
		// Aims at the vertical middle of the target's bounding box.
		return new Vec3(target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ());
	}

	/** One in-flight target-bound sword: a steered shot or a terminal fade, interpolated for smooth rendering. */
	public static final class Flight {
		public static final int FADE_TICKS = 5;
		public static final int HOMING = 0;
		public static final int FADE = 1;

		public final int ownerId;
		public final int swordId;
		public final int targetId;
		public int stage = FADE;
		public Vec3 pos = Vec3.ZERO;
		public Vec3 prevPos = Vec3.ZERO;
		// The path state below is copied from the server snapshot rather than
		// re-derived client-side.
		public Vec3 direction = new Vec3(0, 1, 0);
		public List<Vec3> waypoints = List.of();
		public int waypointIndex;
		public double speed = 0.06;
		public double floorY;
		public MyriadSwordPath.Weave weave = MyriadSwordPath.weave(0L, 0);
		public double weavePhase;
		public int flightTick;
		public double launchDistance;
		public int fadeAge;
		/** Server game time represented by pos/state; not extrapolated from late packets. */
		public long stateGameTime;

		Flight(int ownerId, int swordId, int targetId) {
			this.ownerId = ownerId;
			this.swordId = swordId;
			this.targetId = targetId;
		}

		public Vec3 aim(Vec3 center) {
			return waypointIndex < waypoints.size() ? waypoints.get(waypointIndex) : center;
		}

		/** Applies zero or more deterministic server game ticks. */
		boolean advanceTo(net.minecraft.client.multiplayer.ClientLevel level, long targetGameTime) {
			// If game time moves backwards, resynchronise instead of running ticks.
			if (targetGameTime < stateGameTime)
				stateGameTime = targetGameTime;
			while (stateGameTime < targetGameTime) {
				stateGameTime++;
				if (tickOnce(level))
					return true;
			}
			return false;
		}

		private boolean tickOnce(net.minecraft.client.multiplayer.ClientLevel level) {
			prevPos = pos;
			if (stage == FADE) {
				fadeAge++;
				// A fade ends after FADE_TICKS ticks, that is 5.
				return fadeAge >= FADE_TICKS;
			}

			Entity target = level.getEntity(targetId);
			// A missing, removed or dead target ends the flight.
			if (target == null || target.isRemoved() || !target.isAlive())
				return true;
			Vec3 center = targetCenter(target);
			// Coming within 0.7 blocks of the target center ends the flight.
			if (pos.distanceTo(center) <= 0.7)
				return true;

			flightTick++;
			// Flights are capped at 160 homing ticks.
			if (flightTick > 160)
				return true;
			// A waypoint counts as reached within 1.0 block; the sword then aims at the next one.
			if (waypointIndex < waypoints.size()
					&& pos.distanceTo(waypoints.get(waypointIndex)) <= 1.0)
				waypointIndex++;

			Vec3 from = pos;
			// While the launch vector holds, the sword moves straight along its direction and adds
			// up launchDistance; after that it steers with the weave.
			if (MyriadSwordPath.holdingLaunchVector(launchDistance)) {
				double step = MyriadSwordPath.launchStep(launchDistance, speed);
				pos = MyriadSwordPath.advance(from, direction, step, floorY);
				launchDistance += step;
			} else {
				weavePhase += weave.phaseStep();
				direction = MyriadSwordPath.steer(direction, from, aim(center), weavePhase, weave);
				pos = MyriadSwordPath.advance(from, direction, speed, floorY);
			}
			return MyriadSwordPath.passesThrough(from, pos, center);
		}

		public float fadeProgress(float partialTick) {
			return Mth.clamp((fadeAge + partialTick) / (float) FADE_TICKS, 0.0F, 1.0F);
		}

	}
}
