/*
 * Declares the pet wheel key mapping, bound to N and active in game only, and reads whether its
 * key is down right now.
 */
package com.dalbenia.edenpower.pet.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public final class PetKeys {
    public static final KeyMapping WHEEL = new KeyMapping("key.eden_power.pet_wheel",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_N,
            "key.categories.eden_power");

    /**
     * Keyboard keys are polled from the window directly instead of through the mapping's down
     * flag; other key types fall back to isDown, and an unbound key reads as not held.
     */
    public static boolean held() {
        Minecraft mc = Minecraft.getInstance();
        InputConstants.Key key = WHEEL.getKey();
        return mc != null && mc.getWindow() != null && key != null && key != InputConstants.UNKNOWN
                && (key.getType() == InputConstants.Type.KEYSYM
                ? InputConstants.isKeyDown(mc.getWindow().getWindow(), key.getValue()) : WHEEL.isDown());
    }

    private PetKeys() {}
}
