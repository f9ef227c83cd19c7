// Stand-in for Minecraft's KeyMapping: only the members this project calls.
// Includes the members NeoForge adds.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

public class KeyMapping {
    private final String name;
    private final IKeyConflictContext conflictContext;
    private InputConstants.Key key;
    private KeyModifier modifier = KeyModifier.NONE;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this(name, context, type.getOrCreate(keyCode), category);
    }

    /**
     * The category is ignored and the mapping goes into no lookup, unlike Minecraft, whose
     * constructor records each mapping by name and by key.
     */
    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Key key, String category) {
        this.name = name;
        this.conflictContext = context;
        this.key = key;
    }

    /** Rebuilds the key lookup; this stand-in looks keys up on each mapping, so nothing is cached. */
    public static void resetMapping() {
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return isDown;
    }

    /** A press (up to down) counts as one click. */
    public void setDown(boolean down) {
        // This stub counts the click here and holds the key in InputConstants, unlike Minecraft,
        // where setDown only sets the flag and a separate static click call counts presses.
        if (down && !isDown) clickCount++;
        isDown = down;
        if (key.getType() == InputConstants.Type.KEYSYM) InputConstants.hold(key.getValue(), down);
    }

    public InputConstants.Key getKey() { return key; }
    public String getName() { return name; }
    public IKeyConflictContext getKeyConflictContext() { return conflictContext; }
    public KeyModifier getKeyModifier() { return modifier; }

    public void setKeyModifierAndCode(KeyModifier modifier, InputConstants.Key key) {
        this.modifier = modifier;
        this.key = key;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public boolean matches(int keysym, int scancode) {
        return keysym == -1
                ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scancode
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keysym;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }
}
