/*
 * Lists active skills as rows instead of cards, two rows per line in a content area as wide as
 * three card columns. Spell wheel slot drawing, docked details and slot clicks, drags and releases
 * are delegated to an ActiveSkillPage instance, so both views share the same binding rules. For
 * each mouse event the slot handler runs first, and the row list base class sees the event only
 * when the slot handler did not consume it. Dropping a row is treated as dropping that row's card
 * on the slot panel.
 */
package com.dalbenia.edenpower.impl.client.screen.page;

import com.dalbenia.edenpower.impl.client.models.CustomScrollView;
import com.dalbenia.edenpower.impl.client.screen.ActiveSkillRowWidget;
import com.dalbenia.edenpower.impl.client.screen.SpellWheelSlotPanel;
import com.dalbenia.edenpower.presentation.ContentCategory;
import com.dalbenia.edenpower.spell.client.SpellCategories;
import com.dalbenia.edenpower.spell.client.SpellLists;
import com.dalbenia.edenpower.spell.client.SpellPageHost;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

public final class ActiveSkillRowListPage<H extends SpellPageHost>
        extends AbstractRowListPage<H, ActiveSkillRowWidget<H>> {
    // Reuses the card page's spell wheel slot handling.
    private final ActiveSkillPage<H> slots = new ActiveSkillPage<>();

    public ActiveSkillRowListPage() {}

    /**
     * The delegate keeps the last unlocked set, so this page reports changes exactly as the card
     * page would.
     */
    @Override public boolean pollProjection(H host, boolean visible) {
        return slots.pollProjection(host, visible);
    }
    @Override protected int rowColumns() { return 2; }
    /**
     * Width is taken from the three-column card layout even though rows are laid out two per line.
     */
    @Override protected int contentWidth() {
        return CustomScrollView.widthForColumns(3);
    }

    @Override
    protected void buildRows(H host) {
        // Clears the delegate's pending slot press before the rows are rebuilt.
        slots.resetInteraction();
        // Rows follow SpellLists order for the current search query, one row widget per visible
        // skill.
        setRowsByReadingOrder(SpellLists.visible(host.searchQuery()).stream()
                .map(ActiveSkillRowWidget<H>::new).toList());
    }

    @Override public List<ContentCategory> contentCategories(H host) {
        return SpellCategories.options();
    }
    @Override public String selectedContentCategory() {
        return SpellCategories.selected();
    }
    @Override public void selectContentCategory(String id) {
        SpellCategories.select(id);
    }

    @Override protected boolean canDragRow(ActiveSkillRowWidget<H> row) { return true; }

    @Override protected boolean onRowDropped(H host, ActiveSkillRowWidget<H> row, double mouseX, double mouseY) {
        // Reuses the card drop path with the row's card, so locked or unbindable skills get the
        // same message and result.
        return slots.onCardDropped(host, row.card(), mouseX, mouseY);
    }

    @Override public void renderBehindCards(H host, GuiGraphics gui, int mouseX, int mouseY) {
        // Highlights the slot under the cursor only while a row is being dragged; otherwise passes
        // -1 for no highlight.
        SpellWheelSlotPanel.render(host, gui, mouseX, mouseY,
                isDraggingRow() ? SpellWheelSlotPanel.slotIndexAt(host, mouseX, mouseY) : -1);
    }

    @Override public boolean renderDocked(H host, GuiGraphics gui, int left, int top, int width, int height,
                                          int mouseX, int mouseY) {
        // Base docked rendering runs only when the slot panel drew nothing for the cursor.
        return slots.renderDocked(host, gui, left, top, width, height, mouseX, mouseY)
                || super.renderDocked(host, gui, left, top, width, height, mouseX, mouseY);
    }

    @Override public boolean mouseClicked(H host, double mouseX, double mouseY, int button) {
        // Slot handling runs first; because it consumes any click over a slot, the base class
        // receives only clicks elsewhere.
        return slots.mouseClicked(host, mouseX, mouseY, button) || super.mouseClicked(host, mouseX, mouseY, button);
    }
    @Override public boolean mouseDragged(H host, double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return slots.mouseDragged(host, mouseX, mouseY, button, deltaX, deltaY)
                || super.mouseDragged(host, mouseX, mouseY, button, deltaX, deltaY);
    }
    @Override public boolean mouseReleased(H host, double mouseX, double mouseY, int button) {
        return slots.mouseReleased(host, mouseX, mouseY, button) || super.mouseReleased(host, mouseX, mouseY, button);
    }
}
