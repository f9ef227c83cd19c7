// Stand-in for Minecraft's BlockParticleOption: only the members this project calls.
package net.minecraft.core.particles;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;
    private BlockPos pos;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    /** The block the particle's look is taken from, when it differs from where it spawns. */
    public BlockParticleOption setPos(BlockPos pos) {
        this.pos = pos;
        return this;
    }

    @Override public ParticleType<BlockParticleOption> getType() { return type; }
    public BlockState getState() { return state; }
    public BlockPos getPos() { return pos; }
}
