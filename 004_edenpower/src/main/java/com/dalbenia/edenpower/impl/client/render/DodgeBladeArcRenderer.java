/*
 * Draws the dodge charge arcs into the GUI buffer. render returns early when the HUD is hidden or
 * its 32-unit box lies off screen, rebuilds the cached geometry when the charge maximum or GUI
 * scale changes, and passes the slices to emit. The back flag picks which slices a call draws, so
 * back and front slices are drawn by separate calls. emit picks a look for each charge slot and
 * calls range, which layers three soft-edged bands per slice; strip writes each band as one quad.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalbenia.edenpower.impl.client.DodgeClient;
import com.dalbenia.edenpower.impl.client.DodgeHudState;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

public final class DodgeBladeArcRenderer {
    /**
     * Cached mesh shared by all calls; clear() drops it so the next render builds a new one.
     */
    private static DodgeBladeArcGeometry geometry;
    /**
     * Half widths of the three stacked layers, widest first, each drawn with the ARGB color at the
     * same index in COLORS.
     */
    private static final float[] HALF_WIDTH = {0.625F, 0.36F, 0.15F};
    private static final int[] COLORS = {0x3C9D78EF, 0xD6B79DFF, 0xFFF8F0FF};

    private DodgeBladeArcRenderer() {
    }

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker, int left, int top,
                              boolean back) {
        final Minecraft mc = Minecraft.getInstance();
        DodgeHudState state = DodgeClient.hud();
        if (!DodgeClient.visible(mc) || !state.visible()
                || left + 32 < 0 || left > graphics.guiWidth()
                || top + 32 < 0 || top > graphics.guiHeight()) return;
        final double scale = mc.getWindow().getGuiScale();
        if (geometry == null || !geometry.matches(state.maximum(), scale)) {
            geometry = new DodgeBladeArcGeometry(state.maximum(), scale);
        }
        final double time = DodgeClient.visualTime(deltaTracker.getGameTimeDeltaPartialTick(false));
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        // Flushes only when emit added vertices.
        if (emit(graphics.bufferSource().getBuffer(RenderType.gui()), graphics.pose().last().pose(),
                geometry, state, time, left, top, back)) graphics.flush();
    }

    static boolean emit(VertexConsumer buffer, Matrix4f matrix, DodgeBladeArcGeometry mesh, DodgeHudState state,
                        double time, float left, float top, boolean back) {
        if (!state.visible()) return false;
        // Capped below 1 so the slot being charged never shows as fully filled.
        final float progress = Math.min(0.985F, state.progress(time));
        final int charges = state.charges();
        int previous = -1;
        float fade = 0.0F, flash = 0.0F;
        boolean emitted = false;
        for (DodgeBladeArcGeometry.Slice s : mesh.slices()) {
            if (s.back() != back) continue;
            final int slot = s.slot();
            // Slices arrive grouped by slot, so the fade and flash lookups run once for each run
            // of slices with the same slot.
            if (slot != previous) {
                previous = slot;
                // Charged slots draw at full strength with a restore flash; the slot being charged
                // and the slots after it use the spend fade.
                fade = slot >= charges ? state.spendFade(slot, time) : 0.0F;
                flash = slot < charges ? state.restoreFlash(slot, time) : 0.0F;
            }
            final float strength = slot < charges ? 1.0F : fade;
            // Only the slot at index charges fills; from and to are fractions of its part, so
            // progress 0.5 on a slice spanning 0.4 to 0.6 gives fill 0.5.
            final float fill = slot == charges && progress > s.from()
                    ? Math.min(1.0F, (progress - s.from()) / (s.to() - s.from())) : 0.0F;
            if (fill > 0.0F) {
                // The filled share is drawn at strength 0.64 or more and without flash; the rest
                // of the slice uses the slot's own strength and flash.
                range(buffer, matrix, s, 0.0F, fill, left, top, Math.max(0.64F, strength), 0.0F, mesh.feather());
                emitted = true;
            }
            if (strength > 0.0F && fill < 1.0F) {
                range(buffer, matrix, s, fill, 1.0F, left, top, strength, flash, mesh.feather());
                emitted = true;
            }
        }
        return emitted;
    }

    private static void range(VertexConsumer b, Matrix4f m, DodgeBladeArcGeometry.Slice s, float a, float z,
                              float left, float top, float strength, float flash, float feather) {
        if (z <= a) return;
        final float x0 = left + lerp(a, s.x0(), s.x1()), y0 = top + lerp(a, s.y0(), s.y1());
        final float x1 = left + lerp(z, s.x0(), s.x1()), y1 = top + lerp(z, s.y0(), s.y1());
        final float nx0 = lerp(a, s.nx0(), s.nx1()), ny0 = lerp(a, s.ny0(), s.ny1());
        final float nx1 = lerp(z, s.nx0(), s.nx1()), ny1 = lerp(z, s.ny0(), s.ny1());
        // Back slices are dimmed to 53 percent.
        if (s.back()) strength *= 0.53F;
        for (int layer = 0; layer < HALF_WIDTH.length; layer++) {
            final int color = tint(COLORS[layer], strength, flash);
            final float width = HALF_WIDTH[layer];
            // Feather is capped at 80 percent of the half width so thin layers keep a solid core:
            // at feather 0.19, the 0.15 layer uses 0.12.
            final float soft = Math.min(width * 0.8F, feather);
            // Solid centre band, then two outer bands whose far edge has its alpha zeroed, so the
            // layer fades out across the feather.
            strip(b, m, x0, y0, x1, y1, nx0, ny0, nx1, ny1, width - soft, -width + soft, color, color);
            strip(b, m, x0, y0, x1, y1, nx0, ny0, nx1, ny1, width + soft, width - soft, color & 0x00FFFFFF, color);
            strip(b, m, x0, y0, x1, y1, nx0, ny0, nx1, ny1, -width + soft, -width - soft, color, color & 0x00FFFFFF);
        }
    }

    /**
     * One quad along the segment: the first two vertices sit at offset outer with color c0, the
     * last two at offset inner with color c1.
     */
    private static void strip(VertexConsumer b, Matrix4f m, float x0, float y0, float x1, float y1,
                              float nx0, float ny0, float nx1, float ny1, float outer, float inner,
                              int c0, int c1) {
        b.addVertex(m, x0 + nx0 * outer, y0 + ny0 * outer, 0.0F).setColor(c0);
        b.addVertex(m, x1 + nx1 * outer, y1 + ny1 * outer, 0.0F).setColor(c0);
        b.addVertex(m, x1 + nx1 * inner, y1 + ny1 * inner, 0.0F).setColor(c1);
        b.addVertex(m, x0 + nx0 * inner, y0 + ny0 * inner, 0.0F).setColor(c1);
    }

    /**
     * Scales alpha by strength, capped at 1, and moves each RGB channel toward 255 by flash: alpha
     * 200 at strength 0.5 becomes 100, and flash 1 gives white.
     */
    private static int tint(int color, float strength, float flash) {
        final int alpha = Math.round((color >>> 24) * Math.min(1.0F, strength));
        final int r = color >>> 16 & 0xFF, g = color >>> 8 & 0xFF, b = color & 0xFF;
        return alpha << 24 | Math.round(r + (255 - r) * flash) << 16
                | Math.round(g + (255 - g) * flash) << 8 | Math.round(b + (255 - b) * flash);
    }

    private static float lerp(float t, float a, float b) { return a + (b - a) * t; }
    public static void clear() { geometry = null; }
}
