/*
 * Handles pet wheel and rename requests on the server. Each request passes a per-player cooldown,
 * config, player-state and data-version checks and an ownership lookup in PetData. It is then
 * dispatched to paging, registration, revival, movement toggles, favorites, delete or unregister,
 * or PetSummons for summon and release. result answers with an SPetPayload for the request id or,
 * for request -1, an action-bar message, and list-changing outcomes reset the page cooldown. Both
 * throttle maps are keyed by player UUID and cleared on logout and server stop.
 */
package com.dalbenia.edenpower.pet;

import com.dalbenia.edenpower.network.CPetPayload;
import com.dalbenia.edenpower.network.CPetRenamePayload;
import com.dalbenia.edenpower.network.SPetPayload;
import com.dalbenia.edenpower.network.SPetWheelPayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Validates all authoritative wheel requests and owns per-player throttling state.
 */
public final class PetService {
    /**
     * Per player, five next-allowed game times by bucket: 0 for paging, 1 for general actions, 2
     * for actions 10 and 11, 3 for actions 6 and 12, and 4 for movement actions and renames.
     */
    private static final Map<UUID, long[]> LIMITS = new HashMap<>();

    /**
     * 以主世界游戏时间作为冷却基准
     */
    public static long now(ServerPlayer player) {
        // Cooldowns compare against the overworld clock whichever dimension the player is in.
        return player.server.overworld().getGameTime();
    }

    /**
     * Resolves activation/storage transport before ordinary loaded-entity lookup.
     */
    public static Entity locate(MinecraftServer server, UUID id) {
        // A pet held in transfer by PetTransfer is preferred, but only when it belongs to this
        // server.
        LivingEntity pending = PetTransfer.live(id);
        if (pending != null && pending.level().getServer() == server) {
            return pending;
        }
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            // Removed entities are skipped; the first match in level iteration order wins.
            if (entity != null && !entity.isRemoved()) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Sends a request result to the client, or shows it in the action bar when there is no request.
     */
    public static void result(ServerPlayer player, int request, String result) {
        // Clearing bucket 0 lets the client re-request the list at once after a change.
        if (changesList(result)) {
            long[] times = LIMITS.get(player.getUUID());
            if (times != null) {
                times[0] = 0;
            }
        }
        // Request -1 means no pending request, so the result goes to the action bar only when
        // PetClickInterval allows it.
        if (request == -1) {
            if (PetClickInterval.showResult(result)) {
                player.displayClientMessage(Component.translatable("pet.eden_power.result." + result), true);
            }
            return;
        }
        // The third flag is false only for "loading", so the client does not treat that reply as
        // final.
        PacketDistributor.sendToPlayer(player, new SPetPayload(request, false, !result.equals("loading"), result, List.of()));
    }

    static boolean changesList(String result) {
        return result.equals("registered") || result.equals("stored") || result.equals("unregistered") || result.equals("deleted") || result.equals("favorited") || result.equals("unfavorited") || result.equals("revived") || result.equals("renamed") || result.equals("movement_on") || result.equals("movement_off") || PetStorage.released(result);
    }

    /**
     * Checks an operation cooldown using server-tick time.
     */
    public static boolean permit(long now, long next) {
        // The next time itself is allowed: now 100 with next 100 passes.
        return now >= next;
    }

    private static final Map<UUID, PetClickInterval> CLICKS = new HashMap<>();

    /**
     * With interval 2 at time 100, the bucket becomes 102, so 101 is refused and 102 allowed; a
     * refused call does not push the time further.
     */
    private static boolean rate(ServerPlayer player, int bucket, int interval) {
        long[] times = LIMITS.computeIfAbsent(player.getUUID(), unused -> new long[5]);
        long now = now(player);
        if (!permit(now, times[bucket])) {
            return false;
        }
        times[bucket] = now + interval;
        return true;
    }

    /**
     * 处理客户端的宠物改名请求
     */
    public static void rename(ServerPlayer player, CPetRenamePayload p) {
        // Shares bucket 4 with the movement toggles, with a 2-tick interval.
        if (!rate(player, 4, 2)) {
            result(player, p.request(), "rate");
            return;
        }
        if (!PetConfig.ENABLED.get()) {
            result(player, p.request(), "disabled");
            return;
        }
        if (!player.isAlive() || player.isSpectator()) {
            result(player, p.request(), "player");
            return;
        }
        PetData data = PetData.get(player.server);
        if (!data.writable()) {
            result(player, p.request(), "data_version");
            return;
        }
        PetRecord r = data.owned(player.getUUID(), p.id());
        if (r == null) {
            result(player, p.request(), "unavailable");
            return;
        }
        String name = PetNames.clean(p.name());
        if (name.isEmpty()) {
            result(player, p.request(), "name_empty");
            return;
        }
        if (PetSummons.busyPlayer(player.getUUID()) || PetSummons.busy(r.id())) {
            result(player, p.request(), "busy");
            return;
        }
        // Only a pet that is neither dead nor stored is looked up in the world; otherwise just the
        // record is renamed.
        Entity live = !r.dead() && !data.isStored(r.id()) ? locate(player.server, r.id()) : null;
        // A loaded entity with another owner or a transfer token that differs from the record is
        // rejected as unavailable.
        if (live != null && (!player.getUUID().equals(PetTypes.owner(live)) || !data.token(r.id()).equals(PetTransfer.token(live)))) {
            result(player, p.request(), "unavailable");
            return;
        }
        if (!data.rename(player.getUUID(), r.id(), name)) {
            result(player, p.request(), "save_failed");
            return;
        }
        // The loaded entity is renamed only after the record saved.
        if (live != null) {
            data.applyName(live);
        }

        result(player, p.request(), "renamed");
    }

    /**
     * 处理客户端请求并只发送服务器验证后的状态
     */
    public static void handle(ServerPlayer player, CPetPayload p) {
        if (!CPetPayload.validAction(p.action())) {
            return;
        }
        // Registering an already owned pet is dropped silently, before any cooldown is spent.
        if (p.action() == 9 && PetData.get(player.server).owned(player.getUUID(), p.id()) != null) {
            return;
        }
        // Movement actions use bucket 4, action 0 bucket 0, 10 and 11 bucket 2, 6 and 12 bucket 3,
        // all else bucket 1; action 7, for example, falls to bucket 1. Paging waits 5 ticks, the
        // rest 2.
        int bucket = CPetPayload.movementAction(p.action()) ? 4 : p.action() == 0 ? 0 : p.action() == 10 || p.action() == 11 ? 2 : p.action() == 6 || p.action() == 12 ? 3 : 1;
        if (!rate(player, bucket, bucket == 0 ? 5 : 2)) {
            // A throttled request gets an empty result string.
            result(player, p.request(), "");
            return;
        }
        if (!PetConfig.ENABLED.get()) {
            result(player, p.request(), "disabled");
            return;
        }
        if (!player.isAlive() || player.isSpectator()) {
            result(player, p.request(), "player");
            return;
        }
        PetData data = PetData.get(player.server);
        if (!data.writable()) {
            result(player, p.request(), "data_version");
            return;
        }
        if (p.action() == 0) {
            page(player, p, data);
            return;
        }
        if (p.action() == 9) {
            register(player, p, data);
            return;
        }
        int requestedAction = p.action();
        // Action 12 is rewritten into the action favoriteAction picks from the favourite's stored
        // state, keeping the request id; requestedAction keeps 12 for the auto-ride decision.
        if (p.action() == 12) {
            UUID id = data.favorite(player.getUUID());
            if (id == null) {
                result(player, p.request(), "no_favorite");
                return;
            }
            p = new CPetPayload(p.request(), CPetPayload.favoriteAction(data.isStored(id)), id);
        }
        boolean autoRide = PetMounts.autoRide(requestedAction, p.action());
        PetRecord record = data.owned(player.getUUID(), p.id());
        if (record == null) {
            result(player, p.request(), "unavailable");
            return;
        }
        // Revive is handled before the dead check because it targets dead pets.
        if (p.action() == 13) {
            if (PetSummons.busyPlayer(player.getUUID()) || PetSummons.busy(record.id())) {
                result(player, p.request(), "busy");
                return;
            }
            result(player, p.request(), PetRevival.revive(player, record));
            return;
        }
        if (record.dead()) {
            result(player, p.request(), "dead");
            return;
        }
        if (CPetPayload.movementAction(p.action())) {
            Entity live = locate(player.server, record.id());
            if (live != null && !player.getUUID().equals(PetTypes.owner(live))) {
                result(player, p.request(), "unavailable");
                return;
            }
            // Action 14 turns free movement on; the other movement action turns it off.
            boolean enabled = p.action() == 14;
            boolean saved = data.setFreeMovement(player.getUUID(), record.id(), enabled);
            if (saved && live != null) {
                PetMovement.update(live);
                PetRegistration.sync(live);
            }
            result(player, p.request(), saved ? enabled ? "movement_on" : "movement_off" : "save_failed");
            return;
        }
        if (p.action() == 10 || p.action() == 11) {
            boolean select = p.action() == 10;
            // Unfavoriting a pet that is not the favourite counts as changed without writing;
            // otherwise the favourite is cleared.
            boolean changed = select ? data.setFavorite(player.getUUID(), record.id()) : !data.isFavorite(player.getUUID(), record.id()) || data.setFavorite(player.getUUID(), null);
            result(player, p.request(), changed ? select ? "favorited" : "unfavorited" : "unavailable");
            return;
        }
        // The busy check comes after movement and favourite handling, so those still work during a
        // summon.
        if (PetSummons.busyPlayer(player.getUUID()) || PetSummons.busy(record.id())) {
            result(player, p.request(), "busy");
            return;
        }
        if (p.action() == 7) {
            boolean stored = data.isStored(record.id());
            Entity pet = stored ? null : locate(player.server, record.id());
            // Stored pets are deleted from storage, others unregistered; a loaded entity then gets
            // its movement and registration refreshed.
            boolean removed = stored ? data.deleteStored(player.getUUID(), record.id()) : data.unregister(player.getUUID(), record.id());
            if (removed && pet != null) {
                PetMovement.update(pet);
                PetRegistration.sync(pet);
            }
            result(player, p.request(), removed ? stored ? "deleted" : "unregistered" : "unavailable");
            return;
        }
        // A second, wall-clock throttle in milliseconds per action and pet, on top of the
        // game-time buckets.
        if (!CLICKS.computeIfAbsent(player.getUUID(), unused -> new PetClickInterval()).acquire(p.action(), record.id(), System.nanoTime() / 1_000_000L)) {
            result(player, p.request(), "");
            return;
        }
        if (data.isStored(record.id())) {
            // Action 6 on a stored pet only reports "stored_already"; any other action releases
            // it.
            if (p.action() == 6) {
                result(player, p.request(), "stored_already");
            } else {
                PetSummons.releaseStored(player, p, record, autoRide);
            }
            return;
        }
        if (p.action() == 8) {
            result(player, p.request(), "not_stored");
            return;
        }
        Entity live = locate(player.server, record.id());
        // A loaded pet with another owner or an unsupported type loses its record, and the
        // registry re-observes the entity.
        if (live != null && (!player.getUUID().equals(PetTypes.owner(live)) || !PetTypes.supported(live))) {
            data.remove(record.id());
            PetRegistry.observe(live);

            result(player, p.request(), "unavailable");
            return;
        }
        PetSummons.start(player, p, record, autoRide);
    }

    private static void register(ServerPlayer player, CPetPayload p, PetData data) {
        // Registration needs sneaking with an empty main hand.
        if (!player.isShiftKeyDown() || !player.getMainHandItem().isEmpty()) {
            result(player, p.request(), "register_target");
            return;
        }
        Entity target = registrationTarget(player);
        // The entity under the crosshair must be the one the client named in the payload.
        if (!(target instanceof LivingEntity living) || !target.getUUID().equals(p.id()) || !PetTypes.supported(target) || !target.isAlive() || target.isRemoved()) {
            result(player, p.request(), "register_target");
            return;
        }
        if (!player.getUUID().equals(PetTypes.owner(target))) {
            result(player, p.request(), "register_owner");
            return;
        }
        // Already registered: no reply is sent.
        if (data.owned(player.getUUID(), target.getUUID()) != null) {
            return;
        }
        if (PetSummons.busyPlayer(player.getUUID()) || PetSummons.busy(target.getUUID())) {
            result(player, p.request(), "busy");
            return;
        }
        CompoundTag saved = PetTransfer.snapshot(living);
        // The NBT snapshot is taken first; the entity is remembered and synced only when the
        // register call succeeds.
        boolean registered = data.register(PetTypes.snapshot(living, player.getUUID()), saved, living.getMaxHealth());
        if (registered) {
            PetTransfer.remember(living);

            PetRegistration.sync(target);
        }
        result(player, p.request(), registered ? "registered" : "unavailable");
    }

    /**
     * 找出玩家视线内、未被方块遮挡的可交互实体
     */
    private static Entity registrationTarget(ServerPlayer player) {
        double range = player.entityInteractionRange();
        // Non-finite or non-positive reach means no target.
        if (!Double.isFinite(range) || range <= 0) {
            return null;
        }
        Vec3 from = player.getEyePosition();
        Vec3 to = from.add(player.getLookAngle().scale(range));
        // Block outlines stop the ray; fluids do not.
        BlockHitResult block = player.level().clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        boolean blocked = block.getType() != HitResult.Type.MISS;
        Vec3 end = blocked ? block.getLocation() : to;
        // Entities are searched along the ray up to the block hit or full reach, in a box grown by
        // 1 around it.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player.level(), player, from, end, new AABB(from, end).inflate(1), entity -> entity.isAlive() && !entity.isRemoved() && !entity.isSpectator() && entity.isPickable(), 0);
        // When a block was hit, an entity hit at or beyond the block's distance is rejected.
        return hit == null || blocked && hit.getLocation().distanceToSqr(from) >= end.distanceToSqr(from) ? null : hit.getEntity();
    }

    private static void page(ServerPlayer player, CPetPayload p, PetData data) {
        SPetWheelPayload.send(player, 0);
        List<PetRecord> pets = data.list(player.getUUID());
        // An empty list still gets one final, empty page so the client can finish.
        if (pets.isEmpty()) {
            PacketDistributor.sendToPlayer(player, new SPetPayload(p.request(), true, true, "", List.of()));
            return;
        }
        // Rows go out in chunks of 50; 120 pets give 0–50, 50–100 and 100–120, with only the last
        // marked final.
        for (int start = 0; start < pets.size(); start += 50) {
            int end = Math.min(start + 50, pets.size());
            List<SPetPayload.Row> rows = pets.subList(start, end).stream().map(r -> new SPetPayload.Row(r.id(), r.type(), r.name(), data.isStored(r.id()), data.isFavorite(player.getUUID(), r.id()), r.dead(), data.canRevive(r.id()), data.freeMovement(r.id()))).toList();
            PacketDistributor.sendToPlayer(player, new SPetPayload(p.request(), true, end == pets.size(), "", rows));
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops both throttle entries so the maps do not grow with logged-out players.
        LIMITS.remove(event.getEntity().getUUID());
        CLICKS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Clears all throttle state so nothing carries over to the next server run.
        LIMITS.clear();
        CLICKS.clear();
    }
}
