/*
 * Connects the containment store to server and entity events. Per-entity handlers ask the store
 * how a mob that appears in its indexes must be treated. They cancel joining, ticking, damage and
 * player interaction for mobs that are frozen or stale. Lifecycle handlers create the session on
 * start, commit it on stop and close it afterwards. Login and a per-tick pass run the recovery
 * steps. On each tick the pass finishes pending reads and releases, verifies release proofs
 * scheduled by `joined`, then reconciles the store with fee receipts for players queued for
 * recovery.
 */
package com.dalbenia.edenpower.impl.server.attachments;

import com.dalbenia.edenpower.inventory.ContainmentEscrow;
import com.dalbenia.edenpower.inventory.ContainmentLedger;
import com.dalbenia.edenpower.inventory.ContainmentRecovery;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "eden_power")
public final class ContainmentEvents {
    private ContainmentEvents() {}

    /** Asks the containment store how a mob known to the ledger must be treated. */
    private static ContainmentLedger.EntityDecision decision(Entity entity) {
        // Only mobs on a server level are ever classified; players, other entities and client-side
        // copies are always UNRELATED.
        if (entity instanceof Mob && entity.level() instanceof ServerLevel level) {
            var store = ContainmentWorld.get(level.getServer()).store();
            // Checks both the guard index and the main index before reading persistent data, so
            // ordinary mobs return without consulting the store's decision logic.
            if (store.guardIndex().entity(entity.getUUID()) == null && store.index().entity(entity.getUUID()) == null)
                return ContainmentLedger.EntityDecision.UNRELATED;
            var stored = entity.getPersistentData();
            // A release token on the entity lets the store tell an entity mid-release apart from a
            // stale duplicate; a null token is passed when none is present.
            var pendingRelease = stored.hasUUID(ContainmentTransactions.RELEASE_TOKEN)
                    ? stored.getUUID(ContainmentTransactions.RELEASE_TOKEN) : null;
            return store.entityDecision(entity.getUUID(), pendingRelease);
        }
        return ContainmentLedger.EntityDecision.UNRELATED;
    }

    /**
     * Both FREEZE and SUPPRESS_STALE count as isolated, so the damage, attack and interaction
     * handlers block either case.
     */
    public static boolean isolated(Entity entity) {
        var state = decision(entity);
        return state == ContainmentLedger.EntityDecision.FREEZE || state == ContainmentLedger.EntityDecision.SUPPRESS_STALE;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void joined(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        var entity = event.getEntity();
        var store = ContainmentWorld.get(level.getServer()).store();
        var record = store.index().entity(entity.getUUID());
        // A disk-loaded entity whose release token matches the record's pending release operation
        // is proof the released copy was saved. The check is queued for the tick handler rather
        // than acted on during the join.
        if (event.loadedFromDisk() && store.writable() && record != null
                && record.phase() == ContainmentLedger.Phase.RELEASE_PENDING
                && entity.getPersistentData().hasUUID(ContainmentTransactions.RELEASE_TOKEN)
                && record.releaseOperation().equals(
                        entity.getPersistentData().getUUID(ContainmentTransactions.RELEASE_TOKEN)))
            ContainmentWorld.get(level.getServer()).scheduleReleaseProof(record.record());
        // A join of a mob whose capture is still PREPARED schedules recovery for the record's
        // owner, who may be offline.
        if (record != null && record.phase() == ContainmentLedger.Phase.PREPARED)
            ContainmentWorld.get(level.getServer()).scheduleRecovery(record.owner());
        // Stale copies are refused at join, and `ticking` discards any that are already in the
        // level.
        if (decision(entity) == ContainmentLedger.EntityDecision.SUPPRESS_STALE) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ticking(EntityTickEvent.Pre event) {
        var state = decision(event.getEntity());
        // A stale entity is cancelled and also discarded. A frozen one only skips its tick and
        // remains in the world.
        if (state == ContainmentLedger.EntityDecision.SUPPRESS_STALE) {
            event.setCanceled(true);
            event.getEntity().discard();
        } else if (state == ContainmentLedger.EntityDecision.FREEZE) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hurt(LivingIncomingDamageEvent event) {
        if (isolated(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        if (isolated(event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (isolated(event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void specific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (isolated(event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void starting(ServerStartingEvent event) { ContainmentWorld.get(event.getServer()); }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // `peek` is used here so that stopping does not create a session that never existed.
        var world = ContainmentWorld.peek(event.getServer());
        if (world == null) return;
        try {
            world.prepareStop();
        } catch (IOException failure) {
            // Event handlers cannot throw `IOException`, so a failed stop commit is rethrown
            // unchecked.
            throw new IllegalStateException("收容仓库未能完成停服提交，原凭据保留", failure);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        var world = ContainmentWorld.peek(event.getServer());
        if (world != null) world.close();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            var world = ContainmentWorld.get(player.server);
            // A failed flush is only logged, and `disconnected` still runs so the player's session
            // state is cleared.
            try { world.store().flush(); }
            catch (IOException failure) { LoggerFactory.getLogger(ContainmentEvents.class)
                    .error("收容登出提交失败 {}", player.getUUID(), failure); }
            world.disconnected(player.getUUID());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Runs at highest priority so recovery happens before other login handlers can interact
        // with the player's contained mobs.
        if (event.getEntity() instanceof ServerPlayer player) recover(player);
    }

    @SubscribeEvent
    public static void recoverLoaded(ServerTickEvent.Post event) {
        // Reads and releases are completed first, so the proof and recovery passes below see the
        // store as updated this tick.
        var world = ContainmentWorld.get(event.getServer());
        world.completeReads();
        world.completeReleases(true);
        for (var recordId : world.drainReleaseProofs()) {
            var owned = world.store().index().record(recordId);
            // A proof is skipped if the record has disappeared or has already left
            // RELEASE_PENDING.
            if (owned == null || owned.phase() != ContainmentLedger.Phase.RELEASE_PENDING) continue;
            Entity loaded = null;
            for (var serverLevel : event.getServer().getAllLevels())
                if (serverLevel.getEntity(owned.entity()) != null) loaded = serverLevel.getEntity(owned.entity());
            // Skipped proofs are not rescheduled here, so a later disk load of the entity must
            // schedule them again through `joined`.
            if (loaded == null || !loaded.getPersistentData().hasUUID(ContainmentTransactions.RELEASE_TOKEN)
                    || !owned.releaseOperation().equals(loaded.getPersistentData().getUUID(ContainmentTransactions.RELEASE_TOKEN))) continue;
            try {
                // The entity was already found saved, so the release is tracked with an
                // already-completed save and no-op callbacks. This is done only if the record is
                // not already being tracked.
                if (!world.trackingRelease(recordId))
                    world.trackRelease(recordId, owned.releaseOperation(), () -> CompletableFuture.completedFuture(null), () -> {}, ignored -> {});
            }
            catch (RuntimeException failure) {
                // When queueing fails, the proof is put back for the next tick and the entity
                // stays isolated meanwhile.
                world.scheduleReleaseProof(recordId);
                LoggerFactory.getLogger(ContainmentEvents.class).error("放出恢复无法排队，保持隔离 {}", recordId, failure);
            }
        }
        for (var owner : world.drainRecovery()) {
            var player = event.getServer().getPlayerList().getPlayer(owner);
            // Owners who are offline are dropped from this pass and wait for `login`.
            if (player != null) recover(player);
        }
    }

    /**
     * Reconciles each of the player's PREPARED or STORED records with the escrow receipt for its
     * capture operation. It flushes first and gives up if the store cannot be written.
     */
    public static void recover(ServerPlayer player) {
        var store = ContainmentWorld.get(player.server).store();
        try {
            store.flush();
            if (!store.writable()) return;
            var escrow = player.getData(ContainmentEscrowData.DATA);
            for (var owned : store.index().owned(player.getUUID())) {
                if (owned.phase() != ContainmentLedger.Phase.PREPARED
                        && owned.phase() != ContainmentLedger.Phase.STORED) continue;
                var receipt = escrow.snapshot().receipt(owned.captureOperation());
                // A receipt for this capture that names a different record is inconsistent, so the
                // record is quarantined without deciding anything else.
                if (receipt != null && !receipt.record().equals(owned.record())) {
                    store.change(index -> index.quarantine(owned.record(), "费用凭据指向另一收容记录"));
                    continue;
                }
                var playerNearby = false;
                // Presence is checked only for PREPARED captures without a receipt. In that case
                // the source mob still being loaded in any level is the deciding evidence.
                if (owned.phase() == ContainmentLedger.Phase.PREPARED && receipt == null)
                    for (var level : player.server.getAllLevels())
                        if (level.getEntity(owned.entity()) != null) playerNearby = true;
                // A HELD receipt is saved before the decision, so the fee hold is durable whatever
                // action follows.
                if (receipt != null && receipt.state() == ContainmentEscrow.State.HELD)
                    ContainmentDurability.port().saveEscrow(player, owned.captureOperation());
                // The fee state is mapped by enum name, so `Fee` must define a constant for every
                // `State` name. Otherwise `valueOf` throws and the catch below ends this recovery
                // pass.
                var action = ContainmentRecovery.decide(owned, new ContainmentRecovery.Evidence(
                        playerNearby ? ContainmentRecovery.Source.PRESENT : ContainmentRecovery.Source.UNKNOWN_CHUNK,
                        receipt == null ? ContainmentRecovery.Fee.NONE
                                : ContainmentRecovery.Fee.valueOf(receipt.state().name()),
                        ContainmentRecovery.ReleasedEntity.UNKNOWN_CHUNK));
                switch (action) {
                    case COMPLETE_CAPTURE -> {
                        store.change(index -> index.captured(owned.record(), owned.captureOperation()));
                        escrow.replace(escrow.snapshot().commit(owned.captureOperation()));
                        ContainmentDurability.port().saveEscrow(player, owned.captureOperation());
                    }
                    case ABORT_UNPAID -> store.change(index -> index.abortCapture(owned.record(), owned.captureOperation()));
                    case KEEP_STORED -> {
                        if (receipt != null && receipt.state() == ContainmentEscrow.State.HELD) {
                            escrow.replace(escrow.snapshot().commit(owned.captureOperation()));
                            ContainmentDurability.port().saveEscrow(player, owned.captureOperation());
                        }
                    }
                    case QUARANTINE -> store.change(index -> index.quarantine(owned.record(), "收容阶段与费用凭据不一致"));
                }
            }
        } catch (IOException | RuntimeException failure) {
            LoggerFactory.getLogger(ContainmentEvents.class)
                    .error("收容恢复无法完成，保留隔离 {}", player.getUUID(), failure);
        }
    }
}
