/*
 * Enforces the server side of air jumping: tryAirJump checks the skill's per-level jump count, the
 * player's movement state and a minimum tick gap, then performs the jump and counts it. Counts are
 * stored per player as jumps used, not jumps left, so remaining derives the left count from the
 * current skill level and a refill simply drops the used entry. syncToClient sends that derived
 * count to the player's client.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.journey.JourneyLifeService;
import com.dalbenia.edenpower.impl.journey.JourneyNode;
import com.dalbenia.edenpower.impl.journey.JourneyService;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.impl.util.GroundProbe;
import com.dalbenia.edenpower.network.SAirJumpPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloudRidingManager {
    // 两次空中跳跃之间的最小间隔（tick），由服务器侧限制。
    public static final int MIN_TICKS_BETWEEN_JUMPS = 4;

    // 本玩家的空中跳跃运行时状态：已用次数与上次跳跃的 tick。
    private static final class RuntimeState {
        /**
         * A missing entry means no jumps used; the value goes negative after grantAirJumps adds
         * jumps beyond the level's maximum.
         */
        final Map<UUID, Integer> jumpsUsed = new HashMap<>();
        final Map<UUID, Integer> lastJumpTick = new HashMap<>();

        void clear() {
            jumpsUsed.clear();
            lastJumpTick.clear();
        }
    }

    private static final RuntimeScope.Key<RuntimeState> RUNTIME =
            new RuntimeScope.Key<>(RuntimeState::new, RuntimeState::clear);

    private static RuntimeState state(ServerPlayer player) {
        return SpellRuntime.get(player, RUNTIME);
    }

    private static RuntimeState peek(ServerPlayer player) {
        return SpellRuntime.peek(player, RUNTIME);
    }

    private CloudRidingManager() {
    }

    /**
     * 真实落地：服务端碰撞与稳定地面查询共同确认。
     */
    public static boolean isRechargeState(ServerPlayer player) {
        // Both must agree; a player flagged on ground whom the probe rejects is blocked from air
        // jumping yet gets no refill.
        return player.onGround() && GroundProbe.isOnSolidGround(player);
    }

    /** 当前状态下不允许空中跳跃（引导中、着地、水中、攀爬、乘骑、滑翔、飞行、旁观）。 */
    public static boolean isAirJumpBlocked(ServerPlayer player) {
        return SoulHomecomingEffect.isChanneling(player)
                || player.onGround()
                || player.isInWater()
                || player.onClimbable()
                || player.isPassenger()
                || player.isFallFlying()
                || player.getAbilities().flying
                || player.isSpectator();
    }

    /** 把空中跳跃可用次数恢复到等级上限。*/
    public static void refillAirJumps(ServerPlayer player) {
        state(player).jumpsUsed.remove(player.getUUID());
    }

    /** 确认落地后恢复空中跳跃次数。 */
    public static void refillIfLanded(ServerPlayer player) {
        // Skips the ground probe when nothing was used, since there is nothing to refill.
        if (state(player).jumpsUsed.containsKey(player.getUUID()) && isRechargeState(player))
            refillAirJumps(player);
    }

    /** 增加剩余跳跃次数，并更新客户端。*/
    public static void grantAirJumps(ServerPlayer player, int count) {
        if (count <= 0) return;
        int used = state(player).jumpsUsed.getOrDefault(player.getUUID(), 0);
        // Example: max 2 and used 0, granting 1 stores -1, so remaining reports 3.
        state(player).jumpsUsed.put(player.getUUID(), used - count);
        syncToClient(player);
    }

    /** 向客户端同步当前剩余次数。 */
    public static void syncToClient(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new SAirJumpPayload(remaining(player)));
    }

    /** 清理玩家的空中跳跃状态。*/
    public static void clear(ServerPlayer player) {
        RuntimeState runtime = peek(player);
        if (runtime == null) return;
        runtime.jumpsUsed.remove(player.getUUID());
        runtime.lastJumpTick.remove(player.getUUID());
    }

    /** 查询此玩家当前剩余空中跳跃次数，供 S→C 同步和 Payload 构造。*/
    public static int remaining(ServerPlayer player) {
        int lvl = SkillStateService.get().getActiveSkillLevel(player, CloudRidingEffect.SKILL_ID);
        int max = CloudRidingEffect.maxAirJumps(SkillCatalog.get().getISkill(CloudRidingEffect.SKILL_ID), lvl);
        // Clamped at zero, so a level lowered below the used count reads as no jumps left, not a
        // negative count.
        return Math.max(0, max - state(player).jumpsUsed.getOrDefault(player.getUUID(), 0));
    }

    /**
     * 尝试消耗一次空中跳跃，成功返回 {@code true} 并实际执行 jumpFromGround()。
     */
    public static boolean tryAirJump(ServerPlayer player) {
        int lvl = SkillStateService.get().getActiveSkillLevel(player, CloudRidingEffect.SKILL_ID);
        int max = CloudRidingEffect.maxAirJumps(SkillCatalog.get().getISkill(CloudRidingEffect.SKILL_ID), lvl);
        // The maximum follows the current skill level on every call, so a level change applies to
        // the next jump.
        if (max <= 0) return false;

        if (isAirJumpBlocked(player)) {
            // 只有稳定落地或真正地面跳才补充——入水、攀爬、滑行、飞行都不补。
            if (isRechargeState(player)) refillAirJumps(player);
            return false;
        }

        UUID playerId = player.getUUID();
        RuntimeState runtime = state(player);
        int used = runtime.jumpsUsed.getOrDefault(playerId, 0);
        if (used >= max) return false;

        // 服务端强制两次空中跳跃之间的最小间隔。
        Integer last = runtime.lastJumpTick.get(playerId);
        // With the last jump at tick 100, a try at tick 103 is refused and one at tick 104 passes.
        if (last != null && player.tickCount - last < MIN_TICKS_BETWEEN_JUMPS) return false;

        // 按配置在空中跳跃时清除摔落距离。
        player.jumpFromGround();
        if (Config.SKYWARD_STEPS_CLEAR_FALL.get()) player.resetFallDistance();

        // Counted only after the jump ran, so refused attempts never use up a charge.
        runtime.jumpsUsed.put(playerId, used + 1);
        runtime.lastJumpTick.put(playerId, player.tickCount);

        // The journey node needs upward velocity after the jump and an active journey for this
        // skill.
        if (player.getDeltaMovement().y > 0 && JourneyLifeService.active(player, CloudRidingEffect.SKILL_ID, 1)) {
            JourneyService.record(player, JourneyNode.E09);
        }
        return true;
    }
}
