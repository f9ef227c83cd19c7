// Stand-in for Minecraft's SeagrassBlock: only the members this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SeagrassBlock extends BushBlock implements LiquidBlockContainer {
    public SeagrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
