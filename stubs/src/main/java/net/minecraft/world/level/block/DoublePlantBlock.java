// Stand-in for Minecraft's DoublePlantBlock: only the members this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class DoublePlantBlock extends BushBlock {
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public DoublePlantBlock(BlockBehaviour.Properties properties) {
        this(properties, new Property<?>[0]);
    }

    protected DoublePlantBlock(BlockBehaviour.Properties properties, Property<?>... more) {
        super(properties, withHalf(more));
    }

    private static Property<?>[] withHalf(Property<?>[] more) {
        Property<?>[] all = java.util.Arrays.copyOf(more, more.length + 1);
        all[more.length] = HALF;
        return all;
    }
}
