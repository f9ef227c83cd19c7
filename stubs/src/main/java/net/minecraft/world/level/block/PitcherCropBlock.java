// Stand-in for Minecraft's PitcherCropBlock: only the members this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class PitcherCropBlock extends DoublePlantBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_4;

    public PitcherCropBlock(BlockBehaviour.Properties properties) {
        super(properties, AGE);
    }
}
