// Stand-in for Minecraft's ObjectSelectionList: only the members this project calls.
// Includes its AbstractSelectionList base. It holds its entries and scroll amount and passes clicks to
// the entry under the mouse.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Keeps the entries and scroll amount and routes clicks to the entry under the mouse, but draws
 * only the entries: there is no background, scrollbar or selection highlight, since
 * renderSelection is empty, unlike Minecraft.
 */
public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private int headerHeight;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    protected void setRenderHeader(boolean renderHeader, int headerHeight) {
        this.headerHeight = renderHeader ? headerHeight : 0;
    }

    public List<E> children() {
        return children;
    }

    protected int addEntry(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    protected void clearEntries() {
        children.clear();
    }

    protected void replaceEntries(Collection<E> entries) {
        children.clear();
        children.addAll(entries);
    }

    protected int getItemCount() {
        return children.size();
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double scroll) {
        setClampedScrollAmount(scroll);
    }

    public void setClampedScrollAmount(double scroll) {
        scrollAmount = Math.max(0.0D, Math.min(scroll, getMaxScroll()));
    }

    public int getMaxScroll() {
        return Math.max(0, children.size() * itemHeight + headerHeight - (height - 4));
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2 + 2;
    }

    protected int getRowTop(int index) {
        return getY() + 4 - (int) scrollAmount + index * itemHeight + headerHeight;
    }

    protected int getScrollbarPosition() {
        return getX() + width / 2 + 124;
    }

    /** The entry whose row (centred, getRowWidth wide) is under the mouse, or null. */
    protected final E getEntryAtPosition(double mouseX, double mouseY) {
        int half = getRowWidth() / 2, centre = getX() + width / 2;
        int offset = (int) Math.floor(mouseY - getY()) - headerHeight + (int) scrollAmount - 4;
        int row = offset / itemHeight;
        return mouseX >= centre - half && mouseX <= centre + half && offset >= 0 && row < children.size() ? children.get(row) : null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Unlike Minecraft, a click on the scrollbar is not handled, and a clicked entry is not
        // focused.
        if (!isMouseOver(mouseX, mouseY)) return false;
        E entry = getEntryAtPosition(mouseX, mouseY);
        return entry != null && entry.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0D);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderListItems(guiGraphics, mouseX, mouseY, partialTick);
    }

    protected void renderListItems(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int left = getRowLeft(), width = getRowWidth();
        // Every entry is rendered, including rows scrolled out of view, unlike Minecraft, which
        // skips them.
        for (int i = 0; i < children.size(); i++) {
            int top = getRowTop(i);
            boolean hovered = mouseY >= top && mouseY < top + itemHeight && mouseX >= left && mouseX < left + width;
            children.get(i).render(guiGraphics, i, top, left, width, itemHeight - 4, mouseX, mouseY, hovered, partialTick);
        }
    }

    protected void renderSelection(GuiGraphics guiGraphics, int top, int width, int height, int outerColor, int innerColor) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    public abstract static class Entry<E extends Entry<E>> {
        public abstract void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovering, float partialTick);

        public abstract Component getNarration();

        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            return false;
        }
    }
}
