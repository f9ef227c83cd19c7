// Stand-in for Minecraft's BucketItem: only the members this project calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }

    /** Pours the fluid at pos: into a container block, or into a free cell; it boils off in ultra-warm dimensions. */
    public boolean emptyContents(Player player, Level level, BlockPos pos, BlockHitResult hit, ItemStack container) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof LiquidBlockContainer box && box.canPlaceLiquid(player, level, pos, state, content)) {
            return box.placeLiquid(level, pos, state, content.defaultFluidState());
        }
        if (state.blocksMotion() && !state.liquid()) return false;
        if (level.dimensionType().ultraWarm()) return true;
        return level.setBlock(pos, content.defaultFluidState().createLegacyBlock(), Block.UPDATE_ALL);
    }
}
