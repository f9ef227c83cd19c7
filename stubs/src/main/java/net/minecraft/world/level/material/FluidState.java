// Stand-in for Minecraft's FluidState: only the members this project calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class FluidState {
    private final Fluid type;
    private final int amount;

    public FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Fluid getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return type.isSourceFluid() && amount == 8;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    /** The vanilla fluid tags: each holds one fluid with its flowing form. */
    public boolean is(TagKey<Fluid> tag) {
        return !isEmpty() && tag.location().equals(ResourceLocation.withDefaultNamespace(type.getSource() == Fluids.WATER ? "water" : "lava"));
    }

    public float getOwnHeight() {
        return amount / 9.0F;
    }

    public float getHeight(BlockGetter level, BlockPos pos) {
        return type.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight();
    }

    /** The direction the fluid runs in: towards lower neighbours of the same fluid or empty space. */
    public Vec3 getFlow(BlockGetter level, BlockPos pos) {
        double x = 0, z = 0;
        for (Direction side : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            FluidState next = level.getFluidState(pos.relative(side));
            if (!next.isEmpty() && !type.isSame(next.getType())) continue;
            float drop = getOwnHeight() - (next.isEmpty() ? 0 : next.getOwnHeight());
            x += side.getStepX() * drop;
            z += side.getStepZ() * drop;
        }
        // The y part always stays 0 here, while Minecraft's flow also points downward for falling
        // fluid.
        return x == 0 && z == 0 ? Vec3.ZERO : new Vec3(x, 0, z).normalize();
    }

    public BlockState createLegacyBlock() {
        return type.legacyBlock(this);
    }
}
