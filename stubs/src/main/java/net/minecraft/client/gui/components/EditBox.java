// Stand-in for Minecraft's EditBox: only the members this project calls.
// It holds its text, cursor and selection and edits them on typed characters and editing keys.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Keeps the text, cursor and selection and edits them on typed characters and editing keys, but
 * draws nothing: renderWidget and updateWidgetNarration are empty, so the border, colour and hint
 * are only stored, unlike Minecraft, which draws them.
 */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = highlightPos = value.length();
        changed();
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            changed();
        }
        cursorPos = Math.min(cursorPos, value.length());
        highlightPos = Math.min(highlightPos, value.length());
    }

    public void setHighlightPos(int position) {
        highlightPos = Math.max(0, Math.min(position, value.length()));
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setEditable(boolean editable) { isEditable = editable; }
    public void setTextColor(int color) { textColor = color; }
    public void setHint(Component hint) { this.hint = hint; }

    /** Replaces the selection (or inserts at the cursor) with the text, cut to the room left. */
    private void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos), end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        if (text.length() > room) text = text.substring(0, Math.max(0, room));
        value = value.substring(0, start) + text + value.substring(end);
        cursorPos = highlightPos = start + text.length();
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    private void deleteChars(int direction) {
        if (cursorPos != highlightPos) {
            insertText("");
            return;
        }
        int other = Math.max(0, Math.min(value.length(), cursorPos + direction));
        int start = Math.min(cursorPos, other), end = Math.max(cursorPos, other);
        if (start == end) return;
        value = value.substring(0, start) + value.substring(end);
        cursorPos = highlightPos = start;
        changed();
    }

    private void moveCursorTo(int position, boolean select) {
        cursorPos = Math.max(0, Math.min(position, value.length()));
        if (!select) highlightPos = cursorPos;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isActive() || !isFocused()) return false;
        boolean shift = (modifiers & 1) != 0;
        // Unlike Minecraft, no Ctrl shortcuts for select all, copy, cut or paste and no word jumps
        // are handled, and any other key returns false.
        switch (keyCode) {
            case 259 -> { if (isEditable) deleteChars(-1); }
            case 261 -> { if (isEditable) deleteChars(1); }
            case 262 -> moveCursorTo(cursorPos + 1, shift);
            case 263 -> moveCursorTo(cursorPos - 1, shift);
            case 268 -> moveCursorTo(0, shift);
            case 269 -> moveCursorTo(value.length(), shift);
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isActive() || !isFocused() || codePoint < ' ' || codePoint == 127) return false;
        if (isEditable) insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Unlike Minecraft, which puts the cursor at the clicked character, a click moves it to
        // the end of the text.
        moveCursorTo(value.length(), false);
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
