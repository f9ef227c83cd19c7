package com.dalbenia.edenpower.impl.client.screen;

import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.YearsAmberClientCache;
import com.dalbenia.edenpower.impl.server.attachments.YearsAmberBox;
import com.dalbenia.edenpower.impl.server.menu.YearsAmberMenu;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The years-amber UI: a 9-wide amber box row, the cosmic-sleeve row below it, and the player inventory.
 *
 * <p>Box and sleeve columns beyond the unlocked count are covered with a dark tint.
 */
public class YearsAmberScreen extends AbstractContainerScreen<YearsAmberMenu> {

    private static final ResourceLocation CONTAINER_BACKGROUND = ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");

    /** V offsets and heights of the parts of the vanilla chest texture pieced together here. */
    private static final int LABEL_BAND_V = 126;
    private static final int LABEL_BAND_HEIGHT = 13;
    private static final int MIDDLE_ROW_V = 35;
    private static final int FIRST_ROW_V = 17;
    private static final int TITLE_PADDING_V = 130;       // plain background strip used as a spacer under the title
    private static final int PLAYER_BLOCK_HEIGHT = 96;    // three inventory rows + the hotbar row

    /** ~60%-alpha black over sealed slots. */
    private static final int SEALED_TINT = 0x9A000000;
    /** ~40%-alpha red; marks a worn-out item in an amber box slot. */
    private static final int LOCKED_TINT = 0x66FF3B30;

    private static final Component SLEEVE_LABEL = Component.translatable("gui.eden_power.cosmic_sleeve.title");

    /**
     * The screen to return to when this one closes, captured once at construction via {@link YearsAmberOrigin}.
     * Nullable: with no parent, closing leaves no screen open.
     */
    private final @Nullable Screen parentScreen;

    public YearsAmberScreen(YearsAmberMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Read once here; every later close returns to this value.
        this.parentScreen = YearsAmberOrigin.consume();
        this.imageHeight = 166;
        this.inventoryLabelY = 73;
    }

    @Override
    protected void init() {
        super.init();
        // re-assert the unlock state from the client cache each open
        this.menu.setUnlockedSlots(YearsAmberClientCache.unlockedSlots());
        this.menu.setUnlockedSleeveSlots(unlockedSleeveSlots());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // keep the unlock state in step with the client cache every tick
        this.menu.setUnlockedSlots(YearsAmberClientCache.unlockedSlots());
        this.menu.setUnlockedSleeveSlots(unlockedSleeveSlots());
    }

    /**
     * The sleeve grid's unlocked-column count, from the cached skill level clamped to 0..9.
     * Zero while the skill is disabled, so a stale cached level does not leak through.
     */
    private static int unlockedSleeveSlots() {
        if (!ClientCache.isSkillEnabled("cosmic_sleeve")) {
            return 0;
        }
        // Level 12 gives 9 columns; a negative level gives 0.
        return Math.min(9, Math.max(0, ClientCache.getSkillLevel("cosmic_sleeve")));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;

        guiGraphics.blit(CONTAINER_BACKGROUND, x, y, 0, 0, this.imageWidth, FIRST_ROW_V); // top edge + title
        guiGraphics.blit(CONTAINER_BACKGROUND, x, y + FIRST_ROW_V, 0, TITLE_PADDING_V, this.imageWidth, 4); // spacer
        // Row strip at y 21 starts where the 4-pixel spacer ends (17 + 4) and runs 18 high to 39;
        // the box seals use the same y.
        guiGraphics.blit(CONTAINER_BACKGROUND, x, y + 22 - 1, 0, FIRST_ROW_V, this.imageWidth, 18); // box row
        // Band starts where the box row ends (21 + 18 = 39) and ends at 52, where the sleeve row
        // begins.
        guiGraphics.blit(CONTAINER_BACKGROUND, x, y + 39, 0, LABEL_BAND_V, this.imageWidth, LABEL_BAND_HEIGHT); // sleeve label band
        guiGraphics.blit(CONTAINER_BACKGROUND, x, y + 53 - 1, 0, MIDDLE_ROW_V, this.imageWidth, 18); // sleeve row
        // Player block starts at 166 - 96 = 70, which puts the inventory label at y 73 inside it.
        guiGraphics.blit(CONTAINER_BACKGROUND, x, y + this.imageHeight - PLAYER_BLOCK_HEIGHT, 0, LABEL_BAND_V, this.imageWidth, PLAYER_BLOCK_HEIGHT); // player block

        // seal over box slot columns beyond unlockedSlots
        for (int i = this.menu.getUnlockedSlots(); i < 9; i++) {
            // Column i starts at x 7 + 18i: column 0 at 7, column 8 at 151.
            drawSeal(guiGraphics, x + 7 + i * 18, y + 22 - 1);
        }
        // same seal over locked sleeve columns
        for (int i = this.menu.getUnlockedSleeveSlots(); i < 9; i++) {
            drawSeal(guiGraphics, x + 7 + i * 18, y + 53 - 1);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        super.renderLabels(guiGraphics, mouseX, mouseY);
        // y 42 falls inside the 39..52 label band drawn in renderBg.
        guiGraphics.drawString(this.font, SLEEVE_LABEL, 8, 42, 0x404040, false);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // the Inventory key closes this UI and returns to the screen that was open beneath it (see leaveToOrigin)
        if (this.minecraft != null && this.minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            leaveToOrigin();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        leaveToOrigin();
    }

    /**
     * Closes this UI and switches straight back to the captured parent screen (or to no screen when
     * there is none), after telling the server the container closed and resetting the client's
     * {@code containerMenu} to the inventory menu.
     */
    private void leaveToOrigin() {
        if (this.minecraft == null) {
            return;
        }
        LocalPlayer player = this.minecraft.player;
        if (player != null) {
            closeContainerWithoutScreenSwitch(player);
        }
        // A null parent leaves no screen open.
        this.minecraft.setScreen(this.parentScreen);
    }

    /**
     * Sends the close packet for the open menu and resets the client's {@code containerMenu} to
     * {@code inventoryMenu}, without changing the current screen.
     */
    private static void closeContainerWithoutScreenSwitch(LocalPlayer player) {
        // Nothing but the inventory menu is open, so there is no container to report closed and no
        // packet is sent.
        if (player.containerMenu == player.inventoryMenu) {
            return;
        }
        player.connection.send(new ServerboundContainerClosePacket(player.containerMenu.containerId));
        // Resetting by hand rather than through a player close call leaves the screen alone, so
        // leaveToOrigin can switch to the parent screen instead of to none.
        player.containerMenu = player.inventoryMenu;
    }

    /** Fills an 18x18 cell at the given position with {@link #SEALED_TINT}. */
    private static void drawSeal(GuiGraphics guiGraphics, int slotX, int slotY) {
        guiGraphics.fill(slotX, slotY, slotX + 18, slotY + 18, SEALED_TINT);
    }

    @Override
    protected void renderSlot(GuiGraphics guiGraphics, Slot slot) {
        super.renderSlot(guiGraphics, slot);
        // Menu slot indices 0–8 are the box row, 9–17 the sleeve row, and anything higher the
        // player inventory.
        int i = slot.index;
        boolean boxSlot = i < 9;
        boolean sleeveSlot = i >= 9 && i < 18;
        // The red worn-out tint is drawn first so a locked slot's dark tint lands on top of it.
        if (boxSlot && !slot.getItem().isEmpty() && YearsAmberBox.isWornOut(slot.getItem())) {
            // 16x16 covers the item area only, unlike the 18x18 cell seal drawn in renderBg.
            guiGraphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, LOCKED_TINT);
        }
        // The lock check takes the container slot index, not the menu index.
        if (boxSlot && this.menu.isLocked(slot.getContainerSlot())) {
            guiGraphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, SEALED_TINT);
        }
        if (sleeveSlot && this.menu.isSleeveLocked(slot.getContainerSlot())) {
            guiGraphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, SEALED_TINT);
        }
    }

    /**
     * Appends the "tool locked" warning under the standard tooltip for a worn-out item in an amber box slot.
     */
    @Override
    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        List<Component> lines = super.getTooltipFromContainerItem(stack);
        // Same 0–8 box range as renderSlot, so sleeve and inventory items never get the warning.
        if (this.hoveredSlot != null && this.hoveredSlot.index < 9
                && YearsAmberBox.isWornOut(stack)) {
            lines.add(Component.translatable("tooltip.eden_power.years_amber.tool_locked")
                    .withStyle(ChatFormatting.RED));
        }
        return lines;
    }
}
