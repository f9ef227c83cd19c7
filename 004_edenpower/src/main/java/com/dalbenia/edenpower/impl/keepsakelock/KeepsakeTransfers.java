/*
 * Enforces keepsake reservations on the player's inventory and curio slots. It cancels clicks,
 * rejects slot writes and reroutes the destination slots chosen for incoming items. Every check
 * goes through active and reserved, which read marks and remembered items from KeepsakeLockState.
 * The write and destination paths act only for a ServerPlayer. A rejected click or write calls
 * resync so the client's copy of the menu is overwritten.
 */
package com.dalbenia.edenpower.impl.keepsakelock;

import com.dalbenia.edenpower.impl.server.compat.CuriosCompat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class KeepsakeTransfers {
    private KeepsakeTransfers() {
    }

    /**
     * Reservations apply only to a non-null living player, and only while
     * InternalSlotAccess.permits reports false for that player.
     */
    private static boolean active(Player player) {
        return player != null && player.isAlive() && !InternalSlotAccess.permits(player);
    }

    /**
     * A slot in the player's own inventory resolves to that inventory's player. Any other slot is
     * asked of CuriosCompat.slotPlayer. A null slot gives null.
     */
    public static Player owner(Slot slot) {
        if (slot == null) return null;
        return slot.container instanceof Inventory inventory ? inventory.player : CuriosCompat.slotPlayer(slot);
    }

    public static boolean reserved(Player player, int index) {
        return active(player) && KeepsakeLockState.isMarked(player, index);
    }

    public static boolean reserved(Slot slot) {
        return reserved(slot, owner(slot));
    }

    /**
     * The slot's owner must be this very player, so a slot owned by someone else is never reserved
     * for them.
     */
    public static boolean reserved(Slot slot, Player player) {
        return active(player) && owner(slot) == player && KeepsakeLockState.isMarkedSlot(slot, player);
    }

    /**
     * An empty incoming stack is always blocked on a reserved slot, because accepts rejects empty
     * stacks. As a result, taking an item out of a reserved slot with an empty cursor counts as
     * blocked.
     */
    public static boolean insertionBlocked(Slot slot, ItemStack incoming) {
        if (!reserved(slot)) return false;
        Player player = owner(slot);
        return !KeepsakeRefillRules.accepts(slot.getItem(), incoming,
                KeepsakeLockState.rememberedItem(player, KeepsakeLockState.resolveSlot(slot, player)));
    }

    public static boolean insertionBlocked(Inventory inventory, int index, ItemStack incoming) {
        return reserved(inventory.player, index)
                && !KeepsakeRefillRules.accepts(inventory.getItem(index), incoming, KeepsakeLockState.rememberedItem(inventory.player, index));
    }

    /** Performs the reservation's semantic half of pickup/place clicks without vanilla's item-exchange half. */
    public static boolean handleRefillClick(AbstractContainerMenu menu, Player player, int index, int button, ClickType type) {
        // Only left (0) and right (1) pickup clicks on an in-range slot are handled here.
        // Returning true tells the caller that the click has been fully dealt with.
        if (type != ClickType.PICKUP || button != 0 && button != 1 || index < 0 || index >= menu.slots.size()) return false;
        Slot target = menu.getSlot(index);
        if (!reserved(target, player)) return false;
        ItemStack carried = menu.getCarried();
        if (!target.isActive() || insertionBlocked(target, carried)) return false;
        // On a full slot the click is still consumed, so the slot's stack is never exchanged with
        // the carried stack.
        if (target.getItem().getCount() >= target.getMaxStackSize(carried)) return true;
        // A left click offers the whole carried stack and a right click offers one item. The
        // remainder returned by safeInsert becomes the new carried stack.
        menu.setCarried(target.safeInsert(carried, button == 0 ? carried.getCount() : 1));
        return true;
    }

    public static void resync(Player player) {
        if (player instanceof ServerPlayer server) server.containerMenu.sendAllDataToRemote();
    }

    /**
     * A true result means the click must be cancelled. A resync has already been sent in that
     * case.
     */
    public static boolean rejectClick(AbstractContainerMenu menu, Player player, int index, int button, ClickType type) {
        if (!active(player) || menu == null || index < 0 || index >= menu.slots.size()) return false;
        Slot source = menu.getSlot(index);
        boolean blocked = reserved(source, player);
        // For a place-style click, a reserved slot stays usable only when the carried stack is an
        // accepted refill.
        if (blocked && (type == ClickType.QUICK_CRAFT || type == ClickType.PICKUP && (button == 0 || button == 1)))
            blocked = insertionBlocked(source, menu.getCarried());
        // For a number-key or offhand swap, the click is blocked when either side is reserved,
        // unless both sides are the same slot. For example, pressing key 4 (button 3) while
        // hovering hotbar slot 3 is allowed.
        if (type == ClickType.SWAP) {
            int target = ReservedSlotPolicy.swapDestination(button);
            if (target < 0) return false;
            blocked = ReservedSlotPolicy.exchangeBlocked(blocked, reserved(player, target), KeepsakeLockState.resolveSlot(source, player) == target);
        } else if (!blocked && type == ClickType.QUICK_MOVE && source.hasItem() && source.container == player.getInventory()) {
            blocked = allAccessoryTargetsReserved(menu, player, source.getItem());
        }
        if (blocked) resync(player);
        return blocked;
    }

    /**
     * Only empty curio slots of this player that would accept the stack are considered, with
     * mayPlace run inside InternalSlotAccess.call. One unreserved candidate returns false
     * immediately. No candidates at all also returns false, so the move goes ahead normally.
     */
    private static boolean allAccessoryTargetsReserved(AbstractContainerMenu menu, Player player, ItemStack stack) {
        boolean found = false;
        for (Slot target : menu.slots) {
            if (CuriosCompat.slotPlayer(target) != player || target.hasItem()
                    || !InternalSlotAccess.call(player, () -> target.mayPlace(stack))) continue;
            if (!reserved(target, player)) return false;
            found = true;
        }
        return found;
    }

    /**
     * Swapping the main hand and the offhand is blocked if either the selected hotbar slot or the
     * offhand slot is reserved.
     */
    public static boolean handExchangeBlocked(Player player) {
        return active(player) && ReservedSlotPolicy.exchangeBlocked(reserved(player, player.getInventory().selected),
                reserved(player, Inventory.SLOT_OFFHAND), false);
    }

    /**
     * Applies only in creative mode (instabuild). The index refers to player.inventoryMenu, not to
     * the raw inventory.
     */
    public static boolean creativeWriteBlocked(Player player, int menuIndex, ItemStack replacement) {
        if (!active(player) || !player.getAbilities().instabuild || menuIndex < 0 || menuIndex >= player.inventoryMenu.slots.size()) return false;
        Slot slot = player.inventoryMenu.getSlot(menuIndex);
        return reserved(slot, player)
                && !KeepsakeRefillRules.permitsWrite(slot.getItem(), replacement,
                KeepsakeLockState.rememberedItem(player, KeepsakeLockState.resolveSlot(slot, player)), slot.getMaxStackSize(replacement));
    }

    public static boolean equipmentReserved(Player player, EquipmentSlot equipment) {
        // Armor pieces map to vanilla inventory indexes 36–39 and the offhand maps to
        // SLOT_OFFHAND. Every other equipment slot maps to -1.
        int index = switch (equipment) {
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case OFFHAND -> Inventory.SLOT_OFFHAND;
            default -> -1;
        };
        return reserved(player, index);
    }

    public static boolean authoritativeReservation(Inventory inventory, int index) {
        return inventory != null && inventory.player instanceof ServerPlayer && reserved(inventory.player, index);
    }

    /**
     * Uses the same write rule as creativeWriteBlocked but for any slot, and only on the server.
     */
    public static boolean rejectSlotWrite(Slot slot, ItemStack replacement) {
        Player player = owner(slot);
        return player instanceof ServerPlayer && reserved(slot, player)
                && !KeepsakeRefillRules.permitsWrite(slot.getItem(), replacement,
                KeepsakeLockState.rememberedItem(player, KeepsakeLockState.resolveSlot(slot, player)), slot.getMaxStackSize(replacement));
    }

    /**
     * When vanilla picks a reserved empty slot, the first unreserved empty slot in 0–35 is used
     * instead, or -1 if there is none. For example, if slots 0–1 are full, 2 is empty and
     * reserved, and 3 is empty, the result is 3.
     */
    public static int emptyDestination(Inventory inventory, int vanilla) {
        if (vanilla < 0 || !authoritativeReservation(inventory, vanilla)) return vanilla;
        return ReservedSlotPolicy.choose(ReservedSlotPolicy.storageSlots(),
                index -> reserved(inventory.player, index), index -> inventory.getItem(index).isEmpty());
    }

    public static int mergeDestination(Inventory inventory, ItemStack incoming, int vanilla) {
        if (!(inventory.player instanceof ServerPlayer) || !active(inventory.player)) return vanilla;
        if (vanilla >= 0 && !insertionBlocked(inventory, vanilla, incoming)) return vanilla;
        // The search order is the selected hotbar slot, then the offhand (40), then 0–35. A slot
        // qualifies when it already holds the same item and components with room left below both
        // the item limit and the inventory limit.
        int merged = ReservedSlotPolicy.choose(ReservedSlotPolicy.mergeSlots(inventory.selected), index -> insertionBlocked(inventory, index, incoming),
                index -> {
                    ItemStack existing = inventory.getItem(index);
                    return !existing.isEmpty() && existing.isStackable() && ItemStack.isSameItemSameComponents(existing, incoming)
                            && existing.getCount() < Math.min(existing.getMaxStackSize(), inventory.getMaxStackSize());
                });
        return merged >= 0 ? merged : rememberedEmptyDestination(inventory, incoming);
    }

    /**
     * The reserved predicate is inverted in intent here: only empty slots that pass isHotbar, are
     * reserved, and accept the incoming stack (for example through a matching remembered item)
     * remain candidates.
     */
    public static int rememberedEmptyDestination(Inventory inventory, ItemStack incoming) {
        return ReservedSlotPolicy.choose(ReservedSlotPolicy.storageSlots(),
                index -> !KeepsakeHotbarMemory.isHotbar(index) || !reserved(inventory.player, index) || insertionBlocked(inventory, index, incoming),
                index -> inventory.getItem(index).isEmpty());
    }

    public static int addDestination(Inventory inventory, int index, ItemStack incoming) {
        if (!(inventory.player instanceof ServerPlayer) || !active(inventory.player)) return index;
        // A return of -1 refuses the slot vanilla chose. This happens when the reservation blocks
        // the stack, or when a damaged item would land in an occupied reserved slot.
        if (index >= 0 && reserved(inventory.player, index)
                && (insertionBlocked(inventory, index, incoming) || incoming.isDamaged() && !inventory.getItem(index).isEmpty()))
            return -1;
        // With no slot chosen, a damaged item is first offered to an empty reserved hotbar slot
        // that accepts it.
        if (index == -1 && incoming.isDamaged()) {
            int remembered = rememberedEmptyDestination(inventory, incoming);
            if (remembered >= 0) return remembered;
        }
        return index;
    }

    /** Returns -1 unless the slot is an empty reserved slot, otherwise the count left over after refilling it. */
    public static int refillEmptyResource(Inventory inventory, int index, ItemStack incoming) {
        if (!authoritativeReservation(inventory, index) || !inventory.getItem(index).isEmpty()) return -1;
        // The full count is returned as the leftover, meaning nothing was placed.
        if (insertionBlocked(inventory, index, incoming)) return incoming.getCount();
        // Places at most the item limit and the inventory limit. For example, 40 of a 64-stack
        // item moves 40 and returns 0, while 20 of a 16-stack item moves 16 and returns 4.
        int moved = Math.min(incoming.getCount(), Math.min(incoming.getMaxStackSize(), inventory.getMaxStackSize()));
        ItemStack placed = incoming.copyWithCount(moved);
        inventory.setItem(index, placed);
        // Sets the placed stack's pop animation timer.
        placed.setPopTime(5);
        return incoming.getCount() - moved;
    }

    /** Returns true when a write to a reserved slot was rejected. */
    public static boolean interceptWrite(Inventory inventory, int index, ItemStack replacement) {
        if (!authoritativeReservation(inventory, index)
                || KeepsakeRefillRules.permitsWrite(inventory.getItem(index), replacement,
                KeepsakeLockState.rememberedItem(inventory.player, index), inventory.getMaxStackSize()))
            return false;
        // A rejected new stack that isn't stored anywhere yet goes to an unreserved empty slot, or is dropped.
        if (inventory.getItem(index).isEmpty() && !replacement.isEmpty()) {
            boolean alreadyStored = false;
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                // This uses an identity check on purpose: if the same stack object already sits in
                // another slot, copying it elsewhere would duplicate it.
                if (inventory.getItem(i) == replacement) {
                    alreadyStored = true;
                    break;
                }
            }
            if (!alreadyStored) {
                int destination = ReservedSlotPolicy.choose(ReservedSlotPolicy.storageSlots(),
                        slotIndex -> reserved(inventory.player, slotIndex), slotIndex -> inventory.getItem(slotIndex).isEmpty());
                if (destination >= 0) inventory.setItem(destination, replacement);
                else inventory.player.drop(replacement, false);
            }
        }
        // Every rejected write ends with a resync, including writes whose stack was relocated or
        // dropped.
        resync(inventory.player);
        return true;
    }
}
