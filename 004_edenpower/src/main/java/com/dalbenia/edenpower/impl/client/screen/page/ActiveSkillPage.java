/*
 * Shows the active skills from SpellLists, filtered by the host's search query, as cards three to
 * a row, and binds them to spell wheel slots through SpellWheelLoadout. Dropping a card on a slot
 * equips it. Right-clicking a slot clears it, and left-clicking a slot's key area opens keybind
 * editing. A still left press on a slot selects its skill, while a left drag to another slot swaps
 * the two. The press fields carry one left press from mouseClicked through mouseDragged to
 * mouseReleased. buildCards clears them so a rebuild never leaves a stale press behind. Feedback
 * goes to the player's action bar.
 */
package com.dalbenia.edenpower.impl.client.screen.page;

import com.dalbenia.edenpower.impl.client.SpellWheelLoadout;
import com.dalbenia.edenpower.impl.client.models.CardWidget;
import com.dalbenia.edenpower.impl.client.models.SkillEntry;
import com.dalbenia.edenpower.impl.client.screen.ActiveSkillWidget;
import com.dalbenia.edenpower.impl.client.screen.SpellWheelSlotPanel;
import com.dalbenia.edenpower.impl.client.view.MainTabPage;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.presentation.ContentCategory;
import com.dalbenia.edenpower.spell.client.SpellCategories;
import com.dalbenia.edenpower.spell.client.SpellLists;
import com.dalbenia.edenpower.spell.client.SpellPageHost;
import com.dalbenia.edenpower.spell.client.SpellPageViews;
import com.dalbenia.edenpower.spell.client.SpellProjection;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class ActiveSkillPage<H extends SpellPageHost> implements MainTabPage<H> {

    /**
     * Last unlocked-id snapshot seen by pollProjection; null until the first poll, so that first
     * poll always reports a change because Set.equals(null) is false.
     */
    private Set<String> unlocked;
    public static final String TAB_ID = "eden_power:active_skill";
    public static final String TAB_ICON = "eden_power:textures/gui/icons/tab_active_skill.png";
    public static final String TAB_TITLE_KEY = "gui.eden_power.Tab.active_skill";
    private static final int CARDS_PER_ROW = 3;
    /**
     * Pixels of movement on either axis that turn a press into a drag: a press at (10,10) moved to
     * (12,13) has dy = 3 and counts as a drag.
     */
    private static final int SLOT_DRAG_THRESHOLD = 3;

    /**
     * Slot index of the pending left press, or -1 when none is pending; mouseDragged and
     * mouseReleased ignore input while it is -1.
     */
    private int slotPressed = -1;
    private boolean slotDragMoved = false;
    /**
     * Press position, floored to whole pixels in the same way as the later drag coordinates it is
     * compared with.
     */
    private int slotPressX;
    private int slotPressY;

    public ActiveSkillPage() {
    }

    /**
     * Drops any pending slot press so a later release does nothing; called before cards or rows
     * are rebuilt, including by the row list page.
     */
    public void resetInteraction() {
        slotPressed = -1;
        slotDragMoved = false;
    }

    @Override
    public boolean pollProjection(H host, boolean visible) {
        Set<String> now = SpellProjection.snapshot().unlocked();
        if (now.equals(this.unlocked)) return false;
        this.unlocked = now;
        return true;
    }

    @Override
    public List<ContentCategory> contentCategories(H host) {
        return SpellCategories.options();
    }

    @Override
    public String selectedContentCategory() {
        return SpellCategories.selected();
    }

    @Override
    public void selectContentCategory(String id) {
        SpellCategories.select(id);
    }

    @Override
    public int cardColumns() {
        return CARDS_PER_ROW;
    }

    @Override
    public void buildCards(H host) {
        resetInteraction();
        SkillEntry currentRow = null;
        int countInRow = 0;
        // Starts a new row when none exists or the current one holds CARDS_PER_ROW cards, so 7
        // skills give rows of 3, 3 and 1.
        for (SkillView skill : SpellLists.visible(host.searchQuery())) {
            if (currentRow == null || countInRow >= CARDS_PER_ROW) {
                currentRow = new SkillEntry();
                host.scrollView().AddEntry(currentRow);
                countInRow = 0;
            }
            currentRow.addWidget(new ActiveSkillWidget(skill));
            countInRow++;
        }
    }

    @Override
    public boolean renderDocked(H host, GuiGraphics gui, int left, int top, int width, int height, int mouseX, int mouseY) {
        int hovered = SpellWheelSlotPanel.slotIndexAt(host, mouseX, mouseY);
        if (hovered < 0) return false;
        if (SpellWheelSlotPanel.isOverKey(host, hovered, mouseX, mouseY)) {
            host.renderSpellKeybindHover(gui, hovered, left, top, width, height);
            return true;
        }
        String skillId = SpellWheelLoadout.skillAt(hovered);
        if (skillId == null || skillId.isEmpty()) return false;
        SkillView view = SpellPageViews.views().definition(skillId);
        if (view == null) return false;
        SpellPageViews.views().details(gui, host.font(), view, null, left, top, width, height);
        return true;
    }

    @Override
    public void renderBehindCards(H host, GuiGraphics gui, int mouseX, int mouseY) {
        int highlight = -1;
        // Slots are highlighted only while a card is being dragged; a missing scroll view counts
        // as no drag.
        CardWidget dragging = host.scrollView() == null ? null : host.scrollView().getDraggingCard();
        if (dragging != null) highlight = SpellWheelSlotPanel.slotIndexAt(host, mouseX, mouseY);
        SpellWheelSlotPanel.render(host, gui, mouseX, mouseY, highlight);
    }

    @Override
    public boolean onCardDropped(H host, CardWidget dragging, double mouseX, double mouseY) {
        if (!(dragging instanceof ActiveSkillWidget active)) return false;
        String id = active.skillId();
        // Mouse doubles are floored so fractional positions map to slots exactly as in the click
        // and release handlers.
        int slot = SpellWheelSlotPanel.slotIndexAt(host, (int) Math.floor(mouseX), (int) Math.floor(mouseY));
        if (slot < 0) return false;
        if (id == null || id.isEmpty()) return false;
        if (!SpellWheelLoadout.canEquip(id)) {
            showMessage(Component.translatable("gui.eden_power.spell_wheel.locked"));
            return true;
        }
        // Message and click feedback follow only a successful assign; the player-facing slot
        // number is one-based, so slot 0 reads as 1.
        if (SpellWheelLoadout.assign(slot, id)) {
            showMessage(Component.translatable("gui.eden_power.spell_wheel.slot_bound", spellName(id), slot + 1));
            SpellPageViews.views().click();
        }
        return true;
    }

    @Override
    public boolean mouseClicked(H host, double mouseX, double mouseY, int button) {
        int slot = SpellWheelSlotPanel.slotIndexAt(host, (int) Math.floor(mouseX), (int) Math.floor(mouseY));
        if (slot < 0) return false;
        if (button == 1) {
            String id = SpellWheelLoadout.skillAt(slot);
            // Clears only a slot that holds a skill, then lets SpellWheelLoadout drop the current
            // selection if it is no longer bound anywhere.
            if (!id.isEmpty() && SpellWheelLoadout.clear(slot)) {
                SpellWheelLoadout.dropSelectionIfUnbound();
                showMessage(Component.translatable("gui.eden_power.spell_wheel.slot_cleared", spellName(id), slot + 1));
                SpellPageViews.views().click();
            }
            return true;
        }
        if (button == 0
                && SpellWheelSlotPanel.isOverKey(host, slot, (int) Math.floor(mouseX), (int) Math.floor(mouseY))) {
            // Opening the keybind editor cancels any pending press so the following release
            // neither selects nor swaps.
            slotPressed = -1;
            slotDragMoved = false;
            host.openActiveSkillKeybind(slot);
            SpellPageViews.views().click();
            return true;
        }
        if (button == 0) {
            slotPressed = slot;
            slotDragMoved = false;
            slotPressX = (int) Math.floor(mouseX);
            slotPressY = (int) Math.floor(mouseY);
        }
        return true;
    }

    @Override
    public boolean mouseDragged(H host, double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Only marks whether the press has moved past the threshold; once set it stays set until
        // release.
        if (slotPressed < 0 || button != 0) return false;
        if (!slotDragMoved) {
            int dx = (int) Math.floor(mouseX) - slotPressX;
            int dy = (int) Math.floor(mouseY) - slotPressY;
            if (Math.abs(dx) >= SLOT_DRAG_THRESHOLD || Math.abs(dy) >= SLOT_DRAG_THRESHOLD) slotDragMoved = true;
        }
        return true;
    }

    @Override
    public boolean mouseReleased(H host, double mouseX, double mouseY, int button) {
        if (slotPressed < 0 || button != 0) return false;
        int from = slotPressed;
        boolean dragged = slotDragMoved;
        // State is cleared before acting, so the press is over even when select or swap does
        // nothing.
        slotPressed = -1;
        slotDragMoved = false;
        // A press without movement selects the slot's skill; a drag swaps two slots.
        if (!dragged) {
            String id = SpellWheelLoadout.skillAt(from);
            if (!id.isEmpty()) {
                SpellWheelLoadout.select(id);
                showMessage(Component.translatable("gui.eden_power.spell_wheel.selected", spellName(id)));
                SpellPageViews.views().click();
            }
            return true;
        }
        // Releasing outside any slot or on the starting slot swaps nothing but still consumes the
        // release.
        int to = SpellWheelSlotPanel.slotIndexAt(host, (int) Math.floor(mouseX), (int) Math.floor(mouseY));
        if (to >= 0 && to != from && SpellWheelLoadout.swap(from, to)) {
            SpellPageViews.views().click();
        }
        return true;
    }

    /**
     * Uses the skill's translated display name, or the raw id as literal text when no definition
     * is known.
     */
    private static Component spellName(String skillId) {
        SkillView view = SpellPageViews.views().definition(skillId);
        return view == null
                ? Component.literal(skillId)
                : Component.translatable(view.getDisplayName());
    }

    /**
     * Shows the message on the action bar rather than in chat, and does nothing when no player
     * exists.
     */
    private static void showMessage(Component message) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) mc.player.displayClientMessage(message, true);
    }
}
