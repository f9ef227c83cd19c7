/*
 * A nine-slot Container of tool items in which only the first unlockedSlots slots can be read,
 * emptied or filled. A separate per-slot tool-lock flag set, also exposed as a bitmask, is kept
 * apart from that range. Only the items are saved; on load the unlocked count drops to 0 and the
 * tool-lock flags are rebuilt from item wear, so setUnlockedSlots has to be called again after
 * loading.
 */
package com.dalbenia.edenpower.impl.server.attachments;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class YearsAmberBox implements Container, INBTSerializable<CompoundTag> {
    public static final int SIZE = 9;
    private final NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    private final boolean[] lockedSlots = new boolean[SIZE];
    private int unlockedSlots = 0;

    /**
     * Returns the backing list itself, so writes through it skip the lock and tool checks in
     * setItem.
     */
    public NonNullList<ItemStack> liveItems() {
        return items;
    }

    public int getUnlockedSlots() {
        return unlockedSlots;
    }

    public void setUnlockedSlots(int unlockedSlots) {
        // Clamped to the range 0 through 9, e.g. 12 becomes 9.
        this.unlockedSlots = Math.max(0, Math.min(SIZE, unlockedSlots));
    }

    public boolean isLocked(int index) {
        // Slots at or past the unlocked count are locked, e.g. with 3 unlocked, index 3 is locked
        // and index 2 is not.
        return index < 0 || index >= this.unlockedSlots;
    }

    public ItemStack getBorrowable(int index) {
        if (isLocked(index)) return ItemStack.EMPTY;
        ItemStack stack = items.get(index);
        // Returns the live stored stack, not a copy.
        return stack.getCount() <= 0 ? ItemStack.EMPTY : stack;
    }

    public static boolean isToolItem(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.get(DataComponents.TOOL) != null;
    }

    public static boolean isWornOut(ItemStack stack) {
        // Worn out means at most 1 point of durability is left, e.g. max 250 with damage 249
        // leaves 1.
        return stack != null && !stack.isEmpty() && stack.isDamageableItem()
                && stack.getMaxDamage() - stack.getDamageValue() <= 1;
    }

    public boolean isToolLocked(int index) {
        return index >= 0 && index < SIZE && lockedSlots[index];
    }

    public void setToolLocked(int index, boolean locked) {
        if (index < 0 || index >= SIZE) return;
        lockedSlots[index] = locked;
    }

    public int lockedMask() {
        int mask = 0;
        // Bit i stands for slot i, e.g. tool-locked slots 0 and 3 give 0b1001, which is 9.
        for (int i = 0; i < SIZE; i++) if (lockedSlots[i]) mask |= 1 << i;
        return mask;
    }

    public void setLockedMask(int mask) {
        // Bits above 8 are ignored, and every slot's flag is overwritten.
        for (int i = 0; i < SIZE; i++) lockedSlots[i] = (mask & (1 << i)) != 0;
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int index) {
        return index < 0 || index >= SIZE ? ItemStack.EMPTY : items.get(index);
    }

    // 物品耐久只剩 1 点及以下的槽位重新上锁
    private void relockFromItems() {
        // Overwrites any flag set earlier through setToolLocked or setLockedMask.
        for (int i = 0; i < SIZE; i++) lockedSlots[i] = isWornOut(items.get(i));
    }

    @Override
    public ItemStack removeItem(int index, int count) {
        if (isLocked(index) || count <= 0) return ItemStack.EMPTY;
        ItemStack stack = items.get(index);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        // split shrinks the stored stack in place and returns at most count items.
        ItemStack result = stack.split(count);
        if (!result.isEmpty()) setChanged();
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int index) {
        if (isLocked(index)) return ItemStack.EMPTY;
        ItemStack stack = items.get(index);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        items.set(index, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int index, ItemStack stack) {
        // Writes to locked slots are dropped, non-empty stacks must be tools, an empty stack
        // clears the slot, and an oversized stack is cut down to its max size on the passed object
        // itself.
        if (isLocked(index) || index < 0 || index >= SIZE) return;
        if (!stack.isEmpty() && !isToolItem(stack)) return;
        if (!stack.isEmpty() && stack.getCount() > stack.getMaxStackSize()) {
            stack.setCount(stack.getMaxStackSize());
        }
        items.set(index, stack);
        setChanged();
    }

    @Override
    public void setChanged() {

    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        // Empties every slot regardless of locks, and leaves the unlocked count and tool-lock
        // flags unchanged.
        for (int i = 0; i < SIZE; i++) items.set(i, ItemStack.EMPTY);
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        // Only the items are written; unlockedSlots and the tool-lock flags are not.
        ContainerHelper.saveAllItems(tag, items, provider);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        // Clearing first makes any slot missing from the tag end up empty.
        clearContent();
        ContainerHelper.loadAllItems(tag, items, provider);
        // 回档容量回到安全默认（锁住），锁定状态随物品重建
        this.unlockedSlots = 0;
        relockFromItems();
    }

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "eden_power");

    public static final Supplier<AttachmentType<YearsAmberBox>> DATA = ATTACHMENT_TYPES.register("years_amber_box",
            () -> AttachmentType.builder(YearsAmberBox::new).build());
}
