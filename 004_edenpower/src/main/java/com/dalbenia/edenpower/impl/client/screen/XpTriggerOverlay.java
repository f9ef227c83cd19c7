/*
 * Is a HUD layer whose render method, along with the static AddXp and Clear methods, has an empty
 * body, so registering it or calling them draws nothing and keeps no state.
 */
package com.dalbenia.edenpower.impl.client.screen;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;

/**
 *<p>禁用弃用</p>
 */
@Deprecated
public class XpTriggerOverlay implements LayeredDraw.Layer {

    public static void AddXp(float XpVal)
    {
    }
    public static void Clear()
    {
    }
    @Override
    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
    }


}
