/*
 * Keeps at most one charge session per server player in a runtime-scoped map and drives it through
 * the stages of the skill. `start` reserves mana and registers the session. Client input matched
 * by request id either cancels it or releases the charge, and `tick` cancels invalid sessions,
 * auto-releases full charges, and calls `tryCast` once a released charge is ready. A session ends
 * by removal, a cooldown on success or when the cast throws, and a phase 2 sync. `syncCharge`
 * phases are 0 started, 1 released and 2 ended; `broadcast` phases are 0 released, 1 succeeded and
 * 2 ended otherwise. Every packet send logs failures instead of throwing.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.spell.ActiveSkillCooldownPolicy;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.impl.spell.SpellFacts;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.impl.util.PhasingCharge;
import com.dalbenia.edenpower.network.SActiveSkillCooldownPayload;
import com.dalbenia.edenpower.network.SPhasingChargePayload;
import com.dalbenia.edenpower.network.SPhasingStatePayload;

import static com.dalbenia.edenpower.impl.server.skills.active.PhasingActiveSkill.ID;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** 移形换影服务端蓄力会话状态。 */
public final class PhasingCastManager {
    /**
     * `owner` and `world` are captured at start and compared on every validity check. `paidMana`
     * and `journeyEpoch` are passed on to `SpellFacts` after a successful teleport.
     */
    private record Pending(ServerPlayer owner, ServerLevel world, PhasingActiveSkill skill, int level,
                           int cooldown, int requestId, float paidMana, int journeyEpoch,
                           PhasingCharge charge) {}

    /**
     * The key pairs an identity map, where players compare by reference, with `clear` as its
     * second argument.
     */
    private static final RuntimeScope.Key<Map<ServerPlayer, Pending>> PENDING =
            new RuntimeScope.Key<>(IdentityHashMap::new, PhasingCastManager::clear);

    private static Pending find(ServerPlayer player) {
        // Lookups use `peek`, while only `start` calls `SpellRuntime.get`.
        Map<ServerPlayer, Pending> states = SpellRuntime.peek(player, PENDING);
        return states == null ? null : states.get(player);
    }

    private static void remove(ServerPlayer player, Pending state) {
        Map<ServerPlayer, Pending> states = SpellRuntime.peek(player, PENDING);
        // The two-argument remove deletes the entry only while it still maps to this exact session
        // object.
        if (states != null) states.remove(player, state);
    }

    private static void clear(Map<ServerPlayer, Pending> states) {
        RuntimeException failure = null;
        // Iterates over a copy because `cancel` removes entries. Failures are gathered as
        // suppressed exceptions, so every player's session is still cancelled before a single
        // exception is thrown.
        for (ServerPlayer body : List.copyOf(states.keySet()))
            try {
                cancel(body);
            } catch (RuntimeException error) {
                if (failure == null)
                    failure = new IllegalStateException("移形换影停服收尾失败");
                failure.addSuppressed(error);
            }
        if (failure != null)
            throw failure;
    }

    private PhasingCastManager() {
    }

    public static boolean isPending(ServerPlayer player) { return find(player) != null; }

    static double castRange(ServerPlayer player) {
        Pending state = find(player);
        // Returns 0 when there is no owned session, which `tryCast` rejects.
        return state != null && state.owner == player ? state.charge.range() : 0;
    }

    public static boolean start(ServerPlayer player, PhasingActiveSkill skill, int level, float mana,
                                int cooldown, int requestId) {
        // 每名玩家同一时间只有一个蓄力会话。
        if (isPending(player)) return false;
        // The evidence generation is recorded at start and reported with the completion.
        int journeyEpoch = SpellFacts.sink().evidenceGeneration(player);
        PhasingCharge charge = new PhasingCharge(player.serverLevel().getGameTime(),
                skill.minimumRange(), skill.range(level));
        // A null reservation, meaning the mana could not be paid, aborts before any session is
        // stored. The session is stored inside the reservation block, before it is committed.
        try (SpellCastResources resources = SpellCastResources.reserve(player, mana)) {
            if (resources == null) return false;
            // 法力在此扣除；冷却留待瞬移结束后结算。
            SpellRuntime.get(player, PENDING).put(player, new Pending(player, player.serverLevel(),
                    skill, level, cooldown, requestId, resources.paid(), journeyEpoch, charge));
            resources.effectAccepted();
            resources.authorityCommitted();
            resources.commit();
        }
        // Phase 0 is sent only after the resources are committed.
        syncCharge(player, requestId, 0);
        return true;
    }

    /** 开始后至少经过 12 刻才算就绪。 */
    public static boolean ready(long started, long now) {
        // `now >= started` rejects a clock behind the start. Started at 100, tick 111 is not ready
        // and tick 112 is.
        return now >= started && now - started >= 12L;
    }

    private static boolean valid(ServerPlayer player, Pending state) {
        // Requiring the same `ServerLevel` as at start means a dimension change invalidates the
        // session. Losing the unlock, disabling the skill or dropping to level 0 also invalidates
        // it.
        return state != null && state.owner == player && state.world == player.serverLevel()
                && player.isAlive() && !player.isRemoved() && !player.isSpectator()
                && !player.isPassenger() && !player.isVehicle() && !player.isSleeping()
                && ((SpellData) player.getData(SpellData.DATA)).isActiveSkillUnlocked(ID)
                && SkillStateService.get().isSkillEnabled(player, ID)
                && SkillStateService.get().getPlayerSkillLevel(player, ID) > 0;
    }

    public static void input(ServerPlayer player, int requestId, boolean cancel) {
        Pending state = find(player);
        // Input carrying a stale request id is ignored, so an old client message cannot touch a
        // newer session.
        if (state == null || state.owner != player || state.requestId != requestId) return;
        if (cancel || !valid(player, state))
            cancel(player);
        else
            release(player, state);
    }

    private static void release(ServerPlayer player, Pending state) {
        // When `charge.release` returns false, nothing is sent.
        if (!state.charge.release(state.world.getGameTime())) return;
        syncCharge(player, state.requestId, 1);
        broadcast(player, 0);
    }

    /** 会话失效时取消；蓄满自动释放，就绪后执行瞬移。 */
    public static void tick(ServerPlayer player) {
        Pending state = find(player);
        if (state == null) return;
        if (!valid(player, state)) {
            cancel(player);
            return;
        }
        long now = state.world.getGameTime();
        if (!state.charge.released()) {
            if (state.charge.full(now)) release(player, state);
            return;
        }
        if (!state.charge.ready(now)) return;
        boolean success;
        // When the cast throws, the session is removed and the cooldown is still applied, and the
        // paid mana stays spent.
        try {
            success = state.skill.tryCast(player, null, state.level);
        } catch (RuntimeException failure) {
            remove(player, state);
            settleCooldown(player, state);
            syncCharge(player, state.requestId, 2);
            broadcast(player, 2);
            // 费用不退还，会话直接终止。
            Edenpower.LOGGER.error("移形换影执行异常，保留费用并终止会话：{}", player.getUUID(), failure);
            return;
        }
        // Removing the session before the notifications means a later tick cannot cast again. A
        // failed cast gets no cooldown.
        remove(player, state);
        if (success) settleCooldown(player, state);
        syncCharge(player, state.requestId, 2);
        if (!success) {
            broadcast(player, 2);
            return;
        }
        broadcast(player, 1);
        // Each notification runs only after success. A failure among them is logged and cannot
        // undo the teleport.
        try {
            SpellFacts.sink().completed(player, ID, state.paidMana, state.journeyEpoch);
            SpellFacts.sink().activated(player, ID);
            ActiveSkillSounds.start(player, ID);
        } catch (RuntimeException failure) {
            // 瞬移已完成；通知失败只记录日志。
            Edenpower.LOGGER.error("移形换影提交后通知失败：{}", player.getUUID(), failure);
        }
    }

    /** 传送前重新确认会话有效且已就绪。 */
    static boolean canTeleport(ServerPlayer player) {
        Pending state = find(player);
        // Passes only for a valid session whose charge reports ready.
        return valid(player, state) && state.charge.ready(state.world.getGameTime());
    }

    /**
     * Applies no cooldown. The phase 2 broadcast goes out only after a release, because observers
     * first receive a phase broadcast on release.
     */
    public static void cancel(ServerPlayer player) {
        Pending state = find(player);
        if (state == null) return;
        remove(player, state);
        syncCharge(player, state.requestId, 2);
        if (state.charge.released())
            broadcast(player, 2);
    }

    public static void clearAll(MinecraftServer server) {
        Map<ServerPlayer, Pending> states = SpellRuntime.peek(server, PENDING);
        if (states != null)
            clear(states);
    }

    private static void settleCooldown(ServerPlayer player, Pending state) {
        // `forGameMode` receives the creative flag; a result of 0 or less leaves the cooldown
        // unset.
        int total = ActiveSkillCooldownPolicy.forGameMode(player.isCreative(), state.cooldown);
        if (total <= 0) return;
        ((SpellData) player.getData(SpellData.DATA)).setActiveSkillCooldown(ID, total);
        try {
            PacketDistributor.sendToPlayer(player, new SActiveSkillCooldownPayload(ID, total, total, false));
        } catch (RuntimeException failure) {
            Edenpower.LOGGER.error("移形换影冷却投影失败：{}", player.getUUID(), failure);
        }
    }

    private static void syncCharge(ServerPlayer player, int requestId, int phase) {
        try {
            PacketDistributor.sendToPlayer(player, new SPhasingChargePayload(requestId, phase));
        } catch (RuntimeException failure) {
            Edenpower.LOGGER.error("移形换影蓄力投影失败：{}", player.getUUID(), failure);
        }
    }

    /** 向追踪该玩家的客户端及其自身广播表现阶段。 */
    private static void broadcast(ServerPlayer player, int phase) {
        try {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new SPhasingStatePayload(player.getId(), phase));
        } catch (RuntimeException failure) {
            Edenpower.LOGGER.error("移形换影表现投影失败：{}", player.getUUID(), failure);
        }
    }
}
