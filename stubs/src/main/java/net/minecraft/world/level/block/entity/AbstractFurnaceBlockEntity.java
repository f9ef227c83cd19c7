// Stand-in for Minecraft's AbstractFurnaceBlockEntity: only the members this project calls. Without smelting
// recipes, a lit furnace only counts down its fuel time.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BlockEntity {
    protected final NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    protected int litTime;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Slot 0 is the input, 1 the fuel, 2 the result. */
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        if (furnace.litTime > 0) {
            furnace.litTime--;
            furnace.setChanged();
        }
    }
}
