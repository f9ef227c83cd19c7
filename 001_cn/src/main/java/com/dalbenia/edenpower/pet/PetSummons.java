/*
 * Runs pet summon and store requests as one task per player, advanced once per server tick. start
 * queues a task after checking it; advance either moves a live pet to the player, releases a
 * DORMANT pet from its snapshot, or holds a region ticket on the pet's recorded chunk until its
 * entities load or the deadline passes. Every outcome goes through finish, which removes the task,
 * releases any ticket and sends the player a result string. Server shutdown ends open tasks and
 * blocks new ones until the server has stopped.
 */
package com.dalbenia.edenpower.pet;

import com.dalbenia.edenpower.impl.compat.SoulHomecomingSable;
import com.dalbenia.edenpower.network.CPetPayload;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 队列化召唤；宠物未加载时用区域票据加载其所在区块。
 */
public final class PetSummons {
	/**
	 * Added to the player's time in Task and compared with overworld game time; now 1000 gives
	 * deadline 1100, which expires once the time reaches 1100.
	 */
	public static final int TIMEOUT = 100;
	/**
	 * The ticket lifespan of 120 ticks is longer than TIMEOUT, so the chunk stays loaded for the
	 * whole task, and the ticket still expires on its own if finish never removes it.
	 */
	private static final TicketType<UUID> TICKET = TicketType.create(
			"eden_pet_recovery", Comparator.naturalOrder(),
			120);
	/**
	 * Keyed by player UUID, so each player has at most one task; busy scans the values for the
	 * pet.
	 */
	private static final Map<UUID, Task> TASKS = new LinkedHashMap<>();
	private static boolean stopping;

	private static final class Task {
		final UUID player;
		final UUID entity;
		/**
		 * The random token makes this task's ticket distinct from other tickets on the same chunk,
		 * so finish removes only its own ticket.
		 */
		final UUID token = UUID.randomUUID();
		final int request;
		final int action;
		final boolean autoRide;
		final long deadline;
		ServerLevel source;
		ChunkPos chunk;

		Task(ServerPlayer player, CPetPayload p, boolean autoRide) {
			this.player = player.getUUID();
			this.entity = p.id();
			this.request = p.request();
			this.action = p.action();
			// Auto-ride is kept only for action 4.
			this.autoRide = autoRide && action == 4;
			this.deadline = PetService.now(player) + TIMEOUT;
		}
	}

	public static boolean busy(UUID id) {
		return TASKS.values().stream().anyMatch(t -> t.entity.equals(id));
	}

	public static boolean busyPlayer(UUID id) {
		return TASKS.containsKey(id);
	}

	public static boolean expired(long now, long deadline) {
		return now >= deadline;
	}

	/**
	 * Example: 3 tasks with a limit of 4, and 2 held chunks plus 1 requested against a budget of
	 * 3, gives true.
	 */
	public static boolean capacity(int tasks, int chunks, int requested,
			int maxTasks, int budget) {
		return tasks < maxTasks && chunks + requested <= budget;
	}

	/**
	 * Not queued; stored pets are released at once, with action 4 requesting a ride.
	 */
	public static void releaseStored(
			ServerPlayer player, CPetPayload p, PetRecord record, boolean autoRide) {
		// 玩家或宠物已有进行中的任务时不投放。
		if (busyPlayer(player.getUUID()) || busy(record.id())) {
			PetService.result(player, p.request(), "busy");
			return;
		}
		String result = PetStorage.release(
				player, record, p.action() == 4, autoRide);
		PetService.result(player, p.request(), result);
	}

	public static void start(
			ServerPlayer player, CPetPayload p, PetRecord record, boolean autoRide) {
		if (record.dead()) {
			PetService.result(player, p.request(), "dead");
			return;
		}
		if (stopping || busyPlayer(player.getUUID()) || busy(record.id())
				|| TASKS.size() >= PetConfig.TASK_LIMIT.get()) {
			PetService.result(player, p.request(), "busy");
			return;
		}
		// The live lookup here only decides whether loading is needed while loading unloaded pets
		// is disabled.
		Entity live = PetService.locate(player.server, record.id());
		if (live == null && !PetConfig.LOAD_UNLOADED.get()) {
			PetService.result(player, p.request(), "load_disabled");
			return;
		}
		Task task = new Task(player, p, autoRide);
		TASKS.put(task.player, task);
		PetService.result(player, p.request(), "loading");
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		if (TASKS.isEmpty()) return;
		// Iterates a copy because finish removes tasks during the loop; an exception ends only
		// that task, with "error".
		for (Task task : List.copyOf(TASKS.values())) {
			try {
				advance(event.getServer(), task);
			} catch (RuntimeException ex) {
				finish(event.getServer(), task, "error");
				PetLog.LOGGER.error("宠物召唤未完成，保留原记录及独立快照", ex);
			}
		}
	}

	private static void advance(MinecraftServer server, Task task) {
		ServerPlayer player = server.getPlayerList().getPlayer(task.player);
		// Checks are repeated every tick because the player, config or record can change while the
		// task waits.
		if (player == null || !player.isAlive() || player.isSpectator()
				|| !PetConfig.ENABLED.get()) {
			finish(server, task, "player");
			return;
		}
		PetData data = PetData.get(server);
		PetRecord record = data.owned(task.player, task.entity);
		if (!data.writable() || record == null || record.dead()
				|| data.isStored(record.id())) {
			finish(server, task, "unavailable");
			return;
		}
		if (!PetConfig.CROSS_DIMENSION.get()
				&& !record.dimension().equals(player.serverLevel().dimension().location().toString())) {
			finish(server, task, "cross_disabled");
			return;
		}
		Entity entity = PetService.locate(server, task.entity);
		if (entity != null) {
			transfer(server, player, entity, task);
			return;
		}
		if (!PetConfig.LOAD_UNLOADED.get()) {
			finish(server, task, "load_disabled");
			return;
		}
		// DORMANT pets are not in the world: action 6 stores them directly, otherwise they are
		// rebuilt from the snapshot. The callback refuses with "ship" when the player is not
		// grounded and decides riding.
		if (data.state(record.id()) == PetData.State.DORMANT) {
			if (task.action == 6) {
				finish(server, task, data.storeDormant(
						task.player, task.entity) ? "stored" : "save_failed");
				return;
			}
			boolean[] ride = {false};
			PetTransfer.Result result = PetTransfer.release(
					player, record, data.snapshot(record.id()), pet -> {
				if (!SoulHomecomingSable.groundEntity(player)) return "ship";
				ride[0] = task.autoRide && PetMounts.rideProblem(player, pet).isEmpty();
				return PetStorage.prepareRelease(player, pet, ride[0]);
			}, BooleanSupplier::getAsBoolean);
			if (!result.succeeded()) {
				finish(server, task, result.failure());
				return;
			}
			finishArrival(server, player, result.entity(), task, ride[0]);
			return;
		}
		// The deadline applies only to the chunk-loading path; found and dormant pets are handled
		// before this.
		if (expired(server.overworld().getGameTime(), task.deadline)) {
			finish(server, task, "recall_timeout");
			return;
		}
		// 首次处理时为宠物所在区块登记区域票据。
		if (task.source == null) {
			// Counts tasks that already hold tickets; the current task is not counted yet. With a
			// budget of 2 and two tickets held, this task ends "busy".
			long held = TASKS.values().stream().filter(t -> t.source != null).count();
			if (held >= PetConfig.CHUNK_BUDGET.get()) {
				finish(server, task, "busy");
				return;
			}
			ResourceLocation dimension = ResourceLocation.tryParse(record.dimension());
			ServerLevel source = dimension == null ? null : server.getLevel(
					ResourceKey.create(Registries.DIMENSION, dimension));
			if (source == null) {
				finish(server, task, "dimension");
				return;
			}
			// floorDiv keeps negative coordinates correct: x = -1 gives chunk -1, where plain
			// division would give 0.
			ChunkPos chunk = new ChunkPos(Math.floorDiv(record.x(), 16), Math.floorDiv(record.z(), 16));
			if (!source.getWorldBorder().isWithinBounds(
					chunk.getMiddleBlockPosition(record.y()))) {
				finish(server, task, "border");
				return;
			}
			if (!SoulHomecomingSable.groundPosition(source,
					new Vec3(record.x(), record.y(), record.z()))) {
				finish(server, task, "ship");
				return;
			}
			task.source = source;
			task.chunk = chunk;
			source.getChunkSource().addRegionTicket(TICKET, chunk, 0, task.token);
		} else if (task.source.areEntitiesLoaded(task.chunk.toLong())) {
			// 区块实体已加载仍找不到宠物。
			finish(server, task, "recall_not_found");
		}
	}

	private static void transfer(MinecraftServer server, ServerPlayer player,
			Entity entity, Task task) {
		// The found entity must still be a living, supported pet with the task's UUID, owned by
		// this player.
		if (!(entity instanceof LivingEntity pet) || !pet.isAlive()
				|| pet.isRemoved() || !PetTypes.supported(pet)
				|| !task.entity.equals(pet.getUUID())
				|| !player.getUUID().equals(PetTypes.owner(pet))) {
			finish(server, task, "unavailable");
			return;
		}
		PetData data = PetData.get(server);
		// A token mismatch means this entity is not the recorded instance, so it is not moved.
		if (!data.token(pet.getUUID()).equals(PetTransfer.token(pet))) {
			finish(server, task, "duplicate");
			return;
		}
		if (!SoulHomecomingSable.groundEntity(player) || !SoulHomecomingSable.groundEntity(pet)) {
			finish(server, task, "ship");
			return;
		}
		if (entity.level() != player.level() && !PetConfig.CROSS_DIMENSION.get()) {
			finish(server, task, "cross_disabled");
			return;
		}
		// Action 6 captures into storage right away, before the passenger and leash checks.
		if (task.action == 6) {
			finish(server, task, PetStorage.capture(player, pet));
			return;
		}
		if (pet.isVehicle()
				|| pet.isPassenger()) {
			finish(server, task, "passengers");
			return;
		}
		if (pet instanceof Mob mob && mob.isLeashed()) {
			finish(server, task, "leashed");
			return;
		}
		boolean ride = task.autoRide && PetMounts.rideProblem(player, entity).isEmpty();
		Vec3 spot = PetLanding.find(player, entity, ride);
		if (spot == null) {
			finish(server, task, "unsafe");
			return;
		}
		// In the same dimension a checkpoint is taken first, and the teleport is skipped if the
		// data is no longer writable.
		if (pet.level() == player.level()) {
			PetTransfer.checkpoint(pet);
			if (!data.writable()) {
				finish(server, task, "save_failed");
				return;
			}
			if (!pet.teleportTo(player.serverLevel(), spot.x, spot.y, spot.z,
					Set.of(), pet.getYRot(), pet.getXRot())) {
				finish(server, task, "blocked");
				return;
			}
			finishArrival(server, player, pet, task, ride);
			return;
		}
		// 跨维度时先存档，再在玩家所在维度重建宠物。
		if (!PetTransfer.capture(pet, true)) {
			finish(server, task, "save_failed");
			return;
		}
		PetRecord record = data.owned(task.player, task.entity);
		PetTransfer.Result result = PetTransfer.release(player, record,
				data.snapshot(task.entity), target -> {
			target.moveTo(spot.x, spot.y, spot.z, pet.getYRot(), pet.getXRot());
			return "";
		}, BooleanSupplier::getAsBoolean);
		if (!result.succeeded()) {
			finish(server, task, result.failure());
			return;
		}
		finishArrival(server, player, result.entity(), task, ride);
	}

	private static void finishArrival(MinecraftServer server, ServerPlayer player,
			LivingEntity pet, Task task, boolean ride) {
		// Starts as "partial", so an exception after arrival still reports "partial" through
		// finally. With ride false, ridden is true and the outcome is "summoned".
		String outcome = "partial";
		try {
			PetRegistry.observe(pet);
			pet.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
			pet.resetFallDistance();
			if (pet instanceof TamableAnimal tame) {
				tame.setOrderedToSit(false);
				tame.setInSittingPose(false);
				tame.getNavigation().stop();
			}
			PetTransfer.checkpoint(pet);
			boolean ridden = !ride || PetMounts.tryRide(player, pet);
			outcome = ridden ? (ride ? "ridden" : "summoned") : "partial";
		} finally {
			// 后续步骤失败时也结束任务。
			finish(server, task, outcome);
		}
	}

	private static void finish(MinecraftServer server, Task task, String result) {
		// Two-argument remove makes a second finish for the same task do nothing, so the ticket is
		// released and the result is sent only once.
		if (!TASKS.remove(task.player, task)) return;
		try {
			if (task.source != null)
				task.source.getChunkSource().removeRegionTicket(
						TICKET, task.chunk, 0, task.token);
		} finally {
			// The result is sent even if removing the ticket throws, but only when the player is
			// still online.
			ServerPlayer player = server.getPlayerList().getPlayer(task.player);
			if (player != null) PetService.result(player, task.request, result);
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			Task task = TASKS.get(player.getUUID());
			if (task != null) finish(player.server, task, "player");
		}
	}

	@SubscribeEvent
	public static void stop(ServerStoppingEvent event) {
		// Set before finishing tasks so start rejects new requests until stopped resets it.
		stopping = true;
		// 停服时结束所有未完成的任务。
		for (Task task : List.copyOf(TASKS.values()))
			finish(event.getServer(), task, "player");
		PetData.get(event.getServer()).flush();
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// Clears any task left over and resets the flag so the next server start accepts requests
		// again.
		TASKS.clear();
		stopping = false;
	}
}
