/*
 * Answers whether an entity class is exactly one of seven vanilla mobs. The test compares classes
 * with ==, so subclasses of these mobs and every other type return false.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Zombie;

final class AerialSlamControl {

    private AerialSlamControl() {
    }

    /** 这些原版实体类型可跳过冗余处理。 */
    static boolean canSkipRedundant(Class<?> entityClass) {
        return entityClass == Zombie.class
                || entityClass == Skeleton.class
                || entityClass == Creeper.class
                || entityClass == Spider.class
                || entityClass == Cow.class
                || entityClass == Pig.class
                || entityClass == Sheep.class;
    }
}
