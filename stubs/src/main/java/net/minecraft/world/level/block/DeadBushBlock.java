// Stand-in for Minecraft's DeadBushBlock: only the members this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DeadBushBlock extends BushBlock {
    public DeadBushBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
