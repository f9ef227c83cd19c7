/*
 * Draws the pet wheel HUD each frame from PetWheelClient's state. It advances the fade, refreshes
 * hover from the mouse, then draws the shared sector disc, pet portraits, name labels, the centre
 * panel and the title. Wheel-space drawing happens inside a pose centred on the screen and scaled
 * from wheel units to GUI pixels. Portraits are placed in plain GUI coordinates worked out with
 * the same scale. Whether a portrait drew decides how its name label is sized and placed.
 */
package com.dalbenia.edenpower.pet.client;

import com.dalbenia.edenpower.impl.client.render.AbstractWheelOverlay;
import com.dalbenia.edenpower.impl.client.render.GuiRenderUtil;
import com.dalbenia.edenpower.impl.client.render.SpellWheelGeometry;
import com.dalbenia.edenpower.impl.client.render.SpellWheelOverlay;
import com.dalbenia.edenpower.impl.client.render.SpellWheelSectorMesh;
import com.dalbenia.edenpower.impl.client.tools.RadialMenuLayout;
import com.dalbenia.edenpower.network.SPetPayload;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class PetWheelOverlay extends AbstractWheelOverlay {
    private static final int CENTER_MAIN = 0xFFFFFFFF;
    private static final int ENTRY_IDLE = 0xFF55FF55;
    private static final int ENTRY_HOVER = 0xFFFFE9A8;
    private static final int PORTRAIT_SIZE = 30;

    private final SpellWheelGeometry geometry = new SpellWheelGeometry();
    private final SpellWheelSectorMesh[] sectors = new SpellWheelSectorMesh[PetWheelClient.MAX_SLOTS];
    /**
     * Records which portraits actually drew this frame; the label pass reads it.
     */
    private final boolean[] portraits = new boolean[PetWheelClient.MAX_SLOTS];

    @Override
    public void render(GuiGraphics gui, DeltaTracker tracker) {
        // The fade advances before the visibility check so it can run both in and out.
        PetWheelClient.updateFade(tracker);
        Minecraft mc = Minecraft.getInstance();
        if (!PetWheelClient.isVisible() || mc.player == null || mc.options.hideGui)
            return;
        float unit = RadialMenuLayout.unitPixels();
        // Scale from wheel units to GUI pixels: with 2 window pixels per unit, a 1920-pixel window
        // and a 960-wide GUI, it is 1.
        float wheelScale = (float) ((double) unit * gui.guiWidth() / Math.max(1, mc.getWindow().getScreenWidth()));
        float cx = (float) (mc.getWindow().getScreenWidth() / (2D * unit));
        float cy = (float) (mc.getWindow().getScreenHeight() / (2D * unit));
        // Hover is refreshed with the same conversion as PetWheelClient.updatePointer, so the
        // drawn highlight matches what a selection hits.
        PetWheelClient.updateHover(
                mc.mouseHandler.xpos() / unit,
                mc.mouseHandler.ypos() / unit,
                cx,
                cy
        );
        int slots = PetWheelClient.slots();
        // With no pets nothing is drawn, not even the title.
        if (slots <= 0) return;
        geometry.update(slots);
        float alpha = PetWheelClient.alpha();
        withWheelPose(gui, wheelScale, () -> SpellWheelOverlay.drawSharedDisc(
                gui, slots, PetWheelClient.hovered(), CENTER_MAIN,
                alpha, PetWheelClient::grow, PetWheelClient.inside(),
                geometry, sectors
        ));
        for (int i = 0; i < slots; i++) {
            SPetPayload.Row row = PetWheelClient.row(i);
            portraits[i] = false;
            if (row == null || row.dead()) continue;
            // Portraits are drawn outside the wheel pose, so the wheel position is scaled by hand:
            // half the 30-unit portrait sits left of the label centre at iconX + 8, and the top is
            // 9 units above iconY.
            int screenX = Math.round(gui.guiWidth() / 2F + wheelScale
                    * (geometry.iconX(i) + 8 - 0.5F * PORTRAIT_SIZE));
            int screenY = Math.round(gui.guiHeight() / 2F + wheelScale
                    * (geometry.iconY(i) - 9));
            // The portrait is never smaller than 5 pixels.
            int portraitSize = Math.max(5, Math.round(wheelScale * PORTRAIT_SIZE));
            portraits[i] = PetDetailClient.renderStaticPortrait(
                    gui, row, screenX, screenY, portraitSize
            );
        }
        withWheelPose(gui, wheelScale, () -> {
            for (int i = 0; i < slots; i++) {
                SPetPayload.Row row = PetWheelClient.row(i);
                if (row == null) continue;
                // A label fits in 34 units, capped at 0.48, under a portrait, or in 42 units,
                // capped at 0.70, without one; a 100-wide name under a portrait gets 0.34.
                float scale = Math.min(
                        portraits[i] ? 0.48F : 0.70F,
                        (portraits[i] ? 34F : 42F) / Math.max(1, mc.font.width(row.name()))
                );
                // A label sits below a drawn portrait, or nearer the icon when there is none.
                int labelY = portraits[i]
                        ? geometry.iconY(i) + 18
                        : geometry.iconY(i) + 5;
                GuiRenderUtil.drawScaledAt(
                        gui, mc.font, row.name(),
                        Math.round(geometry.iconX(i) + 8F
                                - mc.font.width(row.name()) * scale / 2F),
                        labelY, scale,
                        GuiRenderUtil.withAlpha(
                                i == PetWheelClient.hovered() ? ENTRY_HOVER : ENTRY_IDLE,
                                alpha
                        )
                );
            }
            // The centre panel shows the title when nothing is hovered and a dead notice for a
            // dead pet. Otherwise it shows the name, the wheel key and the actions, with store
            // shown as none for a pet already stored.
            SPetPayload.Row selected = PetWheelClient.inside()
                    ? PetWheelClient.row(PetWheelClient.hovered()) : null;
            String title = Component.translatable("pet.eden_power.wheel.title")
                    .getString();
            if (selected == null) {
                drawDefaultWheelCenter(gui, mc.font, alpha, title);
            } else if (selected.dead()) {
                drawWheelCenterBackground(gui, alpha);
                drawWheelCenterLines(
                        gui,
                        mc.font,
                        alpha,
                        new String[]{
                                selected.name(),
                                Component.translatable("pet.eden_power.wheel.dead")
                                        .getString()
                        },
                        new int[]{-1, 0xFFFFD066}
                );
            } else {
                drawSelectedWheelCenter(
                        gui,
                        mc.font,
                        alpha,
                        selected.name(),
                        PetKeys.WHEEL.getTranslatedKeyMessage().getString(),
                        Component.translatable("gui.eden_power.wheel.action.pet_release")
                                .getString(),
                        Component.translatable(
                                "gui.eden_power.wheel.action.pet_release"
                        ).getString(),
                        Component.translatable(selected.stored()
                                ? "gui.eden_power.wheel.action.none"
                                : "gui.eden_power.wheel.action.pet_store"
                        ).getString()
                );
            }
        });
        // The title is drawn outside the wheel pose, at plain GUI scale.
        drawSingleWheelTitle(
                gui,
                mc.font,
                PetWheelClient.alpha(),
                Component.translatable("pet.eden_power.wheel.title").getString()
        );
    }

    private static void withWheelPose(
            GuiGraphics gui,
            float scale,
            Runnable drawing
    ) {
        // The finally block always pops, which keeps the pose stack balanced if drawing throws.
        gui.pose().pushPose();
        try {
            gui.pose().translate(gui.guiWidth() / 2F, gui.guiHeight() / 2F, 0F);
            gui.pose().scale(scale, scale, 1F);
            drawing.run();
        } finally {
            gui.pose().popPose();
        }
    }
}
