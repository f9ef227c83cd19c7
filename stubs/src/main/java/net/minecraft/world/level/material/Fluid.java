// Stand-in for Minecraft's Fluid: only the members this project calls.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    private final boolean source;
    private final Supplier<Fluid> still;
    private final Supplier<BlockState> block;

    public Fluid(boolean source, Supplier<Fluid> still, Supplier<BlockState> block) {
        this.source = source;
        this.still = still;
        this.block = block;
    }

    public Fluid getSource() {
        return still.get();
    }

    public boolean isSame(Fluid other) {
        return other != Fluids.EMPTY && other.getSource() == getSource();
    }

    /**
     * Creates a new FluidState on each call, where Minecraft hands out shared instances, so states
     * here cannot be compared with ==.
     */
    public FluidState defaultFluidState() {
        return new FluidState(this, this == Fluids.EMPTY ? 0 : 8);
    }

    public FluidState getFlowing(int amount) {
        return new FluidState(this, amount);
    }

    boolean isSourceFluid() {
        return source;
    }

    BlockState legacyBlock(FluidState state) {
        return block.get();
    }
}
