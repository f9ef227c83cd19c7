/*
 * Keeps the per-server runtime for six-star guiding in one RuntimeScope entry reached through
 * SpellRuntime: per-player stacks with a release timer, each player's last proc tick, and the
 * falling meteors. SixStarGuidingEffect feeds stacks through beginAttackProc and addStack. Each
 * server tick, onServerTick drops players who left or lost the skill, moves meteors, then lets
 * each due timer spend one stack on meteors aimed at nearby targets. Landing meteors deal a
 * dedicated damage type that the effect ignores, and snapshot and restore carry stacks and the
 * remaining timer across a state reset.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.effects.DamageStateGuard;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.network.SSixStarGuidingMeteorPayload;
import com.dalbenia.edenpower.network.SSixStarGuidingStackPayload;
import com.dalbenia.edenpower.network.SkillTriggerPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SixStarGuidingTracker {

    /**
     * addStack stops gaining at this cap and restore clamps into 0..6.
     */
    public static final int MAX_STACKS = 6;
    /**
     * Ticks between release checks for one player, so at most one stack is spent per interval.
     */
    public static final int AUTO_RELEASE_TICKS = 60;
    /**
     * A meteor starts this far above the target's head and drops this much per tick, so an
     * undelayed meteor over a still target lands on its 9th falling tick: 8 * 0.24 = 1.92 is short
     * of 2.0, and 9 * 0.24 = 2.16 passes it.
     */
    public static final double FALL_HEIGHT = 2.0;
    public static final double FALL_SPEED = 0.24;
    /**
     * The fallback range is 10 plus 2 per level above 1; MAX_CAST_RANGE caps both fallback and
     * configured ranges.
     */
    public static final double CAST_RANGE_BASE = 10.0;
    public static final double CAST_RANGE_PER_LEVEL = 2.0;
    private static final double MAX_CAST_RANGE = 20.0;
    private static final int MULTI_TARGET_DELAY_MIN = 1;
    private static final int MULTI_TARGET_DELAY_MAX = 5;
    private static final double BROADCAST_RADIUS = 64.0;
    private static final String SIX_STAR_GUIDING_ID = "six_star_guiding";

    /**
     * Damage type given to meteor hits and tested by isSixStarGuidingDamage; it must be
     * registered, since dealDamage looks it up with OrThrow calls.
     */
    private static final ResourceKey<DamageType> SIX_STAR_GUIDING_DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("eden_power", "six_star_guiding"));

    /**
     * 全部运行态归档到单个 {@link RuntimeScope.Key}，而不是各自一个 per-player map，
     * 由 {@link #clear()} 一并清理。
     *
     * <p>meteor 列表没有 owner 索引，按玩家清理时直接线性扫描；owner 已移除的流星会在
     * {@code tickMeteor} 的有效性判定失败后自行移除。</p>
     */
    private static final class RuntimeState {
        final Map<UUID, PlayerState> states = new HashMap<>();
        final Map<UUID, Long> lastProcTick = new HashMap<>();
        final List<Meteor> meteors = new ArrayList<>();
        int nextMeteorId;

        void clear() {
            states.clear();
            lastProcTick.clear();
            meteors.clear();
            nextMeteorId = 0;
        }
    }

    private static final RuntimeScope.Key<RuntimeState> RUNTIME = new RuntimeScope.Key<>(
            RuntimeState::new,
            RuntimeState::clear);

    /**
     * state creates the runtime when absent; the peek variants return null instead, and their
     * callers here check for that.
     */
    private static RuntimeState state(ServerPlayer player) { return SpellRuntime.get(player, RUNTIME); }

    private static RuntimeState peek(MinecraftServer server) { return SpellRuntime.peek(server, RUNTIME); }

    private static RuntimeState peek(ServerPlayer player) { return SpellRuntime.peek(player, RUNTIME); }

    private SixStarGuidingTracker() {
    }

    /**
     * stacks stays within 0..MAX_STACKS; nextAutoTick is the game time of the next release check.
     */
    private static final class PlayerState {
        int stacks;
        long nextAutoTick;
    }

    private static final class Meteor {
        final int id;
        final ServerPlayer owner;
        final ServerLevel level;
        final LivingEntity target;
        final float damage;
        final Vec3 start;
        final int delay;

        /**
         * Follows the target's x and z each tick; its final value is where the impact sound plays.
         */
        Vec3 pos;
        /**
         * Counts only ticks in which owner and target were valid; the first delay ticks are spent
         * waiting.
         */
        int age;

        Meteor(int id, ServerPlayer owner, ServerLevel level, LivingEntity target, float damage, Vec3 start, int delay) {
            this.id = id;
            this.owner = owner;
            this.level = level;
            this.target = target;
            this.damage = damage;
            this.start = start;
            this.delay = delay;
            this.pos = start;
        }
    }

    /**
     * Allows one proc attempt per player per game tick: a second damage event in the same tick
     * returns false, while any other tick is accepted and recorded.
     */
    public static boolean beginAttackProc(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        RuntimeState runtime = state(player);
        Long last = runtime.lastProcTick.get(player.getUUID());
        if (last != null && last == now) {
            return false;
        }
        runtime.lastProcTick.put(player.getUUID(), now);
        return true;
    }

    /**
     * The first stack creates the state, so the first release check comes AUTO_RELEASE_TICKS
     * later; at the cap nothing changes and no sync is sent.
     */
    public static void addStack(ServerPlayer player) {
        PlayerState state = stateOf(player);
        if (state.stacks >= MAX_STACKS) {
            return;
        }
        state.stacks++;
        sync(player);
    }

    public static int stacks(ServerPlayer player) {
        RuntimeState runtime = peek(player);
        PlayerState state = runtime == null ? null : runtime.states.get(player.getUUID());
        return state == null ? 0 : state.stacks;
    }

    public record Snapshot(int stacks, long remainingTicks) {
    }

    /**
     * Remaining ticks clamp at 0 when overdue, e.g. nextAutoTick 1060 at game time 1030 gives 30;
     * with no state, the full interval is reported.
     */
    public static Snapshot snapshot(ServerPlayer player) {
        RuntimeState runtime = peek(player);
        PlayerState state = runtime == null ? null : runtime.states.get(player.getUUID());
        return new Snapshot(
                stacks(player),
                state == null ? AUTO_RELEASE_TICKS : Math.max(0L, state.nextAutoTick - player.serverLevel().getGameTime()));
    }

    public static void restore(ServerPlayer player, Snapshot snapshot) {
        // Clearing first also drops the player's in-flight meteors and last proc tick, so only the
        // snapshot's stacks and timer survive.
        clearPlayer(player);
        PlayerState state = stateOf(player);
        // Out-of-range values clamp, e.g. 9 becomes 6 and -1 becomes 0.
        state.stacks = Math.clamp(snapshot.stacks(), 0, MAX_STACKS);
        state.nextAutoTick = player.serverLevel().getGameTime() + snapshot.remainingTicks();
        sync(player);
    }

    private static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new SSixStarGuidingStackPayload(stacks(player)));
    }

    private static void autoReleaseIfDue(ServerPlayer player, PlayerState state) {
        ServerLevel world = player.serverLevel();
        long now = world.getGameTime();
        if (now < state.nextAutoTick) {
            return;
        }
        // The timer restarts before the stack and skill checks, so an empty or skill-less check
        // still waits a full interval.
        state.nextAutoTick = now + AUTO_RELEASE_TICKS;
        if (state.stacks <= 0) {
            return;
        }

        int level = SkillStateService.get().getActiveSkillLevel(player, SIX_STAR_GUIDING_ID);
        if (level <= 0) {
            return;
        }
        // The stack is spent and synced before targets are chosen, so a release with no target in
        // range still costs a stack.
        state.stacks--;
        sync(player);

        SkillView skill = SkillCatalog.get().getISkill(SIX_STAR_GUIDING_ID);
        // The skill level also sets the target count: up to max(1, level) nearest targets within
        // range.
        List<LivingEntity> targets = selectTargets(player, level, castRange(skill, level));
        if (targets.isEmpty()) {
            return;
        }

        float damage = damageFor(skill, level);
        boolean multi = targets.size() > 1;
        RandomSource random = player.getRandom();
        for (LivingEntity target : targets) {
            // nextInt(5) + 1 gives a delay of 1 to 5 ticks, staggering multi-target impacts.
            int delay = multi ? MULTI_TARGET_DELAY_MIN + random.nextInt(MULTI_TARGET_DELAY_MAX - MULTI_TARGET_DELAY_MIN + 1) : 0;
            Vec3 start = new Vec3(target.getX(), targetTop(target) + FALL_HEIGHT, target.getZ());
            RuntimeState runtime = state(player);
            int meteorId = runtime.nextMeteorId++;
            runtime.meteors.add(new Meteor(meteorId, player, world, target, damage, start, delay));
            // The payload carries meteor id, target id, release time, start point and delay; a
            // null excluded player leaves the owner among the receivers.
            PacketDistributor.sendToPlayersNear(world, null, start.x, start.y, start.z, BROADCAST_RADIUS,
                    new SSixStarGuidingMeteorPayload(meteorId, target.getId(), now, start, delay));
        }
        playCastFeedback(player);
    }

    /**
     * Without a damage table, damage is 2 plus 0.5 per level above 1 (level 3 gives 3.0);
     * configured values are floored at 0.5.
     */
    private static float damageFor(SkillView skill, int level) {
        ValueSet damages = skill == null ? null : skill.getValueSet(SixStarGuidingEffect.METEOR_DAMAGE);
        if (damages == null || damages.values().isEmpty()) {
            return 2.0f + Math.max(0, level - 1) * 0.5f;
        }
        return Math.max(0.5f, damages.getValue(level));
    }

    /**
     * Configured ranges clamp to 0..MAX_CAST_RANGE, e.g. 25 becomes 20; an absent or empty table
     * uses the level fallback.
     */
    private static double castRange(SkillView skill, int level) {
        ValueSet ranges = skill == null ? null : skill.getValueSet(SixStarGuidingEffect.METEOR_RANGE);
        if (ranges == null || ranges.values().isEmpty()) {
            return fallbackCastRange(level);
        }
        return Math.min(MAX_CAST_RANGE, Math.max(0.0, ranges.getValue(level)));
    }

    /**
     * Level 1 gives 10 and level 6 gives 20, while level 8 would give 24 but is capped at 20.
     */
    private static double fallbackCastRange(int level) {
        return Math.min(MAX_CAST_RANGE, CAST_RANGE_BASE + Math.max(0, level - 1) * CAST_RANGE_PER_LEVEL);
    }

    private static List<LivingEntity> selectTargets(ServerPlayer player, int level, double range) {
        return HostileTargets.nearestTargets(player, range, Math.max(1, level));
    }

    public static void clearPlayer(ServerPlayer player) {
        RuntimeState runtime = peek(player);
        if (runtime != null) {
            clearPlayer(runtime, player.getUUID());
        }
    }

    private static void clearPlayer(RuntimeState runtime, UUID id) {
        runtime.states.remove(id);
        runtime.lastProcTick.remove(id);
        // This is a linear scan, since meteors are not indexed by owner.
        runtime.meteors.removeIf(meteor -> meteor.owner.getUUID().equals(id));
    }

    public static void clear(MinecraftServer server) {
        RuntimeState runtime = peek(server);
        if (runtime != null) {
            runtime.clear();
        }
    }

    public static boolean isSixStarGuidingDamage(DamageSource source) {
        return source.is(SIX_STAR_GUIDING_DAMAGE);
    }

    private static PlayerState stateOf(ServerPlayer player) {
        return state(player).states.computeIfAbsent(player.getUUID(), id -> {
            PlayerState fresh = new PlayerState();
            fresh.nextAutoTick = player.serverLevel().getGameTime() + AUTO_RELEASE_TICKS;
            return fresh;
        });
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // 运行态尚未建立时用 peek 直接跳过，避免无谓分配一堆空集合。
        RuntimeState runtime = peek(server);
        if (runtime == null) return;
        if (!runtime.states.isEmpty()) {
            // Ids are collected and removed after forEach, because removing from the HashMap
            // inside forEach would throw ConcurrentModificationException.
            List<UUID> clearedIds = new ArrayList<>();
            List<ServerPlayer> clearedPlayers = new ArrayList<>();
            runtime.states.forEach((playerId, playerState) -> {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                boolean drop = player == null || player.isRemoved()
                        || SkillStateService.get().getActiveSkillLevel(player, SIX_STAR_GUIDING_ID) <= 0;
                if (drop) {
                    clearedIds.add(playerId);
                    if (player != null) clearedPlayers.add(player);
                }
            });
            for (UUID id : clearedIds) clearPlayer(runtime, id);
            // Players still online are synced after removal, so their client sees 0 stacks.
            for (ServerPlayer player : clearedPlayers) sync(player);
        }
        if (!runtime.meteors.isEmpty()) {
            List<Meteor> finished = null;
            for (Meteor meteor : runtime.meteors) {
                if (tickMeteor(meteor)) {
                    if (finished == null) finished = new ArrayList<>();
                    finished.add(meteor);
                }
            }
            // Removal waits until after the loop for the same reason, and meteors released later
            // in this tick first move on the next tick.
            if (finished != null) runtime.meteors.removeAll(finished);
        }
        if (!runtime.states.isEmpty()) {
            for (Map.Entry<UUID, PlayerState> entry : runtime.states.entrySet()) {
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (player != null) autoReleaseIfDue(player, entry.getValue());
            }
        }
    }

    /**
     * Returns true when the meteor should be removed: owner or target removed, dead or in another
     * level, or the meteor has landed.
     */
    private static boolean tickMeteor(Meteor meteor) {
        ServerPlayer owner = meteor.owner;
        LivingEntity target = meteor.target;
        boolean ownerValid = !owner.isRemoved() && owner.isAlive() && owner.level() == meteor.level;
        boolean targetValid = !target.isRemoved() && target.isAlive() && target.level() == meteor.level;
        if (!ownerValid || !targetValid) {
            return true;
        }

        meteor.age++;
        // With delay 3, ages 1 to 3 only wait, and age 4 is the first falling tick, with elapsed
        // 1.
        if (meteor.age <= meteor.delay) {
            return false;
        }
        double elapsed = meteor.age - meteor.delay;
        double top = targetTop(target);
        // Height counts down from the fixed start rather than the target's position, so a rising
        // target is reached sooner.
        double y = meteor.start.y - elapsed * FALL_SPEED;
        if (y <= top) {
            meteor.pos = new Vec3(target.getX(), top, target.getZ());
            dealDamage(owner, meteor.level, target, meteor.damage);
            playImpactFeedback(meteor.level, meteor.pos);
            return true;
        }
        meteor.pos = new Vec3(target.getX(), y, target.getZ());
        return false;
    }

    private static double targetTop(LivingEntity target) {
        return target.getY() + target.getBbHeight();
    }

    /**
     * Re-checks the target, then hurts it through DamageStateGuard with the meteor damage type and
     * the owner as the causing entity.
     */
    private static void dealDamage(ServerPlayer owner, ServerLevel level, LivingEntity target, float amount) {
        if (target.isRemoved() || !target.isAlive()) {
            return;
        }
        Registry<DamageType> registry = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        Holder<DamageType> type = registry.getHolderOrThrow(SIX_STAR_GUIDING_DAMAGE);
        DamageSource source = new DamageSource(type, owner);
        DamageStateGuard.hurt(target, source, amount);
    }

    private static void playImpactFeedback(ServerLevel level, Vec3 pos) {
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.35f, 1.4f);
    }

    /**
     * Sends the trigger payload to the owner only and plays a chime 0.4 above the owner's head.
     */
    private static void playCastFeedback(ServerPlayer owner) {
        PacketDistributor.sendToPlayer(owner, new SkillTriggerPayload(SIX_STAR_GUIDING_ID));
        if (owner.level() instanceof ServerLevel level) {
            double y = owner.getY() + owner.getBbHeight() + 0.4;
            level.playSound(null, owner.getX(), y, owner.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.6f, 1.5f);
        }
    }
}
