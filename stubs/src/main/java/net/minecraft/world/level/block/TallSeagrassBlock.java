// Stand-in for Minecraft's TallSeagrassBlock: only the members this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TallSeagrassBlock extends DoublePlantBlock implements LiquidBlockContainer {
    public TallSeagrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
