/*
 * Detects a sprinting step up that is taller than the player's normal step height, which only
 * wall_walk allows, and records E09. `begin` captures the bounding box, the base and skill step
 * heights and the cast epoch before a move. `finish` must then receive that Step to judge the move
 * afterwards; a null Step means there is nothing to check. The thread-local flag, exposed by
 * `measuringBaseStep`, is true only while `begin` asks `maxUpStep` for the base height.
 */
package com.dalbenia.edenpower.impl.journey;

import com.dalbenia.edenpower.impl.ability.AbilityData;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.WallWalkEffect;
import com.dalbenia.edenpower.impl.util.GroundProbe;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

public final class JourneyMovementProbe {
    /**
     * Set only around the `maxUpStep` call in `begin`, and removed in a finally block so an
     * exception cannot leave it true for the thread.
     */
    private static final ThreadLocal<Boolean> BASE_STEP =
            ThreadLocal.withInitial(() -> false);

    private JourneyMovementProbe() {
    }

    public static boolean measuringBaseStep() {
        return BASE_STEP.get();
    }

    public record Step(AABB box, double baseStep, double skillStep, int epoch) {
    }

    /**
     * Requires sprinting on foot with wall_walk active, and excludes riding, elytra flight,
     * creative flight, climbing, water and lava.
     */
    private static boolean eligible(ServerPlayer player) {
        return JourneyLifeService.active(player, "wall_walk", 1) && player.isSprinting()
                && !player.isPassenger() && !player.isFallFlying()
                && !player.getAbilities().flying && !player.onClimbable()
                && !player.isInWater() && !player.isInLava();
    }

    public static Step begin(ServerPlayer player) {
        if (!eligible(player) || player.getData(JourneyData.DATA).progress.has(JourneyNode.E09)
                || !player.onGround() || !GroundProbe.isOnSolidGround(player)) {
            return null;
        }
        BASE_STEP.set(true);
        double base;
        try {
            base = player.maxUpStep();
        } finally {
            BASE_STEP.remove();
        }
        double target = WallWalkEffect.stepHeightForLevel(
                player.getData(AbilityData.DATA).getSkillLevel("wall_walk"));
        // A Step is made only when the skill height exceeds the base height. For example, a base
        // of 0.6 and a target of 1.0 gives a Step, while equal heights give null because no extra
        // rise is possible.
        return target > base ? new Step(player.getBoundingBox(), base, target,
                JourneyService.castEpoch(player)) : null;
    }

    public static boolean stepRange(double dx, double dy, double dz,
                                    double baseStep, double skillStep) {
        // The horizontal value is squared, so the bounds allow 0.01 to 2 blocks of travel. The
        // rise must exceed the base step by 0.001 and may exceed the skill step by at most 0.01.
        // With base 0.6 and skill 1.0, dy 1.0 passes and dy 0.6 fails.
        double horizontal = dx * dx + dz * dz;
        // Rejects non-finite values and moves outside a single plausible step.
        return Double.isFinite(horizontal) && Double.isFinite(dy)
                && Double.isFinite(baseStep) && Double.isFinite(skillStep)
                && horizontal > 1.0e-4D && horizontal <= 4.0D
                && dy > baseStep + 0.001D && dy <= skillStep + 0.01D;
    }

    public static void finish(ServerPlayer player, Step before) {
        // The matching epoch ties the end of the move to the same cast that began it.
        if (before == null || !eligible(player) || !player.onGround()
                || JourneyService.castEpoch(player) != before.epoch()
                || !GroundProbe.isOnSolidGround(player)) {
            return;
        }
        AABB after = player.getBoundingBox();
        double dx = after.minX - before.box().minX;
        double dy = after.minY - before.box().minY;
        double dz = after.minZ - before.box().minZ;
        if (!stepRange(dx, dy, dz, before.baseStep(), before.skillStep())) {
            return;
        }
        // The old box is moved by the same horizontal offset but only the base step up. If that
        // spot is free, a normal step could have made the move, so it does not count. Deflating
        // keeps faces that merely touch from reading as collisions.
        AABB base = before.box().move(dx, before.baseStep(), dz).deflate(1.0E-5D);
        if (player.level().noCollision(player, base)) {
            return;
        }
        // The final position must itself be free of collisions.
        if (!player.level().noCollision(player, after.deflate(1.0E-5D))) {
            return;
        }
        JourneyService.record(player, JourneyNode.E09);
    }
}
