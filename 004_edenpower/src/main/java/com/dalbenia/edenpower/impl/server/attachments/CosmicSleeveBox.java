/*
 * A nine-slot item container used as an attachment. Its remove and set methods only touch slots
 * below unlockedSlots, while getItem, isEmpty and clearContent cover all nine slots. Items are
 * saved through ContainerHelper, but the unlock count is not: deserializeNBT resets it to 0 until
 * setUnlockedSlots is called again.
 */
package com.dalbenia.edenpower.impl.server.attachments;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Nine-slot Cosmic Sleeve box. It takes any item; only the first unlockedSlots indices are
 * reachable through the Container methods.
 */
public class CosmicSleeveBox implements Container, INBTSerializable<CompoundTag> {
    public static final int SIZE = 9;
    private final NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /**
     * It starts at 0, so every slot is locked until setUnlockedSlots runs.
     */
    private int unlockedSlots = 0;

    /**
     * The backing list itself: writes through it skip the unlock and count checks.
     */
    public NonNullList<ItemStack> liveItems() {
        return items;
    }

    public void setUnlockedSlots(int unlockedSlots) {
        // The count is clamped to 0..SIZE: 12 becomes 9 and -1 becomes 0.
        this.unlockedSlots = Math.max(0, Math.min(SIZE, unlockedSlots));
    }

    /**
     * Also true for every negative index. E.g. with 3 unlocked, indices 0 to 2 are open.
     */
    public boolean isLocked(int index) {
        return index < 0 || index >= this.unlockedSlots;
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
        // Reads ignore the lock, so locked slots still show their stack, and out-of-range indices
        // give EMPTY.
        return index < 0 || index >= SIZE ? ItemStack.EMPTY : items.get(index);
    }

    @Override
    public ItemStack removeItem(int index, int count) {
        // Because unlockedSlots never exceeds 9, isLocked also rejects indices at or above SIZE.
        // Locked slots and non-positive counts give EMPTY and change nothing.
        if (isLocked(index) || count <= 0) return ItemStack.EMPTY;
        ItemStack stack = items.get(index);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        // split takes up to count items off the stored stack: count 10 from a stack of 4 takes all
        // 4 and leaves the slot's stack empty.
        ItemStack result = stack.split(count);
        if (!result.isEmpty()) setChanged();
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int index) {
        if (isLocked(index)) return ItemStack.EMPTY;
        ItemStack stack = items.get(index);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        // Unlike removeItem, this path does not call setChanged.
        items.set(index, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int index, ItemStack stack) {
        if (isLocked(index)) return;
        // The passed stack's own count is lowered to its max stack size, so 80 items of a 64-size
        // item become 64.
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
        // Every slot is cleared, locked ones included.
        for (int i = 0; i < SIZE; i++) items.set(i, ItemStack.EMPTY);
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        // The unlock count is not written; the skill level sets it again after loading.
        ContainerHelper.saveAllItems(tag, items, provider);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        clearContent();
        // loadAllItems fills only the slots the tag names, so the earlier clear keeps the rest
        // empty.
        ContainerHelper.loadAllItems(tag, items, provider);
        // 回档容量回到安全默认（锁住）
        this.unlockedSlots = 0;
    }

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "eden_power");

    public static final Supplier<AttachmentType<CosmicSleeveBox>> DATA = ATTACHMENT_TYPES.register("cosmic_sleeve_box",
            () -> AttachmentType.builder(CosmicSleeveBox::new).build());
}
