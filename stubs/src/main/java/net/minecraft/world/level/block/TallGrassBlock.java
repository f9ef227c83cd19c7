// Stand-in for Minecraft's TallGrassBlock: only the members this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TallGrassBlock extends BushBlock {
    public TallGrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
