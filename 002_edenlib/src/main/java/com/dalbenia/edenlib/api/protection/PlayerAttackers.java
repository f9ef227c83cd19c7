/*
 * Resolves the server player behind a damage source by checking, in order, the causing entity
 * itself, a projectile recorded as the causing entity, and a projectile recorded as the direct
 * entity. Only a projectile owned by a server player counts.
 */
package com.dalbenia.edenlib.api.protection;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * 解析伤害来源中攻击玩家的工具。
 */
public final class PlayerAttackers {
    private PlayerAttackers() {
    }

    /**
     * 解析由玩家直接造成或由玩家拥有的投射物造成的本次伤害的攻击玩家。
     *
     * @param source 伤害来源
     * @return 攻击玩家；如果无法解析则为空
     */
    public static ServerPlayer resolve(DamageSource source) {
        // A null source throws NullPointerException with this message instead of reaching the
        // checks below.
        Objects.requireNonNull(source, "伤害来源");
        if (source.getEntity() instanceof ServerPlayer player) return player;
        if (source.getEntity() instanceof Projectile projectile &&
            projectile.getOwner() instanceof ServerPlayer shooter) return shooter;
        if (source.getDirectEntity() instanceof Projectile projectile &&
            projectile.getOwner() instanceof ServerPlayer shooter) return shooter;
        // Returns null for mob attacks, environmental damage, or projectiles owned by non-players.
        return null;
    }
}
