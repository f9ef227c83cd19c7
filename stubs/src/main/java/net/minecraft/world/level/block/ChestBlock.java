// Stand-in for Minecraft's ChestBlock: only the members this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChestBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties, FACING, TYPE, BlockStateProperties.WATERLOGGED);
    }

    /** The side on which the other half of a double chest stands. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        boolean left = state.getValue(TYPE) == ChestType.LEFT;
        return switch (facing) {
            case NORTH -> left ? Direction.EAST : Direction.WEST;
            case SOUTH -> left ? Direction.WEST : Direction.EAST;
            case WEST -> left ? Direction.NORTH : Direction.SOUTH;
            default -> left ? Direction.SOUTH : Direction.NORTH;
        };
    }
}
