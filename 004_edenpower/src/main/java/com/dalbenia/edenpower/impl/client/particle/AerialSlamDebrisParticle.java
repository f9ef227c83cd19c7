/*
 * Spawns a client-side debris chip textured from a block state. Its offset, velocity, size and
 * lifetime all come from a precomputed Debris record, and vanilla terrain-particle physics then
 * carries it with gravity, friction and collisions.
 */
package com.dalbenia.edenpower.impl.client.particle;

import com.dalbenia.edenpower.impl.util.AerialSlamFractureLogic;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** 客户端方块碎屑，位置与速度来自 {@link AerialSlamFractureLogic}。 */
public final class AerialSlamDebrisParticle extends TerrainParticle {

    public AerialSlamDebrisParticle(ClientLevel level, BlockPos pos, BlockState state, double top,
                                    AerialSlamFractureLogic.Debris debris) {
        // The debris x and z are offsets added to the block's corner coordinates, while y starts
        // 0.08 above the supplied top height so the chip appears just over the surface instead of
        // inside the block.
        super(level, pos.getX() + debris.x(), top + 0.08, pos.getZ() + debris.z(),
                0.0, 0.0, 0.0, state, pos);
        this.updateSprite(state, pos);
        this.setParticleSpeed(debris.vx(), debris.vy(), debris.vz());
        this.quadSize = debris.size();
        this.lifetime = debris.lifetime();
        this.gravity = 0.65F;
        this.friction = 0.96F;
        this.hasPhysics = true;
    }
}
