/*
 * Drives each caster's stomp from cast to finish. cast stores a pending wave only if the player is
 * grounded; the server tick then waits out the windup, fixes the impact point, broadcasts the
 * visual and sounds, and on each of the following ticks strikes the ring band between the previous
 * and current radius until the wave's lifetime ends. Waves are dropped early when the caster or
 * the impact chunk stops qualifying. stompingTarget is set only during a damage call so the
 * knockback handler can cancel vanilla knockback for exactly that target, and the server-stop
 * handler clears all state.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.combat.targeting.AutomaticTargeting;
import com.dalbenia.edenpower.impl.combat.targeting.SpellTargets;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;
import com.dalbenia.edenpower.impl.util.ActiveSkillAudio;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Owns 重压峰岳's windup and expanding wave; each living target is hit at
 * most once per wave. */
@EventBusSubscriber(modid = "eden_power")
public final class MountainStompTracker {
    /**
     * Fixed at creation: level, start tick, damage, clamped radius and damage source; center,
     * impact and previousRadius change as the wave runs.
     */
    private static final class Wave {
        final ServerPlayer caster;
        final ServerLevel level;
        final long start;
        final float damage;
        final float radius;
        final SpellDamage.Source source;
        final MountainStompLogic.Hits hits = new MountainStompLogic.Hits();
        Vec3 center;
        /**
         * A negative value marks the windup as still running.
         */
        long impact = -1L;
        /**
         * Starts at 0, so the first strike covers the band from the center outward.
         */
        double previousRadius;

        Wave(ServerPlayer caster, float damage, float radius) {
            this.caster = caster;
            this.level = caster.serverLevel();
            this.start = level.getGameTime();
            this.damage = damage;
            // A non-finite radius becomes 5, anything else is clamped to 1 through 8.
            this.radius = MountainStompLogic.safeRadius(radius);
            this.source = SpellDamage.source(caster, "mountain_stomp");
        }
    }

    private static final class State {
        /**
         * Keyed by caster, so one wave per caster; insertion order makes ticks process waves in
         * cast order.
         */
        final Map<ServerPlayer, Wave> waves = new LinkedHashMap<>();
        /**
         * Non-null only while a stomp damage call is in progress.
         */
        LivingEntity stompingTarget;
        void clear() { waves.clear(); stompingTarget = null; }
    }

    private static final RuntimeScope.Key<State> STATE =
        new RuntimeScope.Key<>(State::new, State::clear);

    private static State state(ServerPlayer player) { return SpellRuntime.get(player, STATE); }

    public static boolean active(ServerPlayer player) { return state(player).waves.containsKey(player); }

    /**
     * Beyond the movement checks, requires the surface under the feet to be within 0.2 of the
     * player's Y, much tighter than the 1.25 surface allows.
     */
    public static boolean grounded(ServerPlayer player) {
        if (!player.onGround() || player.isInWaterOrBubble() || player.isInLava()
                || player.isPassenger() || player.getAbilities().flying
                || player.isFallFlying()) return false;
        MountainStompGround.Surface ground =
            MountainStompGround.surface(player.level(), player.getX(), player.getZ(), player.getY());
        return ground != null && Math.abs(ground.top() - player.getY()) <= 0.2D;
    }

    public static void cast(ServerPlayer player, float damage, float radius) {
        // putIfAbsent ignores a recast while a wave is live, keeping its timing; an ungrounded
        // cast does nothing.
        if (grounded(player)) state(player).waves.putIfAbsent(player, new Wave(player, damage, radius));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        Map<ServerPlayer, Wave> waves = SpellRuntime.get(event.getServer(), STATE).waves;
        if (waves.isEmpty()) return;
        // Iterates a copy so waves can be removed inside the loop.
        for (Wave w : List.copyOf(waves.values())) {
            ServerPlayer caster = w.caster;
            // The player-list comparison drops the wave once the caster is no longer the
            // registered instance for its UUID, such as after a respawn.
            if (!caster.isAlive() || caster.isRemoved() || caster.isSpectator()
                    || caster.level() != w.level
                    || event.getServer().getPlayerList().getPlayer(caster.getUUID()) != caster
                    || !((SpellData) caster.getData(SpellData.DATA))
                            .isActiveSkillUnlocked("mountain_stomp")) {
                // Two-argument remove only drops the entry while it still maps to this wave.
                waves.remove(caster, w);
                continue;
            }
            long now = w.level.getGameTime();
            if (w.impact < 0L) {
                // Impact comes at least eight ticks after the cast, e.g. started at 100, first
                // impact check at 108.
                if (now - w.start < MountainStompLogic.WINDUP_TICKS) continue;
                // The caster must still be grounded when the windup ends, otherwise the wave ends
                // with no visual or damage.
                if (!grounded(caster)) {
                    waves.remove(caster, w);
                    continue;
                }
                // The impact point is where the caster stands now, not where they cast.
                w.center = caster.position();
                w.impact = now;
                MountainStompVisuals.send(w.level, new MountainStompVisualPayload(
                        w.level.dimension().location(), UUID.randomUUID(),
                        w.center, w.radius, now));
                w.level.playSound(null, w.center.x, w.center.y, w.center.z,
                        ActiveSkillAudio.GENERIC_EXPLODE.get(), SoundSource.PLAYERS, 2.0F, 0.65F);
                w.level.playSound(null, w.center.x, w.center.y, w.center.z,
                        ActiveSkillAudio.RAVAGER_STEP.get(), SoundSource.PLAYERS, 2.0F, 0.75F);
            }
            // If the impact chunk is unloaded the wave ends.
            if (!w.level.hasChunkAt(BlockPos.containing(w.center))) {
                waves.remove(caster, w);
                continue;
            }
            long age = now - w.impact;
            // No strike at age 0; a radius of 6 at age 3 strikes out to 1.8, and age 10 strikes
            // the full radius before the wave is removed on the same tick.
            if (age > 0L) strike(w, MountainStompLogic.waveRadius(age, w.radius));
            if (age >= MountainStompLogic.WAVE_TICKS) waves.remove(caster, w);
        }
    }

    /**
     * Queries targets in a box around the impact, from 1.25 below to 2.5 above, that are not yet
     * hit and may be affected, then tests each hitbox separately.
     */
    private static void strike(Wave w, double radius) {
        Vec3 c = w.center;
        Vec3 from = c.add(0.0D, 0.65D, 0.0D);
        AABB area = new AABB(c.x - radius, c.y - 1.25D, c.z - radius,
                c.x + radius, c.y + 2.5D, c.z + radius);
        for (LivingEntity target : SpellTargets.query(w.level, area,
                candidate -> !w.hits.contains(candidate.getUUID())
                        && canAffect(w.caster, candidate))) {
            // Only parts crossed by the ring, standing on ground near the impact
            // height and visible from the impact point are hit.
            if (target.isInvulnerableTo(w.source) || !SpellTargets.anyBox(target, box -> {
                if (!box.intersects(area)
                        || !MountainStompLogic.crosses(c, box, w.previousRadius, radius)) return false;
                // Multipart entities use the bottom center of the box being tested; others use
                // their own position.
                Vec3 feet = target.isMultipartEntity()
                        ? new Vec3(box.getCenter().x, box.minY, box.getCenter().z)
                        : target.position();
                MountainStompGround.Surface ground =
                        MountainStompGround.surface(w.level, feet.x, feet.z, c.y);
                // Feet must lie from 0.15 below to 0.65 above the ground top, e.g. ground 64.0
                // rejects feet at 64.7.
                if (ground == null || feet.y < ground.top() - 0.15D
                        || feet.y > ground.top() + 0.65D) return false;
                return MountainStompGround.visible(w.level, from,
                        new Vec3(feet.x, ground.top() + 0.65D, feet.z), w.caster);
            })) continue;
            // Claimed only after passing the checks, so a target missed on one tick can still be
            // hit as the ring moves on.
            if (!w.hits.claim(target.getUUID())) continue;
            // Vanilla knockback is cancelled for the target while it is hurt;
            // the outward impulse below replaces it.
            State runtime = state(w.caster);
            LivingEntity previous = runtime.stompingTarget;
            // Cleared so the check after hurt reflects only this call.
            w.source.dealtDamage = false;
            // finally restores the previous target even if hurt throws.
            try {
                runtime.stompingTarget = target;
                SpellDamage.hurt(target, w.source, w.damage);
            } finally {
                runtime.stompingTarget = previous;
            }
            if (!w.source.dealtDamage || !target.isAlive() || target.isPassenger()) continue;
            // Resistance 1 gives a zero impulse, skipped below; resistance 0 gives 0.65 outward
            // and 0.28 up.
            Vec3 impulse = MountainStompLogic.impulse(c, target.position(),
                    target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            if (impulse.lengthSqr() <= 1.0E-8D) continue;
            target.setDeltaMovement(target.getDeltaMovement().add(impulse));
            // Marks the target so its new velocity is sent to clients.
            target.hurtMarked = true;
        }
        // The next strike starts its band at this radius.
        w.previousRadius = radius;
    }

    static boolean canAffect(ServerPlayer caster, LivingEntity target) {
        return DomainCollapseTracker.canAffect(caster, target)
                && !AutomaticTargeting.excludesAutomaticTarget(caster, target);
    }

    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        // peek is used, and a null state is allowed for.
        State state = SpellRuntime.peek(event.getEntity(), STATE);
        if (state != null && event.getEntity() == state.stompingTarget) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        State state = SpellRuntime.peek(event.getServer(), STATE);
        if (state != null) state.clear();
    }

    private MountainStompTracker() {}
}
