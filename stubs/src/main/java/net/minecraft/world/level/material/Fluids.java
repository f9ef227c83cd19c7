// Stand-in for Minecraft's Fluids: only the members this project calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(false, () -> Fluids.EMPTY, () -> Blocks.AIR.defaultBlockState());
    public static final Fluid WATER = new Fluid(true, () -> Fluids.WATER, () -> Blocks.WATER.defaultBlockState());
    /**
     * Flowing forms give the block's default state whatever the amount, while Minecraft sets the
     * block's level from it.
     */
    public static final Fluid FLOWING_WATER = new Fluid(false, () -> Fluids.WATER, () -> Blocks.WATER.defaultBlockState());
    public static final Fluid LAVA = new Fluid(true, () -> Fluids.LAVA, () -> Blocks.LAVA.defaultBlockState());
    public static final Fluid FLOWING_LAVA = new Fluid(false, () -> Fluids.LAVA, () -> Blocks.LAVA.defaultBlockState());

    private Fluids() {
    }
}
