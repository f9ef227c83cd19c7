// Stand-in for Minecraft's AbstractContainerMenu: only the members this project calls. Slots over containers,
// the stack on the cursor, and listeners told of slot changes on broadcast.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<ContainerListener> listeners = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    public void addSlotListener(ContainerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            broadcastChanges();
        }
    }

    public void removeSlotListener(ContainerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only slots are compared; Minecraft also tracks data slots and tells listeners through
     * dataChanged, which this stub never calls.
     */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) {
                lastSlots.set(i, now.copy());
                for (ContainerListener listener : listeners) listener.slotChanged(this, i, now);
            }
        }
    }

    /** Tells every listener the content of every slot. */
    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            lastSlots.set(i, now.copy());
            for (ContainerListener listener : listeners) listener.slotChanged(this, i, now);
        }
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public void removed(Player player) {
        // The stack always goes back into the inventory here; Minecraft drops it instead when the
        // player is dead or has disconnected.
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Moves the stack into the slots from start (inclusive) to end (exclusive): first onto equal stacks, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack here = slot.getItem();
                boolean fits = pass == 0 ? !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack) : here.isEmpty();
                if (!fits || !slot.mayPlace(stack)) continue;
                int before = stack.getCount();
                slot.safeInsert(stack);
                moved |= stack.getCount() != before;
            }
        }
        return moved;
    }

    /** Left or right click picks up, puts down or swaps; shift-click moves the stack; a number key swaps with the hotbar. */
    public void clicked(int index, int button, ClickType type, Player player) {
        // Minecraft treats index -999 as a click outside the window that drops the carried stack;
        // here it is ignored, as are CLONE, THROW, QUICK_CRAFT and PICKUP_ALL clicks.
        if (index < 0 || index >= slots.size()) return;
        Slot slot = slots.get(index);
        ItemStack here = slot.getItem();
        if (type == ClickType.QUICK_MOVE) {
            if (slot.mayPickup(player)) quickMoveStack(player, index);
        } else if (type == ClickType.SWAP) {
            ItemStack hotbar = player.getInventory().getItem(button);
            if (slot.mayPickup(player) && (hotbar.isEmpty() || slot.mayPlace(hotbar))) {
                player.getInventory().setItem(button, here);
                slot.set(hotbar);
            }
        } else if (type == ClickType.PICKUP) {
            if (carried.isEmpty()) {
                if (!here.isEmpty() && slot.mayPickup(player)) carried = slot.remove(button == 0 ? here.getCount() : (here.getCount() + 1) / 2);
            } else if (here.isEmpty() || ItemStack.isSameItemSameComponents(here, carried)) {
                if (button == 0) slot.safeInsert(carried);
                else carried.grow(slot.safeInsert(carried.split(1)).getCount());
            } else if (slot.mayPlace(carried) && slot.mayPickup(player)) {
                ItemStack taken = here;
                slot.set(carried);
                carried = taken;
            }
        }
        slot.setChanged();
    }
}
