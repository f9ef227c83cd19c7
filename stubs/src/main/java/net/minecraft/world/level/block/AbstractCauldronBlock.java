// Stand-in for Minecraft's AbstractCauldronBlock: only the members this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class AbstractCauldronBlock extends Block {
    protected AbstractCauldronBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
