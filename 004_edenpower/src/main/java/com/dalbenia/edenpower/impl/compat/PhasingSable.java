/*
 * Plain-world defaults for the phasing move's sub-level queries, with create returning the
 * Sable-backed subclass when Sable is loaded. Here every box is queryable, samples are clear,
 * there are no extra collision boxes, clip reads only the player's own level, there is no
 * sub-level destination and the teleport hooks do nothing, so a subclass overrides only what
 * sub-levels change.
 */
package com.dalbenia.edenpower.impl.compat;

import com.dalbenia.edenpower.impl.server.skills.active.PhasingPath;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 潜伏位移对 Sable 子级世界的入口。
 *
 * <p>加载 Sable 时使用桥接实现；未安装按基类直读本世界。
 */
public class PhasingSable {
    /**
     * Player whose level every query reads.
     */
    protected final ServerPlayer player;

    protected PhasingSable(ServerPlayer player) {
        this.player = player;
    }

    public static PhasingSable create(ServerPlayer player) {
        return SoulHomecomingSable.enabled() ? new PhasingSableBridge(player) : new PhasingSable(player);
    }

    public void refresh() {
    }

    public boolean queryable(AABB box) {
        return true;
    }

    public PhasingPath.Sample sample(AABB body) {
        return PhasingPath.Sample.CLEAR;
    }

    public List<AABB> collisionBoxes(AABB body, double eyeHeight) {
        return List.of();
    }

    public BlockHitResult clip(ClipContext context) {
        return player.serverLevel().clip(context);
    }

    public SoulHomecomingSable.Destination destination(Vec3 reference) {
        return null;
    }

    public void beforeTeleport(SoulHomecomingSable.Destination destination) {
    }

    public void afterTeleport(SoulHomecomingSable.Destination destination) {
    }
}
