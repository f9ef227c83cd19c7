// Stand-in for Minecraft's LiquidBlock: only the members this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);

    private final Fluid fluid;

    public LiquidBlock(Fluid fluid, BlockBehaviour.Properties properties) {
        super(properties.liquid(), LEVEL);
        this.fluid = fluid;
    }

    /** Level 0 is a source; higher levels are flowing fluid that thins out. */
    public FluidState fluidState(BlockState state) {
        int level = state.getValue(LEVEL);
        return level == 0 ? fluid.defaultFluidState() : fluid.getFlowing(8 - Math.min(level, 7));
    }
}
