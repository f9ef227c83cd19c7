/*
 * Static client event handlers. At the start of a render frame, they hand the partial tick to the
 * entity preview renderer and tell the portal renderer a frame is beginning. At the end of the
 * frame, the portal renderer closes it, and its rift visuals are drawn just before the GUI.
 * Tooltips are recoloured with an opaque black background and a grey border gradient when the
 * mod's main screen is open, or when any tooltip component belongs to the mod.
 */
package com.dalbenia.edenpower.impl.client.events;

import com.dalbenia.edenpower.impl.bootstrap.CodexClientFeatureLoader;
import com.dalbenia.edenpower.impl.client.render.EntityPreviewRenderer;
import com.dalbenia.edenpower.impl.client.render.SoulHomecomingPortalRenderer;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.tooltips.CategoryTooltip;
import com.dalbenia.edenpower.impl.client.tooltips.ModTooltip;
import com.dalbenia.edenpower.impl.client.tooltips.SkillTooltip;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;

public class ClientEvents {

    /**
     * ARGB values with full alpha, so the tooltip background is opaque.
     */
    private final static int BACKGROUND = 0xFF000000;
    /**
     * The border runs as a gradient from this lighter grey to BORDER_END.
     */
    private final static int BORDER_START = 0xFFD6D6D6;
    private final static int BORDER_END = 0xFF8B8B8B;

    @SubscribeEvent
    public static void onRenderFramePre(RenderFrameEvent.Pre event) {
        EntityPreviewRenderer.beginFrame(event.getPartialTick());
    }

    @SubscribeEvent
    public static void onRenderFrameStart(RenderFrameEvent.Pre event) {
        SoulHomecomingPortalRenderer.beginRenderFrame();
    }

    @SubscribeEvent
    public static void onRenderFrameEnd(RenderFrameEvent.Post event) {
        SoulHomecomingPortalRenderer.endFrame();
    }

    @SubscribeEvent
    public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
        // The level, hand and post-processing are drawn by now; the rift doors go under the GUI.
        SoulHomecomingPortalRenderer.renderAfterPost();
    }

    @SubscribeEvent
    public static void onTooltipColor(RenderTooltipEvent.Color event) {
        boolean modScreen = Minecraft.getInstance().screen instanceof MainGUI;
        boolean hasModComponent = false;
        // Stops at the first mod-owned component, because one is enough to restyle the whole
        // tooltip.
        for (ClientTooltipComponent component : event.getComponents()) {
            if (component instanceof SkillTooltip
                || component instanceof ModTooltip
                || component instanceof CategoryTooltip
                || CodexClientFeatureLoader.ownsTooltip(component)) {
                hasModComponent = true;
                break;
            }
        }
        if (modScreen || hasModComponent) {
            event.setBackground(BACKGROUND);
            event.setBorderStart(BORDER_START);
            event.setBorderEnd(BORDER_END);
        }
    }
}
