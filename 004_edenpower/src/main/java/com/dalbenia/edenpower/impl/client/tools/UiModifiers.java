/*
 * Queries the live left-Shift state through the game window's native handle on each call, with
 * nothing cached.
 */
package com.dalbenia.edenpower.impl.client.tools;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;

public final class UiModifiers {

    private UiModifiers() {
    }

    /**
     * 当前是否按住左 Shift。
     */
    public static boolean leftShift() {
        return InputConstants.isKeyDown(
                Minecraft.getInstance().getWindow().getWindow(), InputConstants.KEY_LSHIFT);
    }
}
