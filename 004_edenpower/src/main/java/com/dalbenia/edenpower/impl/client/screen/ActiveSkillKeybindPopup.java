/*
 * Edits the key binding of one active-skill slot through a draft that takes effect only when
 * saved. The popup opens in listening mode; a mouse click while listening, or a key passed in
 * through capture, becomes the draft. capture clears the modifier and checks the draft against
 * every other bound mapping. save writes the draft to the slot's mapping and persists the options.
 * render and renderDocked show the current draft and conflict, and the static renderHover shows a
 * preview without any popup instance.
 */
package com.dalbenia.edenpower.impl.client.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.impl.client.tools.SkillTextEnvironment;
import com.dalbenia.edenpower.impl.client.tools.UiHitTest;
import com.dalbenia.edenpower.impl.client.tooltips.AttributeDock;
import com.dalbenia.edenpower.impl.client.tooltips.DockPanel;
import com.dalbenia.edenpower.impl.client.tooltips.DockText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.KeyModifier;
import org.lwjgl.glfw.GLFW;

public final class ActiveSkillKeybindPopup {
    private static final String PREFIX = "gui.eden_power.slot_key.";
    private final int slot;
    private final KeyMapping mapping;
    /**
     * Draft and modifier start from the current binding, but listening starts true, so save
     * refuses until a new input has been captured.
     */
    private InputConstants.Key draft;
    private KeyModifier modifier;
    private boolean listening = true;
    private Component conflict = Component.empty();

    public ActiveSkillKeybindPopup(int slot) {
        this.slot = slot;
        this.mapping = MainKeybind.ACTIVE_SKILL_SLOT_KEYS.get(slot);
        this.draft = mapping.getKey();
        this.modifier = mapping.getKeyModifier();
    }

    public void capture(InputConstants.Key key) {
        draft = key;
        // The modifier is always reset to NONE, so a captured binding never keeps a modifier
        // combination.
        modifier = KeyModifier.NONE;
        listening = false;
        conflict = Component.empty();
        // UNKNOWN is how the clear button unbinds the slot; no conflict check runs for it.
        if (key.equals(InputConstants.UNKNOWN)) {
            return;
        }
        for (KeyMapping other : Minecraft.getInstance().options.keyMappings) {
            if (other == mapping || other.isUnbound()) {
                continue;
            }
            // Both directions are checked because one context's conflicts result may not mirror
            // the other's.
            boolean contextsOverlap = mapping.getKeyConflictContext().conflicts(other.getKeyConflictContext())
                    || other.getKeyConflictContext().conflicts(mapping.getKeyConflictContext());
            // Besides an exact key match, this flags a draft that is the other mapping's modifier
            // key, and the reverse.
            boolean keysOverlap = draft.equals(other.getKey())
                    || modifier.matches(other.getKey())
                    || other.getKeyModifier().matches(draft);
            if (contextsOverlap && keysOverlap) {
                // Stops at the first match, so only one conflict is reported. A conflict does not
                // block saving; it only relabels the button to save_anyway.
                conflict = Component.translatable(PREFIX + "conflict", Component.translatable(other.getName()));
                return;
            }
        }
    }

    public boolean listening() {
        return listening;
    }

    public boolean save() {
        if (listening) {
            return false;
        }
        // Setting the key is followed by releasing the mapping and draining queued clicks, so a
        // press recorded under the old key does not fire. resetMapping rebuilds the key lookup so
        // the new key works at once.
        mapping.setKeyModifierAndCode(modifier, draft);
        mapping.setDown(false);
        while (mapping.consumeClick()) {
        }
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
        return true;
    }

    /**
     * Returns true only for a left click on cancel, a left click on confirm whose save succeeds,
     * or a left click elsewhere while not listening.
     */
    public boolean mouseClicked(int left, int top, int width, int height, int x, int y, int button) {
        if (IdentityConfirmPopup.isOverCancel(left, top, width, height, x, y)) {
            return button == GLFW.GLFW_MOUSE_BUTTON_LEFT;
        }
        if (IdentityConfirmPopup.isOverConfirm(left, top, width, height, x, y)) {
            return button == GLFW.GLFW_MOUSE_BUTTON_LEFT && save();
        }
        // The recapture and clear buttons are 72x18 and sit 43 pixels below the top, reusing the
        // confirm and cancel x positions.
        int rowY = top + 43;
        if (UiHitTest.contains(x, y, IdentityConfirmPopup.confirmX(left, width), rowY, 72, 18)) {
            if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                listening = true;
            }
            return false;
        }
        if (UiHitTest.contains(x, y, IdentityConfirmPopup.cancelX(left, width), rowY, 72, 18)) {
            if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                capture(InputConstants.UNKNOWN);
            }
            return false;
        }
        // While listening, any other click, including the right or middle button, is taken as the
        // new binding.
        if (listening) {
            capture(InputConstants.Type.MOUSE.getOrCreate(button));
            return false;
        }
        return button == GLFW.GLFW_MOUSE_BUTTON_LEFT;
    }

    public void render(MainGUI host, GuiGraphics gui, int left, int top, int width, int height, int x, int y) {
        Component body = listening ? Component.translatable(PREFIX + "listening")
                : Component.translatable(PREFIX + "draft", modifier.getCombinedName(draft, draft::getDisplayName));
        IdentityConfirmPopup.render(gui, host.font(), left, top, width, height,
                Component.translatable(PREFIX + "title", slot + 1), body, x, y,
                Component.translatable(PREFIX + (conflict.getString().isEmpty() ? "save" : "save_anyway")), !listening);
        gui.pose().pushPose();
        try {
            // Lifts the two row buttons above the popup body drawn just before.
            gui.pose().translate(0, 0, 1301f);
            int captureX = IdentityConfirmPopup.confirmX(left, width);
            int clearX = IdentityConfirmPopup.cancelX(left, width);
            int rowY = top + 43;
            IdentityConfirmPopup.drawButton(gui, host.font(), captureX, rowY, UiHitTest.contains(x, y, captureX, rowY, 72, 18),
                    false, Component.translatable(PREFIX + "recapture"), true);
            IdentityConfirmPopup.drawButton(gui, host.font(), clearX, rowY, UiHitTest.contains(x, y, clearX, rowY, 72, 18),
                    false, Component.translatable(PREFIX + "clear"), true);
        } finally {
            gui.pose().popPose();
        }
    }

    public void renderDocked(MainGUI host, GuiGraphics gui, int left, int top, int width, int height) {
        var lines = baseLines(slot);
        lines.add(Component.translatable(PREFIX + "hint"));
        if (listening) {
            lines.add(Component.translatable(PREFIX + "mouse_hint").withStyle(ChatFormatting.GRAY));
        } else {
            lines.add(Component.translatable(PREFIX + "draft", modifier.getCombinedName(draft, draft::getDisplayName)));
            lines.add(conflict.getString().isEmpty()
                    ? Component.translatable(PREFIX + "ready")
                    : conflict.copy().withStyle(ChatFormatting.GOLD));
        }
        // The footer is cleared before docked text is drawn.
        DockPanel.clearFrameFooter();
        DockText.render(gui, host.font(), null, lines, SkillTextEnvironment.revision(),
                () -> AttributeDock.renderEmpty(gui, host.font(), left, top, width, height),
                left, top, width, height);
    }

    public static void renderHover(MainGUI host, GuiGraphics gui, int slot, int left, int top, int width, int height) {
        var lines = baseLines(slot);
        lines.add(Component.translatable(PREFIX + "open_hint").withStyle(ChatFormatting.GRAY));
        DockText.render(gui, host.font(), null, lines, SkillTextEnvironment.revision(),
                () -> AttributeDock.renderEmpty(gui, host.font(), left, top, width, height),
                left, top, width, height);
    }

    private static List<Component> baseLines(int slot) {
        var lines = new ArrayList<Component>();
        lines.add(Component.translatable(PREFIX + "title", slot + 1)
                .withStyle(style -> style.withColor(0xB08D45)));
        // Reads the live mapping, so until save this still shows the old binding.
        lines.add(Component.translatable(PREFIX + "current",
                MainKeybind.ACTIVE_SKILL_SLOT_KEYS.get(slot).getTranslatedKeyMessage()));
        return lines;
    }
}
