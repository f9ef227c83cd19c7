/*
 * Queues recall and capture requests, with at most one task per player, and processes them on
 * server ticks. start rejects requests while the server is stopping, the queue is full, or the
 * player or pet already has a task; releaseStored applies the same per-player and per-pet check
 * but works at once. advance checks the player, record and config, then sends a loaded pet through
 * transfer or rebuilds a missing one from its snapshot. Each path through advance ends in finish,
 * which removes the task and sends its result code. tick finishes a task with "error" if it throws
 * a RuntimeException, and logout and server stopping finish pending tasks with "player".
 */
package com.dalbenia.edenpower.pet;

import com.dalbenia.edenpower.impl.compat.SoulHomecomingSable;
import com.dalbenia.edenpower.network.CPetPayload;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** 召回任务按玩家排队，每个服务器 tick 推进一次。 */
public final class PetSummons {

    /**
     * Keyed by player UUID, so a player holds at most one task; LinkedHashMap keeps tick
     * processing in insertion order.
     */
    private static final Map<UUID, Task> TASKS = new LinkedHashMap<>();
    /**
     * Set while the server stops so start answers "busy"; stopped clears it again.
     */
    private static boolean stopping;

    /**
     * Holds UUIDs rather than entity references, so advance looks up the player and pet again when
     * it runs.
     */
    private static final class Task {
        final UUID player;
        final UUID entity;
        final int request;
        final int action;
        final boolean autoRide;

        Task(ServerPlayer player, CPetPayload p, boolean autoRide) {
            this.player = player.getUUID();
            this.entity = p.id();
            this.request = p.request();
            this.action = p.action();
            // 动作 4 为召唤，只有召唤才会自动骑乘
            this.autoRide = autoRide && action == 4;
        }
    }

    public static boolean busy(UUID id) {
        // Tasks are keyed by player, so finding a pet needs a linear scan over all tasks.
        return TASKS.values().stream().anyMatch(t -> t.entity.equals(id));
    }

    public static boolean busyPlayer(UUID id) {
        return TASKS.containsKey(id);
    }

    /** 截止时刻本身已经属于超时窗口。 */
    public static boolean expired(long now, long deadline) {
        return now >= deadline;
    }

    /**
     * True when one more task fits under maxTasks and the chunks stay within budget; e.g. chunks
     * 6, requested 3, budget 8 gives 9 > 8, so false.
     */
    public static boolean capacity(
            int tasks, int chunks, int requested, int maxTasks, int budget) {
        return tasks < maxTasks && chunks + requested <= budget;
    }

    /** 立即从收容中释放宠物，玩家或宠物已有任务时返回忙碌。 */
    public static void releaseStored(ServerPlayer player, CPetPayload p, PetRecord record, boolean autoRide) {
        // Stored pets are released synchronously, but still refused while a queued task involves
        // this player or pet so the two paths do not overlap.
        if (busyPlayer(player.getUUID()) || busy(record.id())) {
            PetService.result(player, p.request(), "busy");
            return;
        }
        // Only action 4 counts as a summon; other actions release without unsitting or riding.
        String result = PetStorage.release(player, record, p.action() == 4, autoRide);
        PetService.result(player, p.request(), result);
    }

    /** 检查状态与任务上限后登记召回任务。 */
    public static void start(ServerPlayer player, CPetPayload p, PetRecord record, boolean autoRide) {
        if (record.dead()) {
            PetService.result(player, p.request(), "dead");
            return;
        }
        // TASK_LIMIT caps the whole queue across all players, not each player.
        if (stopping || busyPlayer(player.getUUID()) || busy(record.id())
                || TASKS.size() >= PetConfig.TASK_LIMIT.get()) {
            PetService.result(player, p.request(), "busy");
            return;
        }
        Task task = new Task(player, p, autoRide);
        // "loading" is sent now; the final code comes later from finish.
        TASKS.put(task.player, task);
        PetService.result(player, p.request(), "loading");
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (TASKS.isEmpty()) return;
        // Iterates a copy because finish removes entries from TASKS during the loop.
        for (Task task : List.copyOf(TASKS.values())) {
            try {
                advance(event.getServer(), task);
            } catch (RuntimeException ex) {
                // Finishing with "error" removes the failed task so it is not retried on every
                // tick.
                finish(event.getServer(), task, "error");
                PetLog.LOGGER.error("宠物召唤未完成，保留原记录及独立快照", ex);
            }
        }
    }

    private static void advance(MinecraftServer server, Task task) {
        ServerPlayer player = server.getPlayerList().getPlayer(task.player);
        if (player == null || !player.isAlive() || player.isSpectator()
                || !PetConfig.ENABLED.get()) {
            finish(server, task, "player");
            return;
        }
        PetData data = PetData.get(server);
        PetRecord record = data.owned(task.player, task.entity);
        // A pet that is already stored is not handled by the queued path and ends as
        // "unavailable".
        if (!data.writable() || record == null || record.dead() || data.isStored(record.id())) {
            finish(server, task, "unavailable");
            return;
        }
        // With cross-dimension recall disabled, the record's dimension id string must match the
        // player's current level id.
        if (!PetConfig.CROSS_DIMENSION.get()
                && !record.dimension().equals(player.serverLevel().dimension().location().toString())) {
            finish(server, task, "cross_disabled");
            return;
        }
        // A loaded entity goes to transfer; otherwise the pet is treated as unloaded or missing.
        Entity entity = PetService.locate(server, task.entity);
        if (entity != null) {
            transfer(server, player, entity, task);
            return;
        }
        // Only summons need LOAD_UNLOADED; captures and other actions go on to snapshot recovery.
        if (task.action == 4 && !PetConfig.LOAD_UNLOADED.get()) {
            finish(server, task, "load_disabled");
            return;
        }
        // 找不到实体时，只能从记录快照恢复
        if (!data.canRecoverMissing(record)) {
            finish(server, task, "recall_not_found");
            return;
        }
        // 动作 6 为收容
        if (task.action == 6) {
            // Capturing a missing pet stores its record without spawning anything.
            finish(server, task, data.storeMissing(task.player, task.entity) ? "stored" : "save_failed");
            return;
        }
        // The pet is rebuilt from data.snapshot; the preparer runs on the new entity and can
        // reject it with "ship" or a prepareRelease code.
        boolean[] ride = { false };
        PetTransfer.Result result = PetTransfer.release(player, record, data.snapshot(record.id()),
                pet -> {
                    if (!SoulHomecomingSable.groundEntity(player)) return "ship";
                    ride[0] = task.autoRide && PetMounts.rideProblem(player, pet).isEmpty();
                    return PetStorage.prepareRelease(player, pet, ride[0]);
                }, commit -> commit.getAsBoolean());
        if (!result.succeeded()) {
            finish(server, task, result.failure());
            return;
        }
        finishArrival(server, player, result.entity(), task, ride[0]);
    }

    private static void transfer(MinecraftServer server, ServerPlayer player, Entity entity, Task task) {
        // The located entity must still be a live, supported pet with the task's UUID and this
        // player as owner.
        if (!(entity instanceof LivingEntity pet) || !pet.isAlive() || pet.isRemoved()
                || !PetTypes.supported(pet)
                || !task.entity.equals(pet.getUUID()) || !player.getUUID().equals(PetTypes.owner(pet))) {
            finish(server, task, "unavailable");
            return;
        }
        PetData data = PetData.get(server);
        // If the stored token does not match the live entity's, the result is "duplicate" and the
        // pet is not moved.
        if (!data.token(pet.getUUID()).equals(PetTransfer.token(pet))) {
            finish(server, task, "duplicate");
            return;
        }
        if (!SoulHomecomingSable.groundEntity(player)
                || !SoulHomecomingSable.groundEntity(pet)) {
            finish(server, task, "ship");
            return;
        }
        if (entity.level() != player.level() && !PetConfig.CROSS_DIMENSION.get()) {
            finish(server, task, "cross_disabled");
            return;
        }
        // Capturing a loaded pet delegates to PetStorage.capture, which makes its own ownership,
        // passenger and leash checks.
        if (task.action == 6) {
            finish(server, task, PetStorage.capture(player, (LivingEntity) entity));
            return;
        }
        if (pet.isVehicle() || pet.isPassenger()) {
            finish(server, task, "passengers");
            return;
        }
        if (pet instanceof Mob mob && mob.isLeashed()) {
            finish(server, task, "leashed");
            return;
        }
        // The landing spot is found before branching, so both the same-level teleport and the
        // cross-dimension rebuild use it.
        boolean ride = task.autoRide && PetMounts.rideProblem(player, entity).isEmpty();
        Vec3 spot = PetLanding.find(player, entity, ride);
        if (spot == null) {
            finish(server, task, "unsafe");
            return;
        }
        if (pet.level() == player.level()) {
            // 同维度：先保存快照，再直接传送原实体
            PetTransfer.checkpoint(pet);
            // If storage is no longer writable after the checkpoint, the pet is not teleported.
            if (!data.writable()) {
                finish(server, task, "save_failed");
                return;
            }
            // The empty relative set makes the coordinates absolute, and the pet keeps its own
            // rotation; false is reported as "blocked".
            if (!pet.teleportTo(player.serverLevel(), spot.x, spot.y, spot.z,
                    Set.of(), pet.getYRot(), pet.getXRot())) {
                finish(server, task, "blocked");
                return;
            }
            finishArrival(server, player, pet, task, ride);
            return;
        }
        // 跨维度：先存档再在玩家所在维度重建
        if (!PetTransfer.capture(pet, true)) {
            finish(server, task, "save_failed");
            return;
        }
        PetRecord record = data.owned(task.player, task.entity);
        // This rebuild skips prepareRelease: the spot is already checked, so the preparer only
        // moves the new entity there with the old pet's rotation.
        PetTransfer.Result result = PetTransfer.release(player, record,
                data.snapshot(task.entity),
                target -> {
                    target.moveTo(spot.x, spot.y, spot.z, pet.getYRot(), pet.getXRot());
                    return "";
                }, commit -> commit.getAsBoolean());
        if (!result.succeeded()) {
            finish(server, task, result.failure());
            return;
        }
        finishArrival(server, player, result.entity(), task, ride);
    }

    /**
     * Shared ending for every arrival: it clears motion and fall distance, unsits a tamed pet,
     * checkpoints the new position, then tries to mount.
     */
    private static void finishArrival(MinecraftServer server, ServerPlayer player,
            LivingEntity pet, Task task, boolean ride) {
        // Starts as "partial", so an exception here still finishes the task with "partial"; the
        // later "error" finish from tick is ignored because the task is already removed.
        String outcome = "partial";
        try {
            PetRegistry.observe(pet);
            pet.setDeltaMovement(Vec3.ZERO);
            pet.resetFallDistance();
            if (pet instanceof TamableAnimal tame) {
                tame.setOrderedToSit(false);
                tame.setInSittingPose(false);
                tame.getNavigation().stop();
            }
            PetTransfer.checkpoint(pet);
            boolean ridden = !ride || PetMounts.tryRide(player, pet);
            outcome = ridden ? ride ? "ridden" : "summoned" : "partial";
        } finally {
            finish(server, task, outcome);
        }
    }

    private static void finish(MinecraftServer server, Task task, String result) {
        // remove(key, value) removes only this exact task, so a repeated finish sends no second
        // result.
        if (!TASKS.remove(task.player, task)) return;
        // If the player has left, the result is simply dropped.
        ServerPlayer player = server.getPlayerList().getPlayer(task.player);
        if (player != null) {
            PetService.result(player, task.request, result);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A leaving player's task is finished with "player" at once instead of waiting for a tick.
        if (event.getEntity() instanceof ServerPlayer player) {
            Task task = TASKS.get(player.getUUID());
            if (task != null) {
                finish(player.server, task, "player");
            }
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Pending tasks are finished and storage flushed while the server still exists; the flag
        // keeps start from queueing new tasks meanwhile.
        stopping = true;
        for (Task task : List.copyOf(TASKS.values())) {
            finish(event.getServer(), task, "player");
        }
        PetData.get(event.getServer()).flush();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clearing leftovers and the flag lets a later server start in the same process begin with
        // an empty queue.
        TASKS.clear();
        stopping = false;
    }
}
