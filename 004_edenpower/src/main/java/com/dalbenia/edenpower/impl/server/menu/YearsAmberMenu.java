package com.dalbenia.edenpower.impl.server.menu;

import com.dalbenia.edenpower.impl.journey.JourneyLifeService;
import com.dalbenia.edenpower.impl.server.attachments.YearsAmberBox;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.CosmicSleeveEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.YearsAmberEffect;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menu over the amber box and the cosmic sleeve, 9 slots each. Only the first unlocked slots of
 * each can be used.
 */
public class YearsAmberMenu extends AbstractContainerMenu {
    public static final int BOX_SLOTS = 9;
    public static final int SLEEVE_SLOTS = 9;
    private static final int PLAYER_ROWS = 3;
    private static final int HOTBAR_SLOTS = 9;
    // Box holds menu slots 0..8, sleeve 9..17, the 27-slot inventory 18..44,
    // and the hotbar 45..53.
    private static final int SLEEVE_START = BOX_SLOTS;
    /**
     * Equals 18, the first player slot in the menu.
     */
    private static final int PLAYER_START = BOX_SLOTS + SLEEVE_SLOTS;

    // ---- Layout of the menu's bands ----
    public static final int TITLE_BAND_HEIGHT = 17;

    public static final int TITLE_BAND_PADDING = 4;
    /** Top of the 1-row amber slot band (the box). */
    public static final int AMBER_ROW_Y = 22;
    /** Top of the divider band under the amber row. */
    public static final int DIVIDER_Y = 39;
    public static final int DIVIDER_HEIGHT = 13;
    /** Top of the 1-row cosmic sleeve band. */
    public static final int SLEEVE_ROW_Y = 53;
    /** Top of the player inventory block. */
    public static final int PLAYER_BLOCK_Y = 70;
    /** Top of the 27-slot player inventory. */
    public static final int PLAYER_ROW_TOP = 84;
    /** Top of the 9-slot hotbar. */
    public static final int HOTBAR_TOP = 142;

    private final Container box;
    private final Container sleeve;
    private final Player owner;
    private int unlockedSlots;
    private int unlockedSleeveSlots;

    /** Client-side constructor from the menu type. */
    public YearsAmberMenu(int id, Inventory inv) {
        // The client copy starts with empty 9-slot containers and no unlocked slots. The setters
        // change the counts later.
        this(id, inv, new SimpleContainer(BOX_SLOTS),
                new SimpleContainer(SLEEVE_SLOTS), 0, 0);
    }

    /** Server-side constructor with the live containers and their unlocked slot counts. */
    public YearsAmberMenu(int id, Inventory inv, Container box, Container sleeve,
                          int unlockedSlots, int unlockedSleeveSlots) {
        super(ModMenus.YEARS_AMBER.get(), id);
        this.box = box;
        this.sleeve = sleeve;
        this.owner = inv.player;
        // Counts are kept within 0..9.
        this.unlockedSlots = clamp(unlockedSlots, BOX_SLOTS);
        this.unlockedSleeveSlots = clamp(unlockedSleeveSlots, SLEEVE_SLOTS);
        // Paired with the stopOpen calls in removed.
        box.startOpen(inv.player);
        sleeve.startOpen(inv.player);

        // 1-row amber slot band, then the 1-row sleeve band.
        for (int col = 0; col < BOX_SLOTS; col++) {
            // x = 8 + col * 18, so column 8 sits at 152.
            addSlot(new LockedAwareSlot(box, col, 8 + col * 18, AMBER_ROW_Y));
        }
        for (int col = 0; col < SLEEVE_SLOTS; col++) {
            addSlot(new LockedAwareSlot(sleeve, col, 8 + col * 18, SLEEVE_ROW_Y));
        }

        // Player inventory (3x9) then hotbar.
        for (int row = 0; row < PLAYER_ROWS; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory index col + row * 9 + 9 skips the hotbar indices 0..8. Row 2, column 8
                // is index 35.
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, PLAYER_ROW_TOP + row * 18));
            }
        }
        for (int col = 0; col < HOTBAR_SLOTS; col++) {
            addSlot(new Slot(inv, col, 8 + col * 18, HOTBAR_TOP));
        }
    }

    public int getUnlockedSlots() {
        return unlockedSlots;
    }

    public void setUnlockedSlots(int unlockedSlots) {
        this.unlockedSlots = clamp(unlockedSlots, BOX_SLOTS);
    }

    public int getUnlockedSleeveSlots() {
        return unlockedSleeveSlots;
    }

    public void setUnlockedSleeveSlots(int unlockedSleeveSlots) {
        this.unlockedSleeveSlots = clamp(unlockedSleeveSlots, SLEEVE_SLOTS);
    }

    /** Whether box container slot {@code containerSlot} is a locked, inaccessible one. */
    public boolean isLocked(int containerSlot) {
        // Negative indices count as locked. With 3 unlocked, slots 0..2 are open.
        return containerSlot < 0 || containerSlot >= unlockedSlots;
    }

    public boolean isSleeveLocked(int containerSlot) {
        return containerSlot < 0 || containerSlot >= unlockedSleeveSlots;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    @Override
    public void broadcastChanges() {
        // Only the server re-reads counts; on the client they change only through the setters.
        if (owner instanceof ServerPlayer sp) {
            // Unlock counts may change while the menu is open; re-read them and
            // keep the sleeve container in step.
            this.unlockedSlots = clamp(YearsAmberEffect.unlockedSlots(sp), BOX_SLOTS);
            this.unlockedSleeveSlots = clamp(CosmicSleeveEffect.unlockedSlots(sp),
                    SLEEVE_SLOTS);
            CosmicSleeveEffect.box(sp).setUnlockedSlots(unlockedSleeveSlots);
        }
        super.broadcastChanges();
    }

    /**
     * Returning EMPTY stops the shift-click loop; otherwise it returns a copy of the original
     * stack.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        // Never pull from locked container slots.
        if (index < BOX_SLOTS && isLocked(slot.getContainerSlot())) {
            return ItemStack.EMPTY;
        }
        if (index >= BOX_SLOTS && index < PLAYER_START
                && isSleeveLocked(slot.getContainerSlot())) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index < PLAYER_START) {
            // From the containers (box or sleeve): into the player inventory + hotbar.
            if (!this.moveItemStackTo(stack, PLAYER_START, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(stack, 0, BOX_SLOTS, false)
                && !this.moveItemStackTo(stack, BOX_SLOTS, PLAYER_START, false)) {
            // From the player side: into the box first, then the sleeve.
            return ItemStack.EMPTY;
        }
        // An emptied source slot is cleared through setByPlayer; a partial move just marks the
        // slot changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        box.stopOpen(player);
        sleeve.stopOpen(player);
        if (player instanceof ServerPlayer serverPlayer) {
            YearsAmberEffect.checkToolLocks(serverPlayer);
            YearsAmberEffect.sync(serverPlayer);
            CosmicSleeveEffect.sync(serverPlayer);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /**
     * Reads the unlock counts from the menu on each call, so unlock changes apply without
     * rebuilding the slots.
     */
    private final class LockedAwareSlot extends Slot {
        LockedAwareSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public void setChanged() {
            super.setChanged();
            if (owner instanceof ServerPlayer serverPlayer) {
                // Re-evaluate the owner's storage after every slot change.
                JourneyLifeService.checkStorage(serverPlayer);
            }
        }

        private boolean sealed() {
            // Box slots use the box count and sleeve slots the sleeve count. A slot of any other
            // container is never sealed.
            return this.container == box
                    ? isLocked(getContainerSlot())
                    : this.container == sleeve && isSleeveLocked(getContainerSlot());
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // The box also accepts only tool items; unlocked sleeve slots accept any item.
            return !sealed()
                    && (this.container != box || YearsAmberBox.isToolItem(stack));
        }

        @Override
        public boolean mayPickup(Player player) {
            return !sealed();
        }

        /**
         * Also blocks swaps and other in-place changes on sealed slots.
         */
        public boolean allowModification(Player player) {
            return !sealed();
        }
    }
}
