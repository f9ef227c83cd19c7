/*
 * Decides whether a target counts for the aerial slam trial. The target must be a hostile Enemy
 * and not a spectator. It must also be airborne with no support: not on the ground, in water or
 * lava, riding or climbing. isFlyingCreature then excludes anything that flies by nature, so only
 * hostiles that are lifted or falling pass.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Vex;

public final class AerialSlamUnlockTrial {

    private AerialSlamUnlockTrial() {
    }

    public static boolean qualifies(LivingEntity target) {
        return target instanceof Enemy
                && !target.isSpectator()
                && !target.onGround()
                && !target.isInWater()
                && !target.isInLava()
                && !target.isPassenger()
                && !target.onClimbable()
                && !isFlyingCreature(target);
    }

    /**
     * Flight is detected by the listed classes or, for any Mob, by a flying navigation or move
     * control, which also covers mobs of other classes that use those controllers.
     */
    private static boolean isFlyingCreature(LivingEntity target) {
        return target instanceof FlyingMob
                || target instanceof FlyingAnimal
                || target instanceof Blaze
                || target instanceof Vex
                || target instanceof WitherBoss
                || target instanceof EnderDragon
                || (target instanceof Mob mob
                && (mob.getNavigation() instanceof FlyingPathNavigation
                || mob.getMoveControl() instanceof FlyingMoveControl));
    }
}
