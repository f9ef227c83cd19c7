/*
 * Lets a player capture a mob into a per-player containment store by right-clicking it with a
 * diamond in the main hand, and later release it onto the block face they aim at. Capture runs
 * onInteract → isCaptureGesture → tryCapture, which checks support, perk capacity and mob health
 * before ContainmentTransactions.capture stores the mob. Release validates the client's view of a
 * slot and queues a background read of the stored entity, and the callback re-checks everything
 * before releaseLoaded spawns the mob. Both paths bracket their work with world.begin and
 * world.end for the player's UUID. Each path then resyncs the client through CodexSync.
 */
package com.dalbenia.edenpower.codex.server;

import com.dalbenia.edenpower.codex.Codex;
import com.dalbenia.edenpower.codex.data.CodexManager;
import com.dalbenia.edenpower.codex.data.CodexPlayerStore;
import com.dalbenia.edenpower.codex.data.perk.ContainmentPerk;
import com.dalbenia.edenpower.codex.data.perk.PerkRegistry;
import com.dalbenia.edenpower.codex.util.CodexBossRules;
import com.dalbenia.edenpower.codex.util.CodexMobs;
import com.dalbenia.edenpower.impl.server.attachments.ContainmentTransactions;
import com.dalbenia.edenpower.impl.server.attachments.ContainmentWorld;
import com.dalbenia.edenpower.inventory.ContainmentLedger;
import com.dalbenia.edenpower.inventory.ContainmentStore;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "eden_power")
public final class ContainmentService {

    private ContainmentService() {}

    /**
     * Entity types in the eden_power:containment_blacklist tag are rejected by supported(), so
     * they can never be captured.
     */
    public static final TagKey<EntityType<?>> BLACKLIST = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("eden_power", "containment_blacklist"));

    /**
     * Slots a player has for one mob type: their containment perk level for that type, clamped to
     * 0..3. For example, level 5 gives 3 and -1 gives 0. The result is 0 when there is no codex
     * data, the data is not persistence-safe, or the perk is not registered. The upper bound of 3
     * matches the fixed slot loop in syncSubscribed and the slot range accepted by release.
     */
    public static int capacity(ServerPlayer player, ResourceLocation type) {
        CodexManager data = CodexPlayerStore.get(player);
        return data != null && data.isPersistenceSafe() && PerkRegistry.CONTAINMENT != null
                ? Math.clamp(data.getPerkLevel(PerkRegistry.CONTAINMENT, type), 0, 3) : 0;
    }

    /**
     * Sends a containment payload that carries only Reset=true and no type or slots.
     */
    public static void sync(ServerPlayer player) {
        CompoundTag reset = new CompoundTag();
        reset.putBoolean("Reset", true);
        CodexSync.output().containment(player, reset);
    }

    /**
     * Sends nothing unless the client is subscribed to this type, and uses the current page token
     * so the check in syncSubscribed passes immediately.
     */
    public static void sync(ServerPlayer player, ResourceLocation type) {
        if (!CodexSync.output().subscribed(player, type)) {
            return;
        }
        syncSubscribed(player, type, CodexSync.output().pageToken(player));
    }

    /**
     * A caller that captured the token earlier gets no send if the player's page token has changed
     * since then. Only occupied slots among 0..2 are added, so Slots can hold fewer than three
     * entries. Revision lets the client echo the store revision back in a later release request.
     */
    public static void syncSubscribed(ServerPlayer player, ResourceLocation type, long token) {
        if (token != CodexSync.output().pageToken(player) || !CodexSync.output().subscribed(player, type)) {
            return;
        }
        ContainmentStore store = ContainmentWorld.get(player.server).store();
        CompoundTag out = new CompoundTag();
        out.putString("Type", type.toString());
        out.putLong("Revision", store.revision());
        ListTag slots = new ListTag();
        for (int i = 0; i < 3; i++) {
            ContainmentLedger.Summary summary = store.index().slot(player.getUUID(), type.toString(), i);
            if (summary != null) {
                slots.add(ContainmentTransactions.summary(summary));
            }
        }
        out.put("Slots", slots);
        CodexSync.output().containment(player, out);
    }

    /**
     * Runs after handlers of higher priority. On a capture gesture, it cancels the
     * position-specific interaction with a PASS result so the mob's targeted interaction does not
     * run; onInteract does the capture itself.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (isCaptureGesture(event, event.getTarget())) {
            event.setCancellationResult(InteractionResult.PASS);
            event.setCanceled(true);
        }
    }

    /**
     * Capture is attempted only on the server, but the event is cancelled on both sides so the
     * mob's normal interaction is skipped. sidedSuccess gives SUCCESS on the client and CONSUME on
     * the server. The Mob cast holds because isCaptureGesture already checked the target type.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!isCaptureGesture(event, event.getTarget())) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            tryCapture(player, (Mob) event.getTarget());
        }
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        event.setCanceled(true);
    }

    /**
     * A gesture needs the main hand holding a diamond and a Mob target whose type is not a quest
     * NPC.
     */
    private static boolean isCaptureGesture(PlayerInteractEvent event, Entity target) {
        return event.getHand() == InteractionHand.MAIN_HAND && target instanceof Mob
                && event.getEntity().getMainHandItem().is(Items.DIAMOND)
                && !CodexMobs.isQuestNpc(BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()));
    }

    /**
     * Cheap state checks fail silently, and the support, capacity and health checks explain the
     * failure to the player. A mob that is invulnerable to this player's attack damage is left
     * alone.
     */
    private static void tryCapture(ServerPlayer player, Mob mob) {
        if (!player.isAlive() || player.isSpectator() || !mob.isAlive() || mob.isRemoved()
                || !player.getMainHandItem().is(Items.DIAMOND)
                || mob.isInvulnerableTo(player.damageSources().playerAttack(player))) {
            return;
        }
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        if (!supported(mob, player)) {
            message(player, "unsupported");
            return;
        }
        int capacity = capacity(player, type);
        if (capacity <= 0) {
            message(player, "unlearned");
            return;
        }
        if (!ContainmentPerk.meetsHealthCondition(mob.getType(), mob.getHealth(), mob.getMaxHealth(), capacity)) {
            message(player, "health_too_high");
            return;
        }
        ContainmentWorld world = ContainmentWorld.get(player.server);
        // When allowRequest fails, begin is never called. When begin fails, the method returns
        // before the try block, so end runs only after a successful begin.
        if (!world.allowRequest(player.getUUID(), player.serverLevel().getGameTime()) || !world.begin(player.getUUID())) {
            return;
        }
        try {
            // A negative index means none of the first capacity slots for this type is free.
            if (world.store().index().firstEmpty(player.getUUID(), type.toString(), capacity) < 0) {
                message(player, "full");
                return;
            }
            // If capture throws, the message below reports a failed save, and the finally block
            // still releases the player's begin lock.
            ContainmentLedger.Summary summary = ContainmentTransactions.capture(
                    player, mob, type.toString(), capacity, CodexConnections.survival(player));
            CodexConnections.captured(player, type, ContainmentTransactions.summary(summary), mob.getUUID());
            sync(player, type);
            player.displayClientMessage(Component.translatable("message.eden_power.containment.captured", mob.getName()), true);
        } catch (IOException | RuntimeException exception) {
            Codex.LOGGER.error("收容生物事务未确认，类型 {}；凭据保留", type, exception);
            message(player, "save_failed");
        } finally {
            world.end(player.getUUID());
        }
    }

    /**
     * Rejects untracked or non-serializable types, blacklisted or boss-protected types, and mobs
     * that are riding, ridden, leashed or part of an active raid.
     */
    private static boolean supported(Mob mob, ServerPlayer player) {
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        if (!CodexMobs.isTracked(type, LogicalSide.SERVER) || !mob.getType().canSerialize() || mob.getType().is(BLACKLIST)
                || CodexBossRules.isProtected(mob.getType()) || mob.isPassenger() || mob.isVehicle() || mob.isLeashed()) {
            return false;
        }
        if (mob instanceof Raider raider && raider.hasActiveRaid()) {
            return false;
        }
        // 已驯服生物和马只允许其主人收容。
        if (!(mob instanceof TamableAnimal tame) || tame.getOwnerUUID() == null || player.getUUID().equals(tame.getOwnerUUID())) {
            // Reached for unowned or player-owned tamables and for every non-tamable mob. For
            // example, a horse with no owner passes, but a horse owned by someone else fails.
            return !(mob instanceof AbstractHorse horse) || horse.getOwnerUUID() == null || player.getUUID().equals(horse.getOwnerUUID());
        }
        return false;
    }

    /**
     * expected and expectedRecord are the entity and record UUIDs the client saw in this slot,
     * revision is the store revision it saw, and request is the operation id. Slots outside 0..2
     * are ignored without a resync.
     */
    public static void release(
            ServerPlayer player,
            ResourceLocation type,
            int slot,
            UUID expected,
            UUID expectedRecord,
            long revision,
            UUID request
    ) {
        if (!player.isAlive() || player.isSpectator() || slot < 0 || slot >= 3) {
            return;
        }
        ContainmentWorld world = ContainmentWorld.get(player.server);
        if (!world.allowRequest(player.getUUID(), player.serverLevel().getGameTime())) {
            return;
        }
        ContainmentStore store = world.store();
        ContainmentLedger.Summary record = store.index().slot(player.getUUID(), type.toString(), slot);
        // Any mismatch means the client's view is stale, so the client gets a fresh sync instead
        // of a release. begin is checked last, so the lock is taken only when every other check
        // passes.
        if (!store.writable() || revision != store.revision() || request == null || record == null
                || !record.entity().equals(expected) || !record.record().equals(expectedRecord)
                || record.phase() != ContainmentLedger.Phase.STORED
                || !world.begin(player.getUUID())) {
            sync(player, type);
            return;
        }
        boolean queued = false;
        // Captured so the callback can drop the release if the player changed dimension while the
        // read ran.
        ServerLevel requestedLevel = player.serverLevel();
        try {
            // When queued is true, the callback's finally block ends the lock and resyncs. When it
            // is false, the outer finally block does both, so the lock is ended exactly once in
            // either case.
            queued = world.readEntity(player.getUUID(), record.record(), (entity, loadFailure) -> {
                try {
                    // The player must still be the same online ServerPlayer object, alive, not a
                    // spectator and in the same level as when the request was made.
                    if (player.server.getPlayerList().getPlayer(player.getUUID()) != player
                            || !player.isAlive() || player.isRemoved() || player.isSpectator()
                            || player.serverLevel() != requestedLevel) {
                        return;
                    }
                    if (loadFailure != null) {
                        Codex.LOGGER.error("收容实体后台读取失败，记录 {}", record.record(), loadFailure);
                        message(player, "load_failed");
                        return;
                    }
                    // Re-verifies the store revision and the exact slot summary, because the store
                    // may have changed during the background read.
                    if (!store.writable() || revision != store.revision()
                            || !record.equals(store.index().slot(player.getUUID(), type.toString(), slot))) {
                        return;
                    }
                    releaseLoaded(player, type, expected, request, record, entity);
                } finally {
                    world.end(player.getUUID());
                    // A player who has gone offline gets no resync.
                    if (player.server.getPlayerList().getPlayer(player.getUUID()) == player) {
                        sync(player, type);
                    }
                }
            });
            if (!queued) {
                message(player, "load_failed");
            }
        } catch (IOException | RuntimeException failure) {
            Codex.LOGGER.error("收容实体读取无法排队，记录 {}", record.record(), failure);
            message(player, "load_failed");
        } finally {
            if (!queued) {
                world.end(player.getUUID());
                sync(player, type);
            }
        }
    }

    /**
     * Spawns the loaded mob after it passes every check. Nothing is spawned and no ledger change
     * is made while any check fails.
     */
    private static void releaseLoaded(
            ServerPlayer player,
            ResourceLocation type,
            UUID expected,
            UUID request,
            ContainmentLedger.Summary record,
            CompoundTag tag
    ) {
        ContainmentStore store = ContainmentWorld.get(player.server).store();
        try {
            CompoundTag summary = ContainmentTransactions.summary(record);
            // 任一维度中已存在同 UUID 实体时拒绝放出。
            for (ServerLevel world : player.server.getAllLevels()) {
                if (world.getEntity(expected) != null) {
                    message(player, "duplicate");
                    return;
                }
            }
            ServerLevel level = player.serverLevel();
            Entity entity = EntityType.create(tag, level).orElse(null);
            // The stored tag must rebuild a living Mob with the expected UUID and the same type as
            // the slot.
            if (!(entity instanceof Mob mob) || !entity.getUUID().equals(expected) || !mob.isAlive()
                    || !type.equals(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()))) {
                message(player, "load_failed");
                return;
            }
            if (level.getDifficulty() == Difficulty.PEACEFUL && mob.getType().getCategory() == MobCategory.MONSTER) {
                message(player, "peaceful");
                return;
            }
            // Only a block hit within 5 blocks counts, so aiming at air or an entity is refused.
            HitResult hit = player.pick(5.0D, 1.0F, false);
            if (!(hit instanceof BlockHitResult block) || hit.getType() != HitResult.Type.BLOCK) {
                message(player, "aim");
                return;
            }
            // Targets the block on the hit face. For example, hitting the top of (10, 64, 10)
            // gives (10, 65, 10), and the mob is placed at (10.5, 65.01, 10.5).
            BlockPos position = block.getBlockPos().relative(block.getDirection());
            if (!level.hasChunkAt(position) || !level.mayInteract(player, position)) {
                message(player, "blocked");
                return;
            }
            mob.moveTo(position.getX() + 0.5D, position.getY() + 0.01D, position.getZ() + 0.5D, player.getYRot(), 0.0F);
            mob.setDeltaMovement(Vec3.ZERO);
            mob.fallDistance = 0.0F;
            // The box reflects the new position, and loading is checked at both corners because a
            // large mob can span more than one chunk.
            AABB box = mob.getBoundingBox();
            if (!level.getWorldBorder().isWithinBounds(box) || box.minY < level.getMinBuildHeight()
                    || box.maxY > level.getMaxBuildHeight() || !level.noCollision(mob, box)
                    || !level.hasChunkAt(BlockPos.containing(box.minX, box.minY, box.minZ))
                    || !level.hasChunkAt(BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
                message(player, "blocked");
                return;
            }
            UUID operation = request;
            // The ledger records the release under this operation id, and the id is stored on the
            // mob, before the mob is added to the level. If the level refuses the spawn,
            // rejectSpawn undoes the ledger change with the same id.
            store.change(index -> index.release(record.record(), player.getUUID(), operation));
            mob.getPersistentData().putUUID("eden_power:containment_release_v2", operation);
            if (!level.addFreshEntity(mob)) {
                store.change(index -> index.rejectSpawn(record.record(), operation));
                message(player, "blocked");
                return;
            }
            // The success callback reports the release, resyncs and shows the mob's name. On
            // failure, the callback only logs the error and reports load_failed, and the mob
            // remains spawned.
            ContainmentTransactions.confirmRelease(player, mob, record, operation,
                    () -> {
                        CodexConnections.released(player, type, summary, expected);
                        sync(player, type);
                        player.displayClientMessage(Component.translatable("message.eden_power.containment.released", mob.getName()), true);
                    }, failure -> {
                        Codex.LOGGER.error("收容放出持久确认失败；保留冻结实体及事务 {}", record.record(), failure);
                        message(player, "load_failed");
                    });
        } catch (IOException | RuntimeException exception) {
            Codex.LOGGER.error("释放收容生物失败，物种 {} 槽位 {}", type, record.slot(), exception);
            message(player, "load_failed");
        }
    }

    /**
     * The suffix completes a translation key. For example, "full" becomes
     * message.eden_power.containment.full, shown in the action bar.
     */
    private static void message(ServerPlayer player, String suffix) {
        player.displayClientMessage(Component.translatable("message.eden_power.containment." + suffix), true);
    }

    /**
     * Login, respawn and dimension change each send the reset-only payload.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }
}
