package com.dalbenia.edenlib.api.protection;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * 判定玩家长按期间是否保护某个目标的规则。
 */
@FunctionalInterface
public interface HoldRule {

    /**
     * Tests whether the target is protected from the given player.
     *
     * @param attacker attacker
     * @param target candidate target
     * @return whether the target should be considered protected
     */
    boolean protects(ServerPlayer attacker, LivingEntity target);
}
