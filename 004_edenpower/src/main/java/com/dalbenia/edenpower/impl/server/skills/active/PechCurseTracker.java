/*
 * Simulates server-side curse projectiles. A cast registers one with an id, a sanitized radius and
 * a capped lifetime, and tells nearby clients. On each post server tick, every live curse is moved
 * one step, checked against blocks and entities along that step, and dropped when it expires or
 * its caster is gone. On impact it broadcasts a burst, damages living entities in a box around the
 * point, and gives each one a random debuff. The curse list and id counter live in one State per
 * runtime scope, reached through the caster or the server.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.combat.targeting.ActiveSkillTargetingHelper;
import com.dalbenia.edenpower.impl.combat.targeting.SpellTargets;
import com.dalbenia.edenpower.impl.compat.SpellRaycast;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.impl.spellport.ImportedDamage;
import com.dalbenia.edenpower.network.SPechCursePayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PechCurseTracker {
    /**
     * Used when the requested radius is zero, negative, NaN or infinite.
     */
    private static final double FALLBACK_RADIUS = 2;
    /**
     * Padding added around the swept segment's box for the entity search.
     */
    private static final double HIT_PADDING = 0.3;
    /**
     * Cast and burst packets reach players within this many blocks of the origin or impact point.
     */
    private static final double BROADCAST_RADIUS = 64;
    /**
     * One per runtime scope, fetched through SpellRuntime from a player or from the server.
     */
    private static final class State {
        final List<Curse> curses = new ArrayList<>();
        int nextProjectileId;
    }
    /**
     * The reset action clears only the curse list, so nextProjectileId keeps counting and ids stay
     * distinct after a reset.
     */
    private static final RuntimeScope.Key<State> STATE = new RuntimeScope.Key<>(State::new, state -> state.curses.clear());

    /**
     * pos, age and travelled change every tick; everything else is fixed at cast time.
     */
    private static final class Curse {
        final int id;
        final ServerPlayer caster;
        final ServerLevel level;
        Vec3 pos;
        final Vec3 velocity;
        final float damage;
        final int effectTicks;
        final int maxAge;
        final float radius;
        int age;
        /**
         * Sum of unblocked step lengths, used by the range-exhaustion check and the next step's
         * limit.
         */
        double travelled;

        Curse(int id,
              ServerPlayer caster,
              ServerLevel level,
              Vec3 origin,
              Vec3 velocity,
              float damage,
              int effectTicks,
              int maxAge,
              float radius) {
            this.id = id;
            this.caster = caster;
            this.level = level;
            this.pos = origin;
            this.velocity = velocity;
            this.damage = damage;
            this.effectTicks = effectTicks;
            this.maxAge = maxAge;
            this.radius = radius;
        }
    }

    public static void cast(ServerPlayer caster,
                            Vec3 origin,
                            Vec3 velocity,
                            float damage,
                            int effectTicks,
                            int maxAge,
                            float radius) {
        ServerLevel level = caster.serverLevel();
        var runtime = SpellRuntime.get(caster, STATE);
        // Post-increment, so the first curse in a scope gets id 0; the same id ties the burst
        // packet to its cast packet.
        int id = runtime.nextProjectileId++;
        // NaN fails the "> 0" test too, so radius NaN or 0 both become 2.
        double safeRadius = radius > 0.0F && Float.isFinite(radius) ? radius : FALLBACK_RADIUS;
        // maxAge is raised to at least 1, capped by the speed-based lifetime, then floored at 1
        // again. For example, maxAge 40 with lifetime 25 gives 25, and maxAge 0 gives 1.
        int life = Math.max(1, Math.min(Math.max(1, maxAge), SpellProjectileRange.lifetime(velocity.length())));
        runtime.curses.add(new Curse(id, caster, level, origin, velocity, damage, effectTicks, life, (float) safeRadius));
        // A null excluded player means the caster receives the packet as well.
        PacketDistributor.sendToPlayersNear(level, null, origin.x, origin.y, origin.z, BROADCAST_RADIUS,
                SPechCursePayload.cast(id, origin, velocity, life));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        List<Curse> curses = SpellRuntime.get(event.getServer(), STATE).curses;
        if (curses.isEmpty()) {
            return;
        }
        List<Curse> finished = null;
        // Iterates a snapshot so changes to the live list during the loop cannot break iteration;
        // finished curses are removed in one pass afterwards.
        for (Curse curse : List.copyOf(curses)) {
            // Age is bumped before the check, so with maxAge 1 the curse moves on the first tick
            // and expires on the second.
            curse.age++;
            // These exits drop the curse silently: no burst is sent and no damage is dealt.
            if (curse.age > curse.maxAge || SpellProjectileRange.exhausted(curse.travelled)
                    || curse.caster.isRemoved() || !curse.caster.isAlive()
                    || curse.caster.level() != curse.level) {
                if (finished == null) {
                    finished = new ArrayList<>();
                }
                finished.add(curse);
                continue;
            }
            Vec3 impact = advance(curse);
            if (impact != null) {
                if (finished == null) {
                    finished = new ArrayList<>();
                }
                finished.add(curse);
                // The curse is already in finished, so it is removed even though it detonates this
                // tick.
                detonate(curse, impact);
            }
        }
        if (finished != null) {
            // Curse does not override equals, so removal matches by identity.
            curses.removeAll(finished);
        }
    }

    private static Vec3 advance(Curse curse) {
        Vec3 from = curse.pos;
        // The step is shortened so the total distance never passes the range that
        // SpellProjectileRange allows.
        Vec3 step = SpellProjectileRange.limitStep(curse.velocity, curse.travelled);
        Vec3 to = from.add(step);
        // Only collision shapes block the curse; fluids are ignored.
        SpellRaycast.Contact block = SpellRaycast.clip(curse.level, new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                curse.caster));
        boolean blocked = block.getType() != HitResult.Type.MISS;
        // When a block is hit, the entity sweep stops at the block contact instead of the full
        // step.
        Vec3 end = blocked ? block.getLocation() : to;
        // The caster is passed as the excluded entity, and a margin of 0 means target boxes are
        // not enlarged.
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(
                curse.level,
                curse.caster,
                from,
                end,
                new AABB(from, end).inflate(HIT_PADDING),
                // 部件按其父级实体判定能否命中
                entity -> {
                    Entity root = SpellTargets.root(entity);
                    // The part itself goes to the targeting check, while its living root goes to
                    // the damage check.
                    return root instanceof LivingEntity
                            && ActiveSkillTargetingHelper.isCasterableTarget(curse.caster, entity)
                            && ImportedDamage.canHit(curse.caster, (LivingEntity) root);
                },
                0.0F);
        // An entity wins only with no block hit, or when it is strictly closer than the block. For
        // example, an entity at 2 blocks beats a block at 3.
        if (entityHit != null
                && (!blocked || entityHit.getLocation().distanceToSqr(from) < end.distanceToSqr(from))) {
            curse.pos = entityHit.getLocation();
            // travelled is not updated here because the curse ends on this impact anyway.
            return curse.pos;
        }
        curse.pos = end;
        curse.travelled += from.distanceTo(end);
        // Returning null means the curse keeps flying next tick.
        return blocked ? end : null;
    }

    private static void detonate(Curse curse, Vec3 impact) {
        ServerLevel level = curse.level;
        // The burst is sent before the damage check, so the visual plays even for a zero-damage
        // curse.
        PacketDistributor.sendToPlayersNear(
                level, null, impact.x, impact.y, impact.z, BROADCAST_RADIUS,
                SPechCursePayload.burst(curse.id, impact));
        // Non-positive or NaN damage also skips the debuffs.
        if (curse.damage <= 0.0F || !Float.isFinite(curse.damage)) {
            return;
        }
        SpellDamage.Source source = SpellDamage.source(curse.caster, "pech_curse");
        // The area is a cube, not a sphere: radius 2 gives a 4×4×4 box centered on the impact.
        AABB area = new AABB(impact, impact).inflate(curse.radius);
        for (LivingEntity victim : SpellTargets.query(level, area)) {
            if (victim == curse.caster
                    || victim.isRemoved()
                    || !victim.isAlive()
                    || victim.isSpectator()
                    || !SpellTargets.pickable(victim)
                    || curse.caster.isAlliedTo(victim)) {
                continue;
            }
            SpellDamage.hurt(victim, source, curse.damage);
            // The debuff is applied after the hurt call, whatever that call's outcome.
            applyCurse(victim, curse.caster, curse.effectTicks);
        }
    }

    /**
     * ticks of 0 or less applies nothing. Otherwise one of three level-I effects is picked with
     * equal odds from the victim's own random source.
     */
    private static void applyCurse(LivingEntity victim, ServerPlayer caster, int ticks) {
        if (ticks <= 0) {
            return;
        }
        switch (victim.getRandom().nextInt(3)) {
            case 0 -> {
                MobEffectInstance poison = new MobEffectInstance(MobEffects.POISON, ticks, 0);
                // The poison is marked as the caster's only when addEffect reports that it took
                // hold.
                if (victim.addEffect(poison, caster)) {
                    SpellStatusDamage.markPoison(victim, caster);
                }
            }
            case 1 -> victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 0));
            default -> victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 0));
        }
    }

    /**
     * Uses peek, so calling this on a server that never had curses creates no state.
     */
    public static void clear(MinecraftServer server) {
        State state = SpellRuntime.peek(server, STATE);
        if (state != null) {
            state.curses.clear();
        }
    }

    private PechCurseTracker() {}
}
