// Stand-in for Minecraft's Inventory: only the members this project calls.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** The player's slots: 0-35 main (0-8 the hotbar), 36-39 armor, 40 the off hand. */
public class Inventory implements Container {
    public static final int SLOT_OFFHAND = 40;
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY;
    }

    public float getDestroySpeed(BlockState state) {
        return items.get(selected).getDestroySpeed(state);
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack in, ItemStack stack) {
        return !in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack) && in.isStackable()
                && in.getCount() < Math.min(in.getMaxStackSize(), getMaxStackSize());
    }

    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    /** Puts the stack into the given slot (-1: where it fits); true if all of it went in. */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot == -1 && stack.isStackable()) {
            int target;
            while (!stack.isEmpty() && (target = getSlotWithRemainingSpace(stack)) != -1) {
                ItemStack in = getItem(target);
                int moved = Math.min(stack.getCount(), Math.min(in.getMaxStackSize(), getMaxStackSize()) - in.getCount());
                in.grow(moved);
                stack.shrink(moved);
            }
        }
        // Minecraft instead returns true when any part fits, lets creative players absorb the
        // rest, and puts damaged stacks straight into a free slot without merging.
        if (stack.isEmpty()) return true;
        if (slot == -1) slot = getFreeSlot();
        if (slot < 0 || !getItem(slot).isEmpty()) return false;
        setItem(slot, stack.copy());
        stack.setCount(0);
        return true;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        // Minecraft places the stack chunk by chunk and sends each changed slot to a server
        // player's client; nothing is sent here.
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    private NonNullList<ItemStack> compartment(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return list;
            slot -= list.size();
        }
        return null;
    }

    private int index(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return slot;
            slot -= list.size();
        }
        return -1;
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        return compartments.stream().allMatch(list -> list.stream().allMatch(ItemStack::isEmpty));
    }

    @Override
    public ItemStack getItem(int slot) {
        NonNullList<ItemStack> list = slot < 0 ? null : compartment(slot);
        return list == null ? ItemStack.EMPTY : list.get(index(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        NonNullList<ItemStack> list = slot < 0 ? null : compartment(slot);
        if (list != null) list.set(index(slot), stack);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        NonNullList<ItemStack> list = slot < 0 ? null : compartment(slot);
        return list == null ? ItemStack.EMPTY : ContainerHelper.removeItem(list, index(slot), count);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    /**
     * Empty here; Minecraft bumps a change counter.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        // The argument is ignored; Minecraft also rejects a viewer more than eight blocks from
        // this player.
        return !this.player.isRemoved();
    }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) list.clear();
    }

    public void dropAll() {
        for (NonNullList<ItemStack> list : compartments)
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).isEmpty()) player.drop(list.get(i), true, false);
                list.set(i, ItemStack.EMPTY);
            }
    }

    public ListTag save(ListTag list) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.isEmpty()) continue;
            CompoundTag tag = (CompoundTag) stack.save(player.registryAccess());
            tag.putByte("Slot", (byte) (i < 36 ? i : i < 40 ? 100 + i - 36 : 150));
            list.add(tag);
        }
        return list;
    }

    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int slot = tag.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parse(player.registryAccess(), tag).orElse(ItemStack.EMPTY);
            setItem(slot < 36 ? slot : slot >= 100 && slot < 104 ? 36 + slot - 100 : slot == 150 ? SLOT_OFFHAND : -1, stack);
        }
    }
}
