/*
 * Runs each player's hovering swords on the server. Attack hooks queue sword damage values, and a
 * server tick spawns them into a fan around the owner. After a hover period or a volley request,
 * each sword either homes on the owner's recently remembered target or fades out. Per-player
 * armies, remembered targets and proc ticks live in one RuntimeState reached through SpellRuntime,
 * and clearPlayer or clear drops them. Hover counts and launches go to the owner and to tracking
 * players as payloads, while snapshot and restore let a caller save hovering swords, pending
 * damage and the remaining spawn delay, then rebuild the army from them.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.server.effects.DamageStateGuard;
import com.dalbenia.edenpower.impl.server.skills.active.SpellUnlockService;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.impl.util.MyriadSwordLayout;
import com.dalbenia.edenpower.impl.util.MyriadSwordPath;
import com.dalbenia.edenpower.network.SSwordShadowFocusCountPayload;
import com.dalbenia.edenpower.network.SSwordShadowFocusLaunchPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MyriadSwordsTracker {

    /**
     * All values are game ticks. A hovering sword becomes due at HOVER_TICKS, and a due sword with
     * no target fades once it reaches LIFETIME_TICKS. FADING lasts FADE_TICKS before the sword is
     * removed. A new sword spawns at most once per SPAWN_INTERVAL_TICKS, and a volley launches one
     * sword every VOLLEY_INTERVAL_TICKS.
     */
    public static final int HOVER_TICKS    = 200;
    public static final int LIFETIME_TICKS = 300;
    public static final int FADE_TICKS     = 5;
    public static final int SPAWN_INTERVAL_TICKS = 30;
    public static final int VOLLEY_INTERVAL_TICKS = 2;

    /**
     * A remembered target is used only if it was stored at most this many ticks before the current
     * game time.
     */
    private static final int TARGET_VALID_TICKS = 100;
    /**
     * Damage type for fan swords. isMyriadSwordDamage recognises it, and dealDamage looks it up in
     * the level's damage type registry, which throws if it is not registered.
     */
    private static final ResourceKey<DamageType> SWORD_SHADOW_FOCUS_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE,
                    ResourceLocation.fromNamespaceAndPath("eden_power", "sword_shadow_focus"));

    /**
     * One instance serves every player, keyed by player UUID. nextSwordId is a single counter
     * across all armies and counterattack swords, so sword ids stay distinct until clear resets it
     * to 1.
     */
    private static final class RuntimeState {
        final Map<UUID, SwordArmy> armies = new HashMap<>();
        final Map<UUID, UUID> lastTarget = new HashMap<>();
        final Map<UUID, Long> lastTargetTick = new HashMap<>();
        final Map<UUID, Long> lastProcTick = new HashMap<>();
        int nextSwordId = 1;

        void clear() {
            this.armies.clear();
            this.lastTarget.clear();
            this.lastTargetTick.clear();
            this.lastProcTick.clear();
            this.nextSwordId = 1;
        }
    }

    /**
     * The key supplies the factory and the reset that RuntimeScope uses. state is used wherever
     * the code writes, and its result is never null-checked; every peek caller treats null as no
     * state.
     */
    private static final RuntimeScope.Key<RuntimeState> RUNTIME =
            new RuntimeScope.Key<>(RuntimeState::new, RuntimeState::clear);

    private static RuntimeState state(ServerPlayer player) {
        return SpellRuntime.get(player, RUNTIME);
    }

    private static RuntimeState peek(ServerPlayer player) {
        return SpellRuntime.peek(player, RUNTIME);
    }

    private static RuntimeState peek(MinecraftServer server) {
        return SpellRuntime.peek(server, RUNTIME);
    }

    private MyriadSwordsTracker() {
    }

    /**
     * HOVER swords sit in the fan and count toward the sword limit. HOMING swords fly to a target.
     * FADING swords only count down fadeAge before removal.
     */
    private enum Stage { HOVER, HOMING, FADING }

    /**
     * active is kept newest first, because tickArmy inserts at index 0 and hover slots follow list
     * order. pending holds damage values waiting to spawn, and volleyQueue holds hovering swords
     * in slot order for a volley. lastSentCount starts at -1 so the first syncCount always sends.
     */
    private static final class SwordArmy {
        final List<FlyingSword> active = new ArrayList<>();
        final Deque<Integer> pending = new ArrayDeque<>();
        final Deque<FlyingSword> volleyQueue = new ArrayDeque<>();
        int maxSwords = 1;
        /**
         * Long.MIN_VALUE means nothing has been scheduled. enqueue and restore set lastSpawnTick
         * before any spawn check reads it, and requestVolley sets nextVolleyTick.
         */
        long lastSpawnTick = Long.MIN_VALUE;
        long nextVolleyTick = Long.MIN_VALUE;
        int lastSentCount = -1;
    }

        /**
         * Holds one sword's motion state. beginHoming fills the homing fields and tickHoming
         * advances them; most of them are copied into the launch payload.
         */
        static final class FlyingSword {
        final int id;
        final float damage;

        Stage stage = Stage.HOVER;
        Vec3 pos = Vec3.ZERO;
        Vec3 prevPos = Vec3.ZERO;
        int age;

        /**
         * slot is the sword's index among hovering swords and fanCount is their total. Both are
         * rewritten every tick while the sword hovers.
         */
        int slot;
        int fanCount;

        Entity target;
        ResourceKey<DamageType> damageType = SWORD_SHADOW_FOCUS_DAMAGE;
        Vec3 direction = new Vec3(0.0, 1.0, 0.0);
        int flightTick;
        double launchDistance;
        double speed = 0.06;
        List<Vec3> waypoints = List.of();
        int waypointIndex;
        double floorY;
        /**
         * Placeholder weave with seed 0; beginHoming replaces it before any steering reads it.
         */
        MyriadSwordPath.Weave weave = MyriadSwordPath.weave(0L, 0);
        double weavePhase;

        int fadeAge;

        FlyingSword(int id, float damage) {
            this.id = id;
            this.damage = damage;
        }
    }

        /**
         * Stores the last living entity the player targeted and the tick it happened, which
         * resolveTarget trusts for TARGET_VALID_TICKS. A non-living target is ignored and leaves
         * the earlier memory in place.
         */
        public static void rememberTarget(ServerPlayer player, Entity target) {
        if (!(target instanceof LivingEntity)) return;
        RuntimeState runtime = state(player);
        runtime.lastTarget.put(player.getUUID(), target.getUUID());
        runtime.lastTargetTick.put(player.getUUID(), player.serverLevel().getGameTime());
    }

        /**
         * Returns true at most once per game tick per player. The first call in a tick records
         * that tick, and any further call in the same tick returns false.
         */
        public static boolean beginAttackProc(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        RuntimeState runtime = state(player);
        Long last = runtime.lastProcTick.get(player.getUUID());
        if (last != null && last == now) return false;
        runtime.lastProcTick.put(player.getUUID(), now);
        return true;
    }

    /**
     * Called per attack. Returns true when it either queued a sword's damage or started a volley.
     * The first call creates the army with lastSpawnTick backdated by SPAWN_INTERVAL_TICKS, so a
     * sword may spawn at once. Once the fan holds maxSwords hovering swords, an attack fires them
     * instead of adding more. Example at level 3: spawns at ticks 100, 130 and 160 fill the fan,
     * and an attack at 170 requests a volley.
     */
    public static boolean enqueue(ServerPlayer player, int level, int swordLevel, SkillView skill) {
        long now = player.serverLevel().getGameTime();
        SwordArmy army = state(player).armies.computeIfAbsent(
                player.getUUID(), id -> {
                    SwordArmy fresh = new SwordArmy();
                    fresh.lastSpawnTick = now - SPAWN_INTERVAL_TICKS;
                    return fresh;
                });
        army.maxSwords = Math.max(1, level);
        if (hoverCount(army) >= army.maxSwords) return requestVolley(army, now);
        // These checks refuse an attack during the spawn cooldown, or when active plus queued
        // swords already reach the limit, so pending never exceeds what can spawn.
        if (now - army.lastSpawnTick < SPAWN_INTERVAL_TICKS) return false;
        if (army.active.size() + army.pending.size() >= army.maxSwords) return false;
        // Uses the skill's sword_damage values at swordLevel when present; otherwise damageFor
        // falls back to its formula.
        ValueSet damages = skill == null ? null : skill.getValueSet("sword_damage");
        army.pending.add(damageFor(damages, swordLevel));
        return true;
    }

    /**
     * A configured value is rounded, with a floor of 1. Without values, damage is (level - 1) * 2
     * with a floor of 3, so levels 1 and 2 give 3, level 3 gives 4 and level 5 gives 8.
     */
    private static int damageFor(ValueSet damages, int level) {
        if (damages != null) {
            return Math.max(1, Math.round(damages.getValue(level)));
        }
        return Math.max(3, (level - 1) * 2);
    }

    private static int hoverCount(SwordArmy army) {
        int count = 0;
        for (FlyingSword sword : army.active) {
            if (sword.stage == Stage.HOVER) {
                count++;
            }
        }
        return count;
    }

    /**
     * Queues every hovering sword in slot order for tickVolley and schedules the first launch for
     * this tick. It refuses while an earlier volley is still draining or when nothing hovers.
     */
    private static boolean requestVolley(SwordArmy army, long now) {
        if (!army.volleyQueue.isEmpty()) {
            return false;
        }
        List<FlyingSword> hovering = new ArrayList<>();
        for (FlyingSword sword : army.active) {
            if (sword.stage == Stage.HOVER) {
                hovering.add(sword);
            }
        }
        if (hovering.isEmpty()) {
            return false;
        }
        hovering.sort(Comparator.comparingInt(sword -> sword.slot));
        army.volleyQueue.addAll(hovering);
        army.nextVolleyTick = now;
        return true;
    }

    /**
     * Only hovering swords are saved, each with damage, age and fan slot; homing and fading swords
     * are dropped. spawnDelay is the remaining spawn cooldown, clamped at 0.
     */
    public record StoredSword(float damage, int age, int slot) { }
    public record Snapshot(List<StoredSword> swords,
                           List<Integer> pending,
                           int maxSwords,
                           long spawnDelay) { }

    /**
     * Reads without creating state. With no army it returns an empty snapshot with one allowed
     * sword and no delay. Example: a last spawn at tick 1000 and now at 1010 give spawnDelay 1030
     * - 1010 = 20.
     */
    public static Snapshot snapshot(ServerPlayer player) {
        RuntimeState runtime = peek(player);
        SwordArmy army = runtime == null ? null : runtime.armies.get(player.getUUID());
        if (army == null) {
            return new Snapshot(List.of(), List.of(), 1, 0L);
        }
        return new Snapshot(
            army.active.stream()
                .filter(s -> s.stage == Stage.HOVER)
                .map(s -> new StoredSword(s.damage, s.age, s.slot))
                .toList(),
            List.copyOf(army.pending),
            army.maxSwords,
            Math.max(0L, army.lastSpawnTick + SPAWN_INTERVAL_TICKS - player.serverLevel().getGameTime()));
    }

    /**
     * Replaces the player's army. lastSpawnTick is set so the same cooldown remains: spawnDelay 20
     * restored at tick 5000 gives 5000 - 30 + 20 = 4990, so the next spawn is allowed at 5020.
     * Swords get fresh ids and are placed at once on their stored slot, and the count is sent with
     * the reset flag.
     */
    public static void restore(ServerPlayer player, Snapshot snapshot) {
        clearPlayer(player);
        SwordArmy army = new SwordArmy();
        army.maxSwords = snapshot.maxSwords();
        army.lastSpawnTick = player.serverLevel().getGameTime() - SPAWN_INTERVAL_TICKS + snapshot.spawnDelay();
        army.pending.addAll(snapshot.pending());
        RuntimeState runtime = state(player);
        for (StoredSword stored : snapshot.swords()) {
            FlyingSword sword = new FlyingSword(runtime.nextSwordId++, stored.damage());
            sword.age = stored.age();
            sword.slot = stored.slot();
            sword.pos = fanPosition(player, sword.slot, snapshot.swords().size());
            sword.prevPos = sword.pos;
            army.active.add(sword);
        }
        runtime.armies.put(player.getUUID(), army);
        sendCount(player, hoverCount(army), true);
        // Recording the count just sent keeps the next syncCount from sending it again.
        army.lastSentCount = hoverCount(army);
    }

        /**
         * Drops one player's army, target memory and proc tick; does nothing when no runtime state
         * exists.
         */
        public static void clearPlayer(ServerPlayer player) {
        RuntimeState runtime = peek(player);
        if (runtime != null) {
            clearPlayer(runtime, player.getUUID());
        }
    }

    private static void clearPlayer(RuntimeState runtime, UUID id) {
        runtime.armies.remove(id);
        runtime.lastTarget.remove(id);
        runtime.lastTargetTick.remove(id);
        runtime.lastProcTick.remove(id);
    }

        /**
         * Resets the whole runtime state for every player on this server, including the sword id
         * counter.
         */
        public static void clear(MinecraftServer server) {
        RuntimeState runtime = peek(server);
        if (runtime != null) {
            runtime.clear();
        }
    }

        /**
         * Also matches the counterattack damage type, which swords built by counterattack carry.
         */
        public static boolean isMyriadSwordDamage(DamageSource source) {
        return source.is(SWORD_SHADOW_FOCUS_DAMAGE)
            || com.dalbenia.edenpower.impl.server.effects.skillEffects.SixfoldStarRingTracker.isCounterattackDamage(source);
    }

        /**
         * After each server tick, advances every army whose owner is online, alive and still has a
         * positive sword_shadow_focus level, then syncs that army's hover count. Armies whose
         * owner fails a check, and armies left with no swords and nothing pending, are collected
         * and removed after the loop so the map is not changed during iteration. An owner who is
         * still online is then sent a count of 0 with the reset flag.
         */
        @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        RuntimeState runtime = peek(server);
        if (runtime == null || runtime.armies.isEmpty()) {
            return;
        }
        Set<UUID> stale = new HashSet<>();
        for (Map.Entry<UUID, SwordArmy> entry : runtime.armies.entrySet()) {
            UUID id = entry.getKey();
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null || player.isRemoved() || !player.isAlive()) {
                stale.add(id);
                continue;
            }
            if (SkillStateService.get().getActiveSkillLevel(player, "sword_shadow_focus") <= 0) {
                stale.add(id);
                continue;
            }
            tickArmy(player, entry.getValue(), player.serverLevel().getGameTime());
            syncCount(player, entry.getValue());
            if (entry.getValue().active.isEmpty() && entry.getValue().pending.isEmpty()) {
                stale.add(id);
            }
        }
        for (UUID id : stale) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            clearPlayer(runtime, id);
            if (player != null) {
                sendCount(player, 0, true);
            }
        }
    }

    /**
     * Runs one tick in a fixed order: spawn, re-lay the fan, volley launch, due checks, then
     * flight and fade steps. Because of this order, a sword launched this tick also moves once
     * this tick.
     */
    private static void tickArmy(ServerPlayer owner, SwordArmy army, long now) {
        FlyingSword fresh = null;
        if (!army.pending.isEmpty()) {
            // At most one sword spawns per tick. If it cannot spawn now, every queued damage is
            // discarded rather than kept for later.
            boolean canSpawn = army.active.size() < army.maxSwords
                && now - army.lastSpawnTick >= SPAWN_INTERVAL_TICKS;
            if (canSpawn) {
                fresh = new FlyingSword(state(owner).nextSwordId++, army.pending.poll());
                // Inserting at the front gives the new sword slot 0 and shifts each older hovering
                // sword one slot along.
                army.active.add(0, fresh);
                army.lastSpawnTick = now;
            } else {
                army.pending.clear();
            }
        }

        // Slots are reassigned in list order among hovering swords only, so a launched sword's gap
        // closes on the next tick. Age still increases for swords in every stage.
        int hoverCount = hoverCount(army);
        int hoverIndex = 0;
        for (FlyingSword sword : army.active) {
            sword.age++;
            if (sword.stage != Stage.HOVER) continue;
            sword.slot = hoverIndex;
            sword.fanCount = hoverCount;
            sword.prevPos = sword.pos;
            sword.pos = fanPosition(owner, hoverIndex, hoverCount);
            sword.direction = fanDirection(owner, hoverIndex, hoverCount);
            hoverIndex++;
        }
        if (fresh != null) {
            playSpawnFeedback(owner, fresh.pos);
            // Two or more hovering swords right after a spawn unlock the refracted_blades spell
            // for the owner.
            if (hoverCount(army) >= 2) {
                SpellUnlockService.unlock(owner, "refracted_blades");
            }
        }

        tickVolley(army, owner, now);

        // A hovering sword is due at HOVER_TICKS. With a live target and a full fan, all hovering
        // swords go out as a volley. Otherwise each due sword homes on the target alone, or, with
        // no target, waits until LIFETIME_TICKS and then fades.
        boolean anyDue = false;
        for (FlyingSword s : army.active) {
            if (s.stage == Stage.HOVER && s.age >= HOVER_TICKS) { anyDue = true; break; }
        }
        if (anyDue) {
            LivingEntity target = resolveTarget(owner, now);
            if (target != null && hoverCount(army) >= army.maxSwords) {
                requestVolley(army, now);
            } else {
                for (FlyingSword s : army.active) {
                    if (s.stage != Stage.HOVER || s.age < HOVER_TICKS) continue;
                    if (target != null) {
                        startHoming(s, owner, target);
                    } else if (s.age >= LIFETIME_TICKS) {
                        startFading(s, owner);
                    }
                }
            }
        }

        // Finished swords are collected first and removed after the loop, so active is not changed
        // while it is being iterated.
        List<FlyingSword> finished = null;
        for (FlyingSword s : army.active) {
            if (s.stage == Stage.HOMING && tickHoming(s, owner)) {
                if (finished == null) finished = new ArrayList<>();
                finished.add(s);
            } else if (s.stage == Stage.FADING && tickFading(s)) {
                if (finished == null) finished = new ArrayList<>();
                finished.add(s);
            }
        }
        if (finished != null) {
            army.active.removeAll(finished);
        }
    }

    /**
     * Launches at most one sword per call, then waits VOLLEY_INTERVAL_TICKS. Queued swords that
     * have already left HOVER or been removed are skipped within the same call. The launched sword
     * homes on the current target, or fades when no target is valid.
     */
    private static void tickVolley(SwordArmy army, ServerPlayer owner, long now) {
        if (army.volleyQueue.isEmpty()) {
            army.nextVolleyTick = Long.MIN_VALUE;
            return;
        }
        if (now < army.nextVolleyTick) {
            return;
        }

        FlyingSword sword;
        do {
            sword = army.volleyQueue.poll();
        } while (sword != null
            && (sword.stage != Stage.HOVER || !army.active.contains(sword)));

        if (sword == null) {
            army.nextVolleyTick = Long.MIN_VALUE;
            return;
        }

        LivingEntity target = resolveTarget(owner, now);
        if (target != null) {
            startHoming(sword, owner, target);
        } else {
            startFading(sword, owner);
        }
        army.nextVolleyTick = now + VOLLEY_INTERVAL_TICKS;
    }

    /**
     * Position and heading both come from MyriadSwordLayout for the same index and count, so a
     * slot's place and facing stay consistent.
     */
    private static Vec3 fanPosition(ServerPlayer owner, int index, int count) {
        return MyriadSwordLayout.position(owner, index, count, 1.0f);
    }

    private static Vec3 fanDirection(ServerPlayer owner, int index, int count) {
        return MyriadSwordLayout.direction(owner, index, count, 1.0f);
    }

    /**
     * Returns the remembered target only if it was stored within TARGET_VALID_TICKS, is found in
     * the owner's current level, and is a living, unremoved, alive entity; any failed check
     * returns null. Example: a target stored at tick 500 is usable through tick 600 and gives null
     * from tick 601.
     */
    private static LivingEntity resolveTarget(ServerPlayer owner, long now) {
        RuntimeState runtime = peek(owner);
        if (runtime == null) {
            return null;
        }
        UUID targetId = runtime.lastTarget.get(owner.getUUID());
        if (targetId == null) return null;
        Long tick = runtime.lastTargetTick.get(owner.getUUID());
        if (tick == null || now - tick > TARGET_VALID_TICKS) return null;
        if (!(owner.level() instanceof ServerLevel level)) return null;
        Entity e = level.getEntity(targetId);
        if (!(e instanceof LivingEntity living)) return null;
        if (living.isRemoved() || !living.isAlive()) return null;
        return living;
    }

    /**
     * Switches the sword to homing, announces the launch to clients and plays the launch sound at
     * the sword's current position.
     */
    private static void startHoming(FlyingSword sword, ServerPlayer owner, LivingEntity target) {
        beginHoming(sword, owner, target);
        sendLaunch(owner, sword);
        playLaunchFeedback(owner, sword.pos);
    }

    /**
     * Builds a homing sword outside any army, using level as its damage and the counterattack
     * damage type. It is not added to an active list, so tickArmy never advances it, and no launch
     * payload is sent here.
     */
    static FlyingSword counterattack(
        ServerPlayer owner, Entity target, int level, Vec3 position, Vec3 direction) {
        FlyingSword sword = new FlyingSword(state(owner).nextSwordId++, level);
        sword.pos = position;
        sword.prevPos = position;
        sword.direction = direction;
        sword.damageType = com.dalbenia.edenpower.impl.server.effects.skillEffects.SixfoldStarRingTracker
            .COUNTERATTACK_DAMAGE;
        beginHoming(sword, owner, target);
        playLaunchFeedback(owner, position);
        return sword;
    }

    /**
     * Resets flight progress and derives the path from the owner's height and the target's body
     * centre. The result is a floor height, a speed, detour waypoints through the level, and a
     * weave seeded from the owner, sword and target entity ids.
     */
    private static void beginHoming(FlyingSword sword, ServerPlayer owner, Entity target) {
        sword.stage = Stage.HOMING;
        sword.target = target;
        sword.flightTick = 0;
        sword.launchDistance = 0.0;
        sword.waypointIndex = 0;
        Vec3 center = targetCenter(target);
        sword.floorY = MyriadSwordPath.floorY(owner.getY(), center);
        sword.speed = MyriadSwordPath.speed();
        sword.waypoints = MyriadSwordPath.detour(
            owner.serverLevel(), sword.pos, center, sword.floorY);
        long seed = MyriadSwordPath.seed(owner.getId(), sword.id, target.getId());
        sword.weave = MyriadSwordPath.weave(seed, sword.id);
        sword.weavePhase = 0.0;
    }

    /**
     * Returns true when the sword is done: its target is gone, dead or in another level (no
     * damage), it hits, or it has flown more than 160 ticks. A hit is checked before moving,
     * within 0.7 blocks of the target centre, and again after moving, via
     * MyriadSwordPath.passesThrough on the step just taken.
     */
    static boolean tickHoming(FlyingSword sword, ServerPlayer owner) {
        Entity target = sword.target;
        boolean valid = target != null
            && !target.isRemoved()
            && target.isAlive()
            && target.level() == owner.level();
        if (!valid) {
            return true;
        }

        Vec3 center = targetCenter(target);
        if (sword.pos.distanceTo(center) <= 0.7) {
            dealDamage(owner, target, sword.damage, sword.damageType);
            playHitFeedback(owner, sword.pos);
            return true;
        }

        sword.flightTick++;
        if (sword.flightTick > 160) {
            return true;
        }

        // Waypoints are consumed in order once the sword is within 1 block of the current one.
        // After the last waypoint the sword aims straight at the target centre.
        if (sword.waypointIndex < sword.waypoints.size()
                && sword.pos.distanceTo(sword.waypoints.get(sword.waypointIndex)) <= 1.0) {
            sword.waypointIndex++;
        }
        Vec3 aim = sword.waypointIndex < sword.waypoints.size()
            ? sword.waypoints.get(sword.waypointIndex) : center;

        Vec3 from = sword.pos;
        Vec3 next;
            // While the launch vector holds, the sword keeps its launch direction and accumulates
            // launchDistance. After that, the weave phase advances and steering bends the
            // direction toward aim.
            if (MyriadSwordPath.holdingLaunchVector(sword.launchDistance)) {
            double step = MyriadSwordPath.launchStep(sword.launchDistance, sword.speed);
            next = MyriadSwordPath.advance(from, sword.direction, step, sword.floorY);
            sword.launchDistance += step;
        } else {
            sword.weavePhase += sword.weave.phaseStep();
            sword.direction = MyriadSwordPath.steer(
                sword.direction, from, aim, sword.weavePhase, sword.weave);
            next = MyriadSwordPath.advance(from, sword.direction, sword.speed, sword.floorY);
        }
        sword.prevPos = from;
        sword.pos = next;

        // Trail particles are sent on even flight ticks only.
        if (sword.flightTick % 2 == 0 && owner.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ENCHANT,
                sword.pos.x, sword.pos.y, sword.pos.z, 2, 0.05, 0.05, 0.05, 0.0);
        }

        if (MyriadSwordPath.passesThrough(from, next, center)) {
            dealDamage(owner, target, sword.damage, sword.damageType);
            playHitFeedback(owner, sword.pos);
            return true;
        }
        return false;
    }

    /**
     * A fading sword is announced with the same launch payload, in mode 1. It deals no damage and
     * is removed after FADE_TICKS ticks.
     */
    private static void startFading(FlyingSword sword, ServerPlayer owner) {
        sword.stage = Stage.FADING;
        sword.fadeAge = 0;
        sendLaunch(owner, sword);
    }

    private static boolean tickFading(FlyingSword sword) {
        sword.fadeAge++;
        return sword.fadeAge >= FADE_TICKS;
    }

    /**
     * Aims at the middle of the bounding box: a target 1.8 blocks tall standing at y 64 gives a
     * centre at y 64.9.
     */
    private static Vec3 targetCenter(Entity target) {
        return new Vec3(target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ());
    }

    /**
     * Skips targets removed or killed since the last check. The owner is passed as the source
     * entity so the hit is attributed to them, and DamageStateGuard applies the hurt.
     */
    private static void dealDamage(ServerPlayer owner, Entity target,
                                   float amount, ResourceKey<DamageType> damageType) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        if (target.isRemoved() || !target.isAlive()) return;
        Registry<DamageType> registry = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        Holder<DamageType> type = registry.getHolderOrThrow(damageType);
        DamageSource source = new DamageSource(type, owner);
        DamageStateGuard.hurt(target, source, amount);
    }

    private static void playSpawnFeedback(ServerPlayer owner, Vec3 pos) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        level.sendParticles(ParticleTypes.ENCHANT, pos.x, pos.y, pos.z,
            10, 0.2, 0.25, 0.2, 0.25);
        level.playSound(null, pos.x, pos.y, pos.z,
            SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.5f, 1.6f);
    }

    private static void playLaunchFeedback(ServerPlayer owner, Vec3 pos) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        level.playSound(null, pos.x, pos.y, pos.z,
            SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.7f, 1.5f);
    }

    private static void playHitFeedback(ServerPlayer owner, Vec3 pos) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        level.sendParticles(ParticleTypes.CRIT, pos.x, pos.y, pos.z,
            12, 0.25, 0.25, 0.25, 0.2);
        level.playSound(null, pos.x, pos.y, pos.z,
            SoundEvents.PLAYER_ATTACK_CRIT,
            SoundSource.PLAYERS, 0.8f, 1.4f);
    }

    /**
     * Sends only when the hover count differs from the last one sent, and without the reset flag.
     */
    private static void syncCount(ServerPlayer owner, SwordArmy army) {
        int count = hoverCount(army);
        if (count == army.lastSentCount) return;
        army.lastSentCount = count;
        sendCount(owner, count);
    }

    private static void sendCount(ServerPlayer owner, int count) {
        sendCount(owner, count, false);
    }

    /**
     * Goes to the owner and to every player tracking the owner.
     */
    private static void sendCount(ServerPlayer owner, int count, boolean resetFlights) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            owner, new SSwordShadowFocusCountPayload(owner.getId(), count, resetFlights));
    }

    /**
     * When one player starts tracking another, only the observer receives the owner's current
     * count with reset, plus each non-hovering sword.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer observer)) {
            return;
        }
        if (event.getTarget() instanceof ServerPlayer owner) {
            syncObserver(observer, owner);
        }
    }

    /**
     * After a dimension change, the owner's own client is resynced as its own observer.
     */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer owner) {
            syncObserver(owner, owner);
        }
    }

    /**
     * Sends count 0 with reset when the owner has no army; otherwise it sends the hover count,
     * then a launch payload stamped with the current game time for each homing or fading sword.
     */
    private static void syncObserver(ServerPlayer observer, ServerPlayer owner) {
        RuntimeState runtime = peek(owner);
        SwordArmy army = runtime == null ? null : runtime.armies.get(owner.getUUID());
        if (army == null) {
            sendDirectCount(observer, owner, 0, true);
            return;
        }
        sendDirectCount(observer, owner, hoverCount(army), true);
        long now = owner.serverLevel().getGameTime();
        for (FlyingSword sword : army.active) {
            if (sword.stage != Stage.HOVER) {
                sendDirectLaunch(observer, owner, sword, now);
            }
        }
    }

    private static void sendDirectCount(ServerPlayer observer, ServerPlayer owner,
                                        int count, boolean resetFlights) {
        PacketDistributor.sendToPlayer(observer,
            new SSwordShadowFocusCountPayload(owner.getId(), count, resetFlights));
    }

    private static void sendDirectLaunch(ServerPlayer observer, ServerPlayer owner,
                                         FlyingSword sword, long now) {
        PacketDistributor.sendToPlayer(observer, launchPayload(owner, sword, now));
    }

    /**
     * Stamps the payload one tick early. sendLaunch is only reached from tickArmy before that
     * tick's flight loop, which then advances the sword once more in the same tick, so the payload
     * holds the state from before that step.
     */
    private static void sendLaunch(ServerPlayer owner, FlyingSword sword) {
        long stateGameTime = owner.serverLevel().getGameTime() - 1L;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            owner, launchPayload(owner, sword, stateGameTime));
    }

    /**
     * Mode is 0 for homing and 1 for any other stage, and the target id is -1 unless the sword is
     * homing with a target. The remaining fields copy the sword's flight state as it stands at the
     * given time.
     */
    static SSwordShadowFocusLaunchPayload launchPayload(
        ServerPlayer owner, FlyingSword sword, long now) {
        int targetId = sword.stage == Stage.HOMING && sword.target != null
            ? sword.target.getId() : -1;
        return new SSwordShadowFocusLaunchPayload(owner.getId(), sword.id, targetId,
            sword.stage == Stage.HOMING ? 0 : 1, now,
            sword.pos, sword.direction, sword.speed, sword.floorY, sword.launchDistance,
            sword.weavePhase, sword.flightTick, sword.fadeAge, sword.waypointIndex,
            sword.waypoints);
    }
}
