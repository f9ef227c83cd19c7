// Stand-in for NeoForge's KeyModifier: only the members this project calls.
package net.neoforged.neoforge.client.settings;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** The modifier key held together with a key mapping's key. */
public enum KeyModifier {
    CONTROL("key.keyboard.control", GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL),
    SHIFT("key.keyboard.shift", GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT),
    ALT("key.keyboard.alt", GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT),
    NONE(null);

    private final String name;
    private final int[] keyCodes;

    KeyModifier(String name, int... keyCodes) {
        this.name = name;
        this.keyCodes = keyCodes;
    }

    /** Whether the key is this modifier's own key. */
    public boolean matches(InputConstants.Key key) {
        if (key.getType() != InputConstants.Type.KEYSYM) return false;
        for (int code : keyCodes) if (code == key.getValue()) return true;
        return false;
    }

    public Component getCombinedName(InputConstants.Key key, Supplier<Component> defaultLogic) {
        return this == NONE ? defaultLogic.get()
                : Component.translatable(name).append(" + ").append(defaultLogic.get());
    }
}
