/*
 * Runs meteor strikes on the server in three stages: a charge-time preview that fixes an id, spawn
 * point and ground impact for each caster; a launch that turns that preview, or a fresh
 * computation, into a falling meteor; and a per-tick pass that ages meteors and, once FALL_TICKS
 * ticks have passed, spawns explosion particles, damages living entities in a cylinder around the
 * impact and notifies clients. All mutable state lives in one State reached through SpellRuntime
 * with the STATE key. Every stage sends its payload to players within 64 blocks of the impact
 * point.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.combat.targeting.SpellTargets;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.network.SMeteorStrikeMeteorPayload;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 陨星坠落追踪器：
 * <ul>
 *   <li>{@link #beginPreview} 计算落点与生成点并广播预览；</li>
 *   <li>{@link #launch} 释放陨星，有预览时沿用其 id 与生成点，下落持续 {@link #FALL_TICKS} tick；</li>
 *   <li>{@link #onServerTick} 推进下落，落地时爆炸并造成 AOE 伤害。</li>
 * </ul>
 */
public final class MeteorStrikeTracker {
    private MeteorStrikeTracker() {
    }

    /** 下落动画时长（tick）。 */
    public static final int FALL_TICKS = 20;
    /** 生成点相对目标头顶的高度（格）。 */
    public static final double SPAWN_HEIGHT = 10.0D;
    /** 生成点水平偏移距离（格）。 */
    public static final double SPAWN_SIDE_OFFSET = 5.0D;
    /** 向下探测落点的最大深度。 */
    private static final double GROUND_SCAN_DEPTH = 32.0D;
    /** 同步数据包的广播半径。 */
    private static final double BROADCAST_RADIUS = 64.0D;

    /**
     * clear empties meteors and previews but leaves nextMeteorId unchanged, so ids keep rising
     * within one State.
     */
    private static final class State {
        final List<Meteor> meteors = new ArrayList<>();
        /**
         * Keyed by object identity, so each ServerPlayer instance holds at most one preview; a
         * second beginPreview overwrites the first without sending a cancel.
         */
        final Map<ServerPlayer, Pending> previews = new IdentityHashMap<>();
        int nextMeteorId;

        void clear() {
            meteors.clear();
            previews.clear();
        }
    }

    private static final RuntimeScope.Key<State> STATE = new RuntimeScope.Key<>(State::new, State::clear);

    /** 蓄力预览：只保存 id、起点和落点，尚未造成伤害。 */
    private static final class Pending {
        final int id;
        final ServerLevel level;
        final Vec3 start;
        final Vec3 impact;

        Pending(int id, ServerLevel level, Vec3 start, Vec3 impact) {
            this.id = id;
            this.level = level;
            this.start = start;
            this.impact = impact;
        }
    }

    private static final class Meteor {
        final int id;
        final ServerPlayer caster;
        final ServerLevel level;
        final Vec3 start;
        final Vec3 impact;
        final float damage;
        final double radius;
        /**
         * Counts server ticks since launch; onServerTick increments it before testing it.
         */
        int age;

        Meteor(int id, ServerPlayer caster, ServerLevel level, Vec3 start, Vec3 impact, float damage, double radius) {
            this.id = id;
            this.caster = caster;
            this.level = level;
            this.start = start;
            this.impact = impact;
            this.damage = damage;
            this.radius = radius;
        }
    }

    /** 蓄力开始时调用：计算落点并广播预览，保存 id 与起点供释放时沿用。 */
    public static void beginPreview(ServerPlayer caster, Entity target, int fadeInTicks) {
        ServerLevel level = caster.serverLevel();
        // Landing is computed from the target's feet, while the spawn point is computed from the
        // top of its bounding box.
        Vec3 impact = groundImpact(level, caster, target.position());
        Vec3 start = spawnPoint(caster, target);
        State state = SpellRuntime.get(caster, STATE);
        // The id is taken here so that preview, launch and impact payloads for one meteor all
        // share it.
        int id = state.nextMeteorId++;
        state.previews.put(caster, new Pending(id, level, start, impact));

        PacketDistributor.sendToPlayersNear(level, null, impact.x, impact.y, impact.z, BROADCAST_RADIUS,
                SMeteorStrikeMeteorPayload.preview(id, level.getGameTime(), start, impact, Math.max(1, fadeInTicks)));
    }

    /** 蓄力取消时调用：移除预览并广播取消。 */
    public static void cancelPreview(ServerPlayer caster) {
        // Removing before broadcasting means a repeated cancel finds nothing and sends nothing.
        Pending pending = SpellRuntime.get(caster, STATE).previews.remove(caster);
        if (pending == null) return;
        PacketDistributor.sendToPlayersNear(pending.level, null, pending.impact.x, pending.impact.y, pending.impact.z,
                BROADCAST_RADIUS,
                SMeteorStrikeMeteorPayload.cancel(pending.id, pending.level.getGameTime()));
    }

    /** 释放时调用：有预览则沿用其 id 与起点，否则重新生成。 */
    public static void launch(ServerPlayer caster, Entity target, float damage, double radius) {
        ServerLevel level = caster.serverLevel();
        // The impact is recomputed from the target's position at release, so a target that moved
        // while the caster charged shifts the landing point, while the previewed spawn point stays
        // fixed.
        Vec3 impact = groundImpact(level, caster, target.position());
        State state = SpellRuntime.get(caster, STATE);
        Pending preview = state.previews.remove(caster);

        int id;
        Vec3 start;
        if (preview != null) {
            id = preview.id;
            start = preview.start;
        } else {
            id = state.nextMeteorId++;
            start = spawnPoint(caster, target);
        }

        // The caster reference is kept so the blast can skip the caster and its allies when
        // dealing damage.
        state.meteors.add(new Meteor(id, caster, level, start, impact, damage, radius));
        PacketDistributor.sendToPlayersNear(level, null, impact.x, impact.y, impact.z, BROADCAST_RADIUS,
                SMeteorStrikeMeteorPayload.launch(id, level.getGameTime(), start, impact, FALL_TICKS));
    }

    /** 从目标脚下向下探测地面；未命中方块时返回目标脚下位置。 */
    private static Vec3 groundImpact(ServerLevel level, ServerPlayer caster, Vec3 targetFeet) {
        // Starting 0.1 above the feet still catches the block the target stands on; Fluid.NONE
        // lets the ray pass through water, so the meteor lands on the solid bottom.
        Vec3 from = new Vec3(targetFeet.x, targetFeet.y + 0.1D, targetFeet.z);
        Vec3 to = new Vec3(targetFeet.x, targetFeet.y - GROUND_SCAN_DEPTH, targetFeet.z);
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (hit.getType() == HitResult.Type.BLOCK) {
            Vec3 p = hit.getLocation();
            // Only the hit height is used; x and z stay the target's own coordinates.
            return new Vec3(targetFeet.x, p.y, targetFeet.z);
        }
        // With no block within 32 blocks below, the meteor lands at the target's feet, which can
        // be in mid-air.
        return targetFeet;
    }

    /** 计算陨星生成点：目标头顶上方 SPAWN_HEIGHT 格，沿玩家水平朝向偏转 45 度偏移 SPAWN_SIDE_OFFSET 格。 */
    private static Vec3 spawnPoint(ServerPlayer caster, Entity target) {
        Vec3 head = new Vec3(target.getX(), target.getBoundingBox().maxY, target.getZ());
        return spawnPoint(head, caster.getLookAngle(), caster.getYRot());
    }

    /** 水平朝向过短（垂直视角）时改用 yaw 计算方向。 */
    static Vec3 spawnPoint(Vec3 targetHead, Vec3 look, float yaw) {
        double dx = look.x;
        double dz = look.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Looking straight up or down leaves almost no horizontal look component, so the yaw gives
        // the direction instead: yaw 0 yields (0, 1), facing +Z.
        if (len < 1.0E-4D) {
            double rad = Math.toRadians(yaw);
            dx = -Math.sin(rad);
            dz = Math.cos(rad);
            len = 1.0D;
        }
        // 将水平朝向旋转 45 度，并缩放到 SPAWN_SIDE_OFFSET 长度
        double totalHorizontal = SPAWN_SIDE_OFFSET / (len * Math.sqrt(2.0D));
        double offX = (-dz + dx) * totalHorizontal;
        double offZ = (dx + dz) * totalHorizontal;
        return targetHead.add(offX, SPAWN_HEIGHT, offZ);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        State state = SpellRuntime.get(event.getServer(), STATE);
        List<Meteor> meteors = state.meteors;
        if (meteors.isEmpty()) {
            return;
        }
        List<Meteor> landed = null;
        // Landed meteors are collected first and removed after the loop so the list is not
        // modified while it is being iterated.
        for (Meteor meteor : meteors) {
            meteor.age++;
            // A meteor reaches age 20 on the 20th server tick after launch, matching the
            // FALL_TICKS the client was given.
            if (meteor.age >= FALL_TICKS) {
                if (landed == null) {
                    landed = new ArrayList<>();
                }
                landed.add(meteor);
            }
        }
        if (landed == null) {
            return;
        }
        for (Meteor meteor : landed) {
            // Removal happens before the explosion, so each meteor explodes exactly once; Meteor
            // does not override equals, so remove matches by identity.
            meteors.remove(meteor);
            explode(meteor);
        }
    }

    private static void explode(Meteor meteor) {
        Vec3 p = meteor.impact;
        ServerLevel level = meteor.level;

        level.sendParticles(ParticleTypes.FLASH, p.x, p.y + 0.6D, p.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, p.x, p.y + 0.5D, p.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.FLAME, p.x, p.y + 0.5D, p.z, 40, 1.6D, 0.7D, 1.6D, 0.1D);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, p.x, p.y + 0.8D, p.z, 22, 1.4D, 0.9D, 1.4D, 0.03D);
        level.sendParticles(ParticleTypes.CLOUD, p.x, p.y + 0.4D, p.z, 12, 1.8D, 0.5D, 1.8D, 0.05D);

        // Damage is applied before the impact payload is sent, so clients get the impact after
        // entities have already been hurt.
        dealAreaDamage(meteor);

        PacketDistributor.sendToPlayersNear(level, null, p.x, p.y, p.z, BROADCAST_RADIUS,
                SMeteorStrikeMeteorPayload.impact(meteor.id, level.getGameTime(), p));
    }

    private static void dealAreaDamage(Meteor meteor) {
        Vec3 impact = meteor.impact;
        double radius = meteor.radius;
        double radiusSq = radius * radius;
        // The entity query uses a cube of side 2·radius, which the per-box test below narrows to a
        // vertical cylinder.
        AABB search = new AABB(impact, impact).inflate(radius, radius, radius);
        ServerPlayer caster = meteor.caster;
        // Non-finite or non-positive damage skips hurting anyone, but the particles above and the
        // impact payload in explode are still sent.
        if (!Float.isFinite(meteor.damage) || meteor.damage <= 0F) return;
        SpellDamage.Source source = SpellDamage.source(caster, MeteorStrikeActiveSkill.ID);
        for (LivingEntity entity : SpellTargets.query(meteor.level, search)) {
            // Skips the caster, removed, dead, spectating and non-pickable entities before the
            // more costly ally and geometry checks.
            if (entity == caster || entity.isRemoved() || !entity.isAlive() || entity.isSpectator() || !SpellTargets.pickable(entity)) {
                continue;
            }
            if (caster.isAlliedTo(entity)) {
                continue;
            }
            boolean hit = SpellTargets.anyBox(entity, box -> {
                // Multipart entities are tested at each part box's closest point to the impact, so
                // a large body counts if any part's edge reaches; others use each box's center.
                // With r = 3 at impact (0, 64, 0), a center at (2, 65, 2) gives 8 ≤ 9 and is hit,
                // while one at (2.5, 64, 2.5) gives 12.5 > 9 and is missed.
                Vec3 center = entity.isMultipartEntity() ? SpellTargets.closestPoint(box, impact) : box.getCenter();
                double dx = center.x - impact.x;
                double dz = center.z - impact.z;
                return dx * dx + dz * dz <= radiusSq
                        && center.y >= impact.y - radius && center.y <= impact.y + radius;
            });
            if (!hit) {
                continue;
            }
            SpellDamage.hurt(entity, source, meteor.damage);
        }
    }

    /** 清空该服务器上的陨星与预览状态。 */
    public static void clear(MinecraftServer server) {
        // peek is used so that clearing a server that never cast a meteor does not create a State.
        State state = SpellRuntime.peek(server, STATE);
        if (state != null) state.clear();
    }
}
