/*
 * Lets the player mark keepsake slots on the client by left-clicking with the mark key held, and
 * draws those marks in container screens and on the HUD hotbar. Opening a container screen, and
 * each client tick while one is open, asks ClientCache whether a fresh snapshot request to the
 * server is due. A click resolves the slot to a curio key, an amber box key or a player inventory
 * index, updates pending or predicted state in ClientCache, and then sends a CKeepsakeSlotPayload.
 * Container rendering runs the same slot loop in three passes chosen by ContainerMarkPass, while
 * the hint text lives in two static fields written by showHint and clearHint and read by the
 * screen post-render handler.
 */
package com.dalbenia.edenpower.impl.client.events;

import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.impl.client.render.FeedbackTextures;
import com.dalbenia.edenpower.impl.client.render.GuiRenderUtil;
import com.dalbenia.edenpower.impl.client.render.KeepsakeGhostRenderer;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeBoxSlotKey;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeLockState;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeMarkRules;
import com.dalbenia.edenpower.impl.server.compat.CuriosCompat;
import com.dalbenia.edenpower.impl.server.menu.YearsAmberMenu;
import com.dalbenia.edenpower.network.CKeepsakeSlotPayload;
import com.dalbenia.edenpower.network.CKeepsakeSlotsRequestPayload;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ContainerScreenEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side handling of keepsake slot marks: marking slots with the mark key held,
 * rendering marks in containers and on the hotbar, and showing a short hint text.
 */
public final class KeepsakeSlotMarker {

    /**
     * Static-only holder; never instantiated.
     */
    private KeepsakeSlotMarker() {
    }

    /**
     * Colours for the blocked-slot overlay: both share one RGB, the fill is mostly transparent and
     * the border is opaque.
     */
    private static final int BLOCKED_FILL = 0x33E06A6A;
    private static final int BLOCKED_BORDER = 0xFFE06A6A;
    /**
     * Also the fade period: alpha falls from 1 to 0 across this span.
     */
    private static final long HINT_DURATION_MS = 1000L;
    private static final int HINT_BG = 0xC0101010;
    /**
     * Space between the hint text and the edge of its background box.
     */
    private static final int HINT_PADDING_X = 6;
    private static final int HINT_PADDING_Y = 4;
    /**
     * Distance of the hint's text baseline row from the bottom of the screen, before clamping.
     */
    private static final int HINT_BOTTOM_MARGIN = 48;

    /**
     * Picks which slot kinds a render pass draws and in which coordinate space. BACKGROUND draws
     * every kind inside a pose translated to the GUI origin, FOREGROUND only curio and box slots,
     * and PLAYER_OVERLAY only plain inventory slots after the whole screen has rendered.
     */
    enum ContainerMarkPass {
        BACKGROUND,
        FOREGROUND,
        PLAYER_OVERLAY;

        /**
         * Example: a plain inventory slot (false, false) is accepted by BACKGROUND and
         * PLAYER_OVERLAY but skipped by FOREGROUND, so it is never drawn twice in the same layer.
         */
        boolean accepts(boolean curio, boolean backpackBox) {
            return switch (this) {
                case BACKGROUND -> true;
                case FOREGROUND -> curio || backpackBox;
                case PLAYER_OVERLAY -> !curio && !backpackBox;
            };
        }

        /**
         * Only the overlay pass draws without a GUI-origin translation, so it adds the origin;
         * e.g. slot.x 8 with guiLeft 100 gives 108, while the other passes keep 8.
         */
        int coordinate(int slotCoordinate, int screenOrigin) {
            return this == PLAYER_OVERLAY ? screenOrigin + slotCoordinate : slotCoordinate;
        }
    }


    /**
     * Null means no hint is showing; hintExpireAt is wall-clock milliseconds.
     */
    private static Component hintText = null;
    private static long hintExpireAt = 0L;

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen)) return;
        requestMissingSnapshot();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Polled every tick while a container is open, so a snapshot that has not arrived yet is
        // asked for again.
        if (!(Minecraft.getInstance().screen instanceof AbstractContainerScreen)) return;
        requestMissingSnapshot();
    }

    private static void requestMissingSnapshot() {
        // Checked before beginKeepsakeRequest so that call is only made when a packet can actually
        // be sent.
        if (Minecraft.getInstance().player == null || Minecraft.getInstance().getConnection() == null) return;
        // ClientCache decides whether a new request is due, so this is not sent every tick.
        if (ClientCache.beginKeepsakeRequest(System.nanoTime())) {
            PacketDistributor.sendToServer(new CKeepsakeSlotsRequestPayload());
        }
    }

    // ---------- Interaction ----------
    @SubscribeEvent
    public static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        // Only the left button (0) marks; other buttons keep their normal behaviour.
        if (event.getButton() != 0) return;
        if (!MainKeybind.isMarkKeepsakeKeyHeld()) return;
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        Slot slot = findSlotUnderMouse(screen, event.getMouseX(), event.getMouseY(), player);
        if (slot == null) return;
        // The event is not cancelled here, so when marking is not allowed the click still acts as
        // an ordinary slot click.
        if (!isMarkingAllowed()) {
            // Only hint when the skill has been learned but is currently disabled.
            if (ClientCache.getSkillLevel("keepsake") > 0) {
                showHint("gui.eden_power.keepsake.paused", 0, 0);
            }
            return;
        }

        // Resolution order is curio, then amber box, then inventory index, so at most one identity
        // is used and the others stay null or -1.
        String curioKey = CuriosCompat.slotKey(slot);
        String boxKey = curioKey == null ? boxSlotKey(slot, screen) : null;
        int invIndex = curioKey == null && boxKey == null ? KeepsakeLockState.inventoryIndexOf(slot) : -1;

        // Clicking a pending mark again only cancels it locally.
        boolean isPending = curioKey != null ? ClientCache.isKeepsakeCurioSlotPending(curioKey)
                : boxKey != null ? ClientCache.isKeepsakeBoxSlotPending(boxKey)
                : ClientCache.isKeepsakeSlotPending(invIndex);
        // The payload below is still sent after a cancel, so the server sees every toggle the
        // client makes.
        if (isPending) {
            if (curioKey != null) {
                ClientCache.cancelPendingKeepsakeCurioSlot(curioKey);
            } else if (boxKey != null) {
                ClientCache.cancelPendingKeepsakeBoxSlot(boxKey);
            } else {
                ClientCache.cancelPendingKeepsakeSlot(invIndex);
            }
        } else {
            boolean marked = curioKey != null ? ClientCache.isKeepsakeCurioSlotMarked(curioKey)
                    : boxKey != null ? ClientCache.isKeepsakeBoxSlotMarked(boxKey)
                    : ClientCache.isKeepsakeSlotMarked(invIndex);
            // An already-marked slot, or no room left, skips the local prediction, yet the payload
            // is still sent.
            if (!marked && ClientCache.hasKeepsakeRoom()) {
                // Optimistically mark the slot locally until the server answers.
                if (curioKey != null) {
                    ClientCache.predictKeepsakeCurioSlot(curioKey);
                } else if (boxKey != null) {
                    ClientCache.predictKeepsakeBoxSlot(boxKey);
                } else {
                    ClientCache.predictKeepsakeSlot(invIndex);
                }
            }
        }
        // Keys that do not apply are sent as empty strings, and invIndex is -1 whenever a curio or
        // box key was found.
        PacketDistributor.sendToServer(new CKeepsakeSlotPayload(invIndex, curioKey == null ? "" : curioKey,
                boxKey == null ? "" : boxKey));
        // Cancelling keeps the screen from also treating the click as picking up or placing an
        // item.
        event.setCanceled(true);
    }

    /**
     * Uses the hovered slot if it is markable, otherwise falls back to a 16px hit test over all active slots.
     */
    private static Slot findSlotUnderMouse(AbstractContainerScreen<?> screen, double mouseX, double mouseY, Player player) {
        Slot hovered = screen.getSlotUnderMouse();
        if (isMarkableSlot(hovered, screen, player)) return hovered;
        // Slot x and y are relative to the GUI origin, so the mouse is shifted into the same
        // space.
        double relX = mouseX - screen.getGuiLeft();
        double relY = mouseY - screen.getGuiTop();
        // The first active markable slot in menu order whose square holds the point wins.
        for (Slot slot : screen.getMenu().slots) {
            if (!slot.isActive()) continue;
            // Half-open 16px square: a slot at x 8 covers relX from 8 up to, but not including,
            // 24.
            if (relX < slot.x || relX >= slot.x + 16 || relY < slot.y || relY >= slot.y + 16) continue;
            if (isMarkableSlot(slot, screen, player)) return slot;
        }
        return null;
    }

    private static boolean isMarkableSlot(Slot slot, AbstractContainerScreen<?> screen, Player player) {
        // Curio slots pass through isPlayerInventorySlot, so they count as markable too.
        return isPlayerInventorySlot(slot, player) || boxSlotKey(slot, screen) != null;
    }

    private static String boxSlotKey(Slot slot, AbstractContainerScreen<?> screen) {
        // Box keys exist only in the Years Amber menu: menu indices 0 to 8 map to "amber" 0 to 8,
        // 9 to 17 map to "sleeve" 0 to 8, and anything else gets no key; e.g. index 12 becomes
        // sleeve 3.
        if (slot == null || !(screen.getMenu() instanceof YearsAmberMenu)) return null;
        int index = slot.index;
        if (index < 0) return null;
        if (index < 9) {
            return KeepsakeBoxSlotKey.of("amber", index);
        }
        if (index < 18) {
            return KeepsakeBoxSlotKey.of("sleeve", index - 9);
        }
        return null;
    }

    private static boolean isPlayerInventorySlot(Slot slot, Player player) {
        if (slot == null || player == null || !slot.isActive()) return false;
        // Curio slots are accepted before the container check because they are not backed by the
        // player's Inventory.
        if (CuriosCompat.slotKey(slot) != null) return true;
        if (!(slot.container instanceof Inventory inv)) return false;
        // Rejects inventories that belong to a different player.
        if (inv.player != player) return false;
        int inventoryIndex = KeepsakeLockState.inventoryIndexOf(slot);
        // Only inventory indices 0 to 40 inclusive qualify, and -1 (no index) is rejected.
        return inventoryIndex >= 0 && inventoryIndex <= 40;
    }

    // ---------- Rendering ----------
    @SubscribeEvent
    public static void onRenderForeground(ContainerScreenEvent.Render.Foreground event) {
        // In this pass box slots draw only the red blocked overlay, because drawBoxMark and
        // drawBoxPendingMark return early outside the background pass; curio slots get their lock
        // icon here.
        renderContainerMarks(event.getContainerScreen(), event.getGuiGraphics(), event.getMouseX(), event.getMouseY(),
                ContainerMarkPass.FOREGROUND);
    }

    @SubscribeEvent
    public static void onRenderBackground(ContainerScreenEvent.Render.Background event) {
        GuiGraphics gui = event.getGuiGraphics();
        // Push and pop sit in try/finally so the translation never leaks into later rendering,
        // even if drawing throws.
        gui.pose().pushPose();
        try {
            // Moves the origin to the GUI corner so slot-relative coordinates can be used
            // directly.
            gui.pose().translate(event.getContainerScreen().getGuiLeft(), event.getContainerScreen().getGuiTop(), 0.0F);
            renderContainerMarks(event.getContainerScreen(), gui, event.getMouseX(), event.getMouseY(), ContainerMarkPass.BACKGROUND);
        } finally {
            gui.pose().popPose();
        }
    }

    private static void renderContainerMarks(AbstractContainerScreen<?> screen, GuiGraphics gui, double mouseX, double mouseY,
                                             ContainerMarkPass pass) {
        boolean background = pass == ContainerMarkPass.BACKGROUND;
        // Previewing still draws the hovered slot even when nothing is marked yet.
        boolean previewing = isMarkingAllowed() && MainKeybind.isMarkKeepsakeKeyHeld();
        // Cheap early exit before building the highlight sets.
        if (!ClientCache.hasKeepsakeMarks() && !ClientCache.hasKeepsakeCurioMarks() && !ClientCache.hasKeepsakeBoxMarks() && !previewing) return;

        int capacity = ClientCache.getKeepsakeCapacity();
        List<Integer> baseSlots = ClientCache.getKeepsakeSlots();
        List<Integer> basePending = ClientCache.getPendingKeepsakeSlots();
        List<String> baseCurios = ClientCache.getKeepsakeCurioSlots();
        List<String> basePendingCurios = ClientCache.getPendingKeepsakeCurioSlots();
        List<String> baseBoxes = ClientCache.getKeepsakeBoxSlots();
        List<String> basePendingBoxes = ClientCache.getPendingKeepsakeBoxSlots();
        // Capacity is shared in order: inventory marks first, then curios from what is left, then
        // boxes. Example: capacity 5, three inventory marks and four curio marks give
        // inventoryMarks 3 and curioMarks min(4, 2) = 2 for the box rule.
        Set<Integer> active = KeepsakeMarkRules.highlightedInventorySlots(baseSlots, basePending, capacity);
        int inventoryMarks = Math.min(baseSlots.size(), capacity);
        Set<String> activeCuriosSet = KeepsakeMarkRules.highlightedCurioSlots(
                baseCurios, basePendingCurios, inventoryMarks, capacity);
        int curioMarks = Math.min(baseCurios.size(), Math.max(0, capacity - inventoryMarks));
        Set<String> activeBoxesSet = KeepsakeMarkRules.highlightedBoxSlots(
                baseBoxes, basePendingBoxes, inventoryMarks, curioMarks, capacity);
        if (active.isEmpty() && activeCuriosSet.isEmpty() && activeBoxesSet.isEmpty() && !previewing) return;

        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;

        double relX = mouseX - screen.getGuiLeft();
        double relY = mouseY - screen.getGuiTop();

        for (Slot slot : screen.getMenu().slots) {
            if (!slot.isActive()) continue;
            // Box slots are handled completely inside this branch and always continue, so they
            // never reach the player-slot checks.
            String boxKey = boxSlotKey(slot, screen);
            if (boxKey != null) {
                if (!pass.accepts(false, true)) continue;
                // Precedence per slot is pending, then highlighted, then hover preview.
                if (ClientCache.isKeepsakeBoxSlotPending(boxKey)) {
                    drawBoxPendingMark(gui, slot.x, slot.y, background);
                    continue;
                }
                if (activeBoxesSet.contains(boxKey)) {
                    drawBoxMark(gui, slot.x, slot.y, background);
                    continue;
                }
                if (previewing && isHovered(slot, relX, relY) && isMarkingAllowed()) {
                    boolean capacityBlocked = !ClientCache.isKeepsakeBoxSlotMarked(boxKey)
                            && !ClientCache.hasKeepsakeRoom();
                    // When blocked, only non-background passes draw anything; the background pass
                    // leaves the slot bare.
                    if (capacityBlocked && !background) drawBlockedMark(gui, slot.x, slot.y);
                    else if (!capacityBlocked) drawBoxMark(gui, slot.x, slot.y, background);
                }
                continue;
            }
            if (!isPlayerInventorySlot(slot, player)) continue;
            int invIndex = KeepsakeLockState.inventoryIndexOf(slot);
            String curioKey = CuriosCompat.slotKey(slot);
            if (!pass.accepts(curioKey != null, false)) continue;
            int slotX = pass.coordinate(slot.x, screen.getGuiLeft());
            int slotY = pass.coordinate(slot.y, screen.getGuiTop());
            boolean isPending = curioKey != null ? ClientCache.isKeepsakeCurioSlotPending(curioKey) : ClientCache.isKeepsakeSlotPending(invIndex);
            if (isPending) {
                // Only plain inventory slots pass their index; curios pass -1, so no
                // remembered-item ghost is drawn for them.
                drawPendingMark(gui, slotX, slotY, background, curioKey == null ? invIndex : -1, slot);
                continue;
            }
            boolean isMarked = curioKey != null ? activeCuriosSet.contains(curioKey) : active.contains(invIndex);
            if (isMarked) {
                drawMark(gui, slotX, slotY, background, curioKey == null ? invIndex : -1, slot);
                continue;
            }
            if (!previewing || !isHovered(slot, relX, relY) || !isMarkingAllowed()) continue;
            // Mark key held over an unmarked slot: preview the mark, or show it as blocked when there is no room.
            boolean capacityBlocked = !(curioKey != null ? ClientCache.isKeepsakeCurioSlotMarked(curioKey) : ClientCache.isKeepsakeSlotMarked(invIndex))
                    && !ClientCache.hasKeepsakeRoom();
            if (capacityBlocked && !background) {
                drawBlockedMark(gui, slotX, slotY);
            } else if (!capacityBlocked) {
                // Passes -1 so a preview never shows a remembered-item ghost.
                drawMark(gui, slotX, slotY, background, -1, slot);
            }
        }
    }

    @SubscribeEvent
    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        // HUD pass draws the lock icons; renderHotbarBackground draws the background textures and
        // ghosts.
        renderHotbarMarks(event.getGuiGraphics(), false);
    }

    public static void renderHotbarBackground(GuiGraphics gui) {
        renderHotbarMarks(gui, true);
    }

    private static void renderHotbarMarks(GuiGraphics gui, boolean background) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui || mc.player.isSpectator()) return;
        // Only inventory marks are considered, so curio and box marks never appear on the hotbar.
        if (!ClientCache.hasKeepsakeMarks()) return;
        Set<Integer> active = KeepsakeMarkRules.highlightedInventorySlots(ClientCache.getKeepsakeSlots(),
                ClientCache.getPendingKeepsakeSlots(), ClientCache.getKeepsakeCapacity());
        if (active.isEmpty()) return;

        // Hotbar slots are spaced 20px apart from the centre minus 88; e.g. a GUI width of 320
        // gives baseX 72, so hotbar slot 2 sits at x 112.
        int baseX = gui.guiWidth() / 2 - 88;
        int baseY = gui.guiHeight() - 19;
        for (int i = 0; i < 9; i++) {
            if (!active.contains(i)) continue;
            int x = baseX + i * 20;
            int y = baseY;
            // Hotbar index i is menu slot 36 + i in the player's inventory menu.
            Slot slot = mc.player.inventoryMenu.getSlot(SLOT_HOTBAR_START + i);
            if (ClientCache.isKeepsakeSlotPending(i)) {
                drawPendingMark(gui, x, y, background, i, slot);
            } else {
                drawMark(gui, x, y, background, i, slot);
            }
        }
    }

    /**
     * Draws the remembered item as a ghost in an empty marked hotbar slot.
     */
    private static void drawRememberedGhost(GuiGraphics gui, int hotbarIndex, Slot slot, int x, int y) {
        // Ghosts appear only in empty slots with a hotbar index from 0 to 8.
        if (hotbarIndex < 0 || hotbarIndex >= 9 || !slot.getItem().isEmpty()) return;
        // The default applies when no item is remembered for this index.
        ItemStack ghost = rememberedHotbarStack(ClientCache.getKeepsakeHotbarItems().getOrDefault(hotbarIndex, ""));
        if (ghost.isEmpty()) return;
        KeepsakeGhostRenderer.render(gui, ghost, x, y);
    }

    static ItemStack rememberedHotbarStack(String itemId) {
        // Unparseable ids and ids missing from the item registry both give EMPTY, so callers only
        // need isEmpty().
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null) {
            return ItemStack.EMPTY;
        }
        return BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /**
     * Menu index of the first hotbar slot in the player inventory menu.
     */
    private static final int SLOT_HOTBAR_START = 36;

    /** Shows a translated hint near the bottom of the screen that fades out over one second. */
    public static void showHint(String translationKey, int cur, int max) {
        // cur and max fill the translation's arguments; calling again replaces the text and
        // restarts the timer.
        hintText = Component.translatable(translationKey, cur, max);
        hintExpireAt = System.currentTimeMillis() + HINT_DURATION_MS;
    }

    /**
     * Resets both fields so nothing is drawn until the next showHint.
     */
    public static void clearHint() {
        hintText = null;
        hintExpireAt = 0L;
    }

    /**
     * LOWEST priority runs after other post-render handlers, so the overlay and hint end up on
     * top.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderScreenPost(ScreenEvent.Render.Post event) {
        // The inventory overlay is drawn every frame, whether or not a hint is showing.
        if (event.getScreen() instanceof AbstractContainerScreen<?> screen) {
            renderContainerMarks(screen, event.getGuiGraphics(), event.getMouseX(), event.getMouseY(),
                    ContainerMarkPass.PLAYER_OVERLAY);
        }
        if (hintText == null) return;
        long now = System.currentTimeMillis();
        if (now >= hintExpireAt) {
            hintText = null;
            return;
        }
        // Example: with 250ms left, elapsed is 750 and alpha is 0.25.
        long elapsed = HINT_DURATION_MS - (hintExpireAt - now);
        float alpha = Mth.clamp(1f - elapsed / (float) HINT_DURATION_MS, 0f, 1f);
        // A nearly invisible hint is dropped early instead of being drawn.
        if (alpha <= 0.01f) {
            hintText = null;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics gui = event.getGuiGraphics();
        Font font = mc.font;
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        int textW = font.width(hintText);
        // Horizontally centered, a fixed margin above the bottom edge, clamped to stay on screen.
        int x = Math.max(7, (screenW - textW) / 2);
        int y = Math.max(5, screenH - HINT_BOTTOM_MARGIN);
        int left = x - HINT_PADDING_X;
        int top = y - HINT_PADDING_Y;
        int right = x + textW + HINT_PADDING_X;
        int bottom = y + 9 + HINT_PADDING_Y;
        // Background and text fade by the same alpha.
        int bgFinal = GuiRenderUtil.withAlpha(HINT_BG, alpha);
        int textFinal = GuiRenderUtil.withAlpha(0xFFFFFFFF, alpha);
        FeedbackTextures.notice(gui, left, top, right - left, bottom - top, bgFinal);
        gui.drawString(font, hintText, x, y, textFinal, true);
    }

    private static boolean isHovered(Slot slot, double relX, double relY) {
        // Same half-open 16px square as the hit test in findSlotUnderMouse.
        return relX >= slot.x && relX < slot.x + 16 && relY >= slot.y && relY < slot.y + 16;
    }

    /**
     * Needs both the enabled flag and a level above zero; a learned but disabled skill is what
     * triggers the paused hint on click.
     */
    private static boolean isMarkingAllowed() {
        return ClientCache.isSkillEnabled("keepsake") && ClientCache.getSkillLevel("keepsake") > 0;
    }

    /**
     * The background layer gets the base texture plus any ghost, and the other layers get the lock
     * icon; drawPendingMark is the same with the pending flag set.
     */
    private static void drawMark(GuiGraphics gui, int x, int y, boolean background, int hotbarIndex, Slot slot) {
        if (background) {
            FeedbackTextures.keepsakeBackground(gui, x, y, false);
            drawRememberedGhost(gui, hotbarIndex, slot, x, y);
        } else {
            FeedbackTextures.keepsakeLock(gui, x, y, false);
        }
    }

    private static void drawSlotFill(GuiGraphics gui, int x, int y, int color) {
        gui.fill(RenderType.guiOverlay(), x, y, x + 16, y + 16, color);
    }

    private static void drawPendingMark(GuiGraphics gui, int x, int y, boolean background, int hotbarIndex, Slot slot) {
        if (background) {
            FeedbackTextures.keepsakeBackground(gui, x, y, true);
            drawRememberedGhost(gui, hotbarIndex, slot, x, y);
        } else {
            FeedbackTextures.keepsakeLock(gui, x, y, true);
        }
    }

    /**
     * Box marks have no foreground part, so only the background pass draws them.
     */
    private static void drawBoxMark(GuiGraphics gui, int x, int y, boolean background) {
        if (!background) return;
        FeedbackTextures.keepsakeBackground(gui, x, y, false);
    }

    private static void drawBoxPendingMark(GuiGraphics gui, int x, int y, boolean background) {
        if (!background) return;
        FeedbackTextures.keepsakeBackground(gui, x, y, true);
    }

    /**
     * Red fill with a 1px border on a hovered slot that cannot be marked because there is no room left.
     */
    private static void drawBlockedMark(GuiGraphics gui, int x, int y) {
        // The border is four 1px strips lying inside the 16x16 square, drawn over the fill.
        drawSlotFill(gui, x, y, BLOCKED_FILL);
        RenderType layer = RenderType.guiOverlay();
        gui.fill(layer, x, y, x + 16, y + 1, BLOCKED_BORDER);
        gui.fill(layer, x, y + 15, x + 16, y + 16, BLOCKED_BORDER);
        gui.fill(layer, x, y, x + 1, y + 16, BLOCKED_BORDER);
        gui.fill(layer, x + 15, y, x + 16, y + 16, BLOCKED_BORDER);
    }
}
