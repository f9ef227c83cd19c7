/*
 * Keeps living entities held by bone hands pinned on the server and lowers them step by step onto
 * the ground beneath them. hold registers a Grip per hand and target in a per-runtime map, and
 * release removes it. The tick handlers call apply before and after each entity tick. Only the
 * pre-tick call moves the pinned position down. Both calls snap the entity back to that position,
 * so its own movement during the tick is undone. Every grip on one target shares the first grip's
 * position.
 */
package com.dalbenia.edenpower.impl.spellport;

import com.dalbenia.edenpower.foundation.RuntimeScope;
import com.dalbenia.edenpower.impl.spell.SpellRuntime;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Pins living entities held by bone hands in place, before and after their tick, and pulls them down to the ground.
 */
public final class BoneGripRestraint {
    /**
     * Upper bound, in ticks, for spreading the pull to the ground; the pull finishes sooner when
     * the hand's rise has fewer ticks left.
     */
    private static final int GROUND_PULL_TICKS = 20;
    private static final double EPSILON = 1.0E-7;
    /**
     * Created on demand by SpellRuntime.get, while peek returns null until then. Keys are compared
     * by identity, and each list holds one Grip per hand; the first Grip drives the pull.
     */
    private static final RuntimeScope.Key<Map<LivingEntity, List<Grip>>> ACTIVE = new RuntimeScope.Key<>(IdentityHashMap::new, Map::clear);

    private static Map<LivingEntity, List<Grip>> active(Entity entity) {
        return SpellRuntime.get(entity, ACTIVE);
    }

    private BoneGripRestraint() {
    }

    /** Lowest position the target can drop to from its current XZ, or null if nothing stops it above the world floor. */
    static Vec3 groundPosition(LivingEntity target) {
        // The probe drops to one block below the build floor. For example, at y=64 with a floor of
        // -64 it is -129. A target already below that gets a zero drop, which then yields null.
        Vec3 drop = new Vec3(
                0.0,
                Math.min(0.0, target.level().getMinBuildHeight() - 1.0 - target.getY()),
                0.0);
        Vec3 allowed = Entity.collideBoundingBox(target, drop, target.getBoundingBox(), target.level(), List.of());
        // If the collision cut the drop short, something solid is below. The returned position is
        // the current one moved by the allowed offset, for example y=60 when a block top stops it
        // 4 blocks down.
        return allowed.y > drop.y + EPSILON ? target.position().add(allowed) : null;
    }

    /** Registers the hand as holding the target and pins the target right away. */
    static void hold(BoneHandEntity hand, LivingEntity target) {
        if (target.level().isClientSide() || !target.isAlive() || target.isRemoved()
                || !hand.canHold() || target.level() != hand.level()) {
            return;
        }
        List<Grip> grips = active(target).computeIfAbsent(target, ignored -> new ArrayList<>());
        // Hands are compared by identity, so holding the same target twice with one hand keeps a
        // single Grip and its original pull state.
        if (grips.stream().noneMatch(grip -> grip.hand == hand)) {
            grips.add(new Grip(hand, target));
        }
        // Pins at once without advancing the pull, so the target stops on the tick it is grabbed.
        apply(target, false);
    }

    static void release(BoneHandEntity hand) {
        if (hand.level().isClientSide()) {
            return;
        }
        Map<LivingEntity, List<Grip>> active = SpellRuntime.peek(hand, ACTIVE);
        if (active == null) {
            return;
        }
        // The explicit iterator lets emptied target lists be removed while the map is being
        // walked.
        Iterator<List<Grip>> iterator = active.values().iterator();
        while (iterator.hasNext()) {
            List<Grip> grips = iterator.next();
            grips.removeIf(grip -> grip.hand == hand);
            if (grips.isEmpty()) {
                iterator.remove();
            }
        }
    }

    /** Advances the ground pull before the tick; the post-tick pass only re-pins the target. */
    public static void onEntityTickPre(EntityTickEvent.Pre event) {
        if (event.getEntity() instanceof LivingEntity target && !target.level().isClientSide()) {
            apply(target, true);
        }
    }

    /**
     * Runs after the entity has moved itself, so whatever the tick changed is snapped back to the
     * grip position.
     */
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof LivingEntity target && !target.level().isClientSide()) {
            apply(target, false);
        }
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        Map<LivingEntity, List<Grip>> active = SpellRuntime.peek(event.getServer(), ACTIVE);
        if (active != null) {
            active.clear();
        }
    }

    private static void apply(LivingEntity target, boolean advance) {
        Map<LivingEntity, List<Grip>> active = SpellRuntime.peek(target, ACTIVE);
        if (active == null) {
            return;
        }
        List<Grip> grips = active.get(target);
        if (grips == null) {
            return;
        }
        // Drops grips whose hand can no longer hold, or whose target died, was removed or changed
        // level. The map entry goes once none remain.
        grips.removeIf(grip -> !grip.active(target));
        if (grips.isEmpty()) {
            active(target).remove(target);
            return;
        }
        // The oldest surviving grip decides the position; if it is released, the next one
        // continues from the same shared position.
        Grip grip = grips.getFirst();
        if (target.isPassenger()) {
            target.stopRiding();
        }
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
        }
        target.setJumping(false);
        target.fallDistance = 0.0F;
        target.setDeltaMovement(Vec3.ZERO);
        // The tick stamp limits the pull to one step per game tick even if apply runs more than
        // once in that tick.
        if (advance && grip.lastPullTick != target.level().getGameTime()) {
            grip.lastPullTick = target.level().getGameTime();
            if (grip.ground != null && grip.position.y > grip.ground.y + EPSILON) {
                // The target is not at ground level yet, so keep pulling it down.
                Vec3 drop = new Vec3(0.0, -Math.min(grip.pullPerTick, grip.position.y - grip.ground.y), 0.0);
                // The box is first shifted to the grip position, because the target's real
                // position may have drifted, and the collision check must start where the target
                // will be placed.
                Vec3 correction = grip.position.subtract(target.position());
                Vec3 allowed = Entity.collideBoundingBox(
                        target, drop, target.getBoundingBox().move(correction), target.level(), List.of());
                grip.position = grip.position.add(allowed);
            }
        }
        // Teleports only when the drift exceeds EPSILON, about 1e-7 blocks, so a target already in
        // place is not teleported again each tick.
        if (target.position().distanceToSqr(grip.position) > EPSILON * EPSILON) {
            target.teleportTo(grip.position.x, grip.position.y, grip.position.z);
        }
        target.setDeltaMovement(Vec3.ZERO);
        target.fallDistance = 0.0F;
        // Flags the zeroed motion as changed, so the frozen velocity is pushed to clients.
        target.hurtMarked = true;
        target.hasImpulse = true;
        // Copies the leader's position to every grip, so they all agree on where the target sits.
        for (Grip other : grips) {
            other.position = grip.position;
        }
    }

    private static final class Grip {
        private final BoneHandEntity hand;
        private final Vec3 ground;
        private final double pullPerTick;
        private Vec3 position;
        private long lastPullTick = Long.MIN_VALUE;

        private Grip(BoneHandEntity hand, LivingEntity target) {
            this.hand = hand;
            this.position = target.position();
            this.ground = BoneGripRestraint.groundPosition(target);
            // Example: with the target 6 blocks above ground and a new hand, ceil(86.67) gives 87
            // remaining rise ticks. The span is min(20, 87) = 20 and the pull is 0.3 per tick. A
            // 2-block gap gives 0.1, which the 0.25 floor raises.
            int remainingRiseTicks = Math.max(1, (int) Math.ceil(BoneHandAnimation.RISE_END - hand.tickCount));
            this.pullPerTick = ground == null ? 0.0
                    : Math.max(0.25, (position.y - ground.y) / Math.min(GROUND_PULL_TICKS, remainingRiseTicks));
        }

        private boolean active(LivingEntity target) {
            return target.isAlive() && !target.isRemoved()
                    && hand.canHold() && target.level() == hand.level();
        }
    }
}
