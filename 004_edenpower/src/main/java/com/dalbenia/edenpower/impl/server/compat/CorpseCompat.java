/*
 * Stores a death-slot origin string on item stacks as a data component. When a tagged stack later
 * sits in a player inventory slot, it asks DeathSlotRestore to put the stack back at that origin.
 * isPresent caches whether either of the two grave-container mods is loaded, and restoreTaggedSlot
 * does nothing when neither is. If placement succeeds, the inventory slot is emptied. If it fails,
 * only the tag is dropped and the stack stays where it is.
 */
package com.dalbenia.edenpower.impl.server.compat;

import com.dalbenia.edenpower.impl.keepsakelock.InternalSlotAccess;
import com.dalbenia.edenpower.impl.server.attachments.DeathSlotOriginData;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * 墓碑类模组的入口（corpse、gravestone）。
 *
 * 死亡时给物品记下原槽位，物品回到玩家背包后再按标记放回原处。
 */
public final class CorpseCompat {

    private CorpseCompat() {
    }

    private static final String[] CONTAINER_MODS = {"corpse", "gravestone"};

    /**
     * Computed once on first call and then reused for the rest of the run.
     */
    private static Boolean present;

    public static boolean isPresent() {
        if (present == null) {
            boolean found = false;
            for (String id : CONTAINER_MODS) {
                if (ModList.get().isLoaded(id)) {
                    found = true;
                    break;
                }
            }
            present = found;
        }
        return present;
    }

    /**
     * 给物品记下死亡时所在槽位的来源标记。
     */
    public static void tag(@Nullable ItemStack stack, @Nullable String origin) {
        // Empty stacks and a null origin are ignored, so no empty stack ever carries the
        // component.
        if (stack == null || stack.isEmpty() || origin == null) {
            return;
        }
        stack.set(DeathSlotOriginData.DEATH_SLOT_ORIGIN.get(), origin);
    }

    /**
     * Returns null for null or empty stacks, and for stacks without the component.
     */
    public static @Nullable String originOf(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        return stack.get(DeathSlotOriginData.DEATH_SLOT_ORIGIN.get());
    }

    /**
     * 把背包某槽里带来源标记的物品放回它死亡时所在的槽位；放不回去时去掉标记。
     */
    public static void restoreTaggedSlot(ServerPlayer player, int slot) {
        // Dead or spectating players are skipped, so the tag survives until a later call finds the
        // player alive.
        if (player == null || !isPresent() || !player.isAlive() || player.isSpectator()) {
            return;
        }

        final Inventory inventory = player.getInventory();
        // The slot index comes from listeners and scans, so it is rechecked against the current
        // inventory size.
        if (slot < 0 || slot >= inventory.getContainerSize()) {
            return;
        }

        final ItemStack stack = inventory.getItem(slot);
        final String origin = originOf(stack);
        if (origin == null) {
            return;
        }

        // place receives the very stack still held in the slot. Clearing the slot afterwards
        // removes the old reference, so the item does not stay in two places.
        if (DeathSlotRestore.place(player, origin, stack)) {
            // 物品已放回原槽位，清空当前槽位
            InternalSlotAccess.run(player, () -> inventory.setItem(slot, ItemStack.EMPTY));
        } else {
            // With the tag gone, later scans and slot events no longer queue this slot, so a
            // failed placement is tried only once.
            stack.remove(DeathSlotOriginData.DEATH_SLOT_ORIGIN.get());
        }
        // Marks the inventory modified in both branches: after the slot is cleared, or after the
        // component is removed.
        inventory.setChanged();
    }
}
